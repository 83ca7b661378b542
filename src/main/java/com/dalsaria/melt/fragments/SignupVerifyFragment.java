/*
 * Checks the code sent to the phone given in the arguments under "phone", which is also shown on
 * screen. The code is submitted by the next button, or automatically when the field reaches four
 * characters, and goes with the phone to the verify-phone call. A valid result hands the phone to
 * the host activity, which must implement listener, and a rejected code shows an alert.
 */
package com.dalsaria.melt.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalsaria.melt.R;
import com.dalsaria.melt.alerts.SimpleAlert;
import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.objects.AnJSONObject;

public class SignupVerifyFragment extends AnFragment
  implements View.OnClickListener,
             TextView.OnEditorActionListener,
             TextWatcher {
  private EditText mEditCode;
  private Button mButtonNext;
  private String mPhone;

  public interface listener {
    public void onSignupVerifyFragmentVerifySuccessful(String phone);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
              Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_signup_verify, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    mPhone = getArguments().getString("phone");
    mEditCode = (EditText) getView().findViewById(R.id.edit_verify_code);
    mButtonNext = (Button) getView().findViewById(R.id.button_next);
    setPhoneTextView();
    setListeners(this);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.button_next:
          handleValidate();
          break;
    }
  }

  @Override
  public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
    // Every editor action is consumed without submitting; submission comes only from the button or
    // from the length check in afterTextChanged.
    return true;
  }

  @Override
  public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
    // Required
  }

  @Override
  public void onTextChanged(CharSequence sequence, int start, int before, int count) {
    // Required
  }

  @Override
  public void afterTextChanged(Editable editable) {
    String code = mEditCode.getText().toString();
    // Fires on any edit that leaves exactly four characters, such as typing the fourth digit; a
    // fifth character does not resubmit, but deleting back to four does.
    if (code.length() == 4) {
      handleValidate();
    }
  }

  private void handleVerifyPhoneApi(String verifyCode) {
    final String theCode = verifyCode;
    // Loading is cleared in both callbacks.
    startLoading();
    Client.auth_verifyPhone(mPhone, theCode, getActivity(), new ClientHandler(getActivity()) {
      @Override
      public void onSuccess(AnJSONObject result) {
        stopLoading();
        // Unlike SignupFragment, a false is_valid here is reported with the invalid-token alert
        // rather than ignored.
        if (result.getJSONObject("data").getBoolean("is_valid")) {
          ((listener) getActivity()).onSignupVerifyFragmentVerifySuccessful(mPhone);
        } else {
          new SimpleAlert(getActivity(), R.string.alert_sign_up_invalid_phone_token);
        }
      }
      public HandlerType onFailure(int code) {
        stopLoading();
        HandlerType rv = HandlerType.SUPPRESS_ERROR;
        switch (code) {
          case 1020:
            new SimpleAlert(getActivity(), R.string.alert_invalid_phone);
            break;
          case 1047:
            new SimpleAlert(getActivity(), R.string.alert_sign_up_invalid_phone_token);
            break;
          default:
            // Any other failure gets the general alert.
            rv = HandlerType.SHOW_ERROR;
            break;
        }
        return rv;
      }
    });
  }

  private void handleValidate() {
    String code = mEditCode.getText().toString();

    // An empty code only refocuses the field; afterTextChanged never reaches this with "" because
    // it needs four characters.
    if (code.equals("")) {
      mEditCode.requestFocus();
    } else {
      handleVerifyPhoneApi(code);
    }
  }

  private void setPhoneTextView() {
    TextView phoneTextView = (TextView) getView().findViewById(R.id.text_phone);
    phoneTextView.setText(mPhone);
  }

  @Override
  protected void setListeners(AnFragment listener) {
    // With null, the watcher is removed and the other listeners are cleared too, since fragment is
    // then null as well.
    SignupVerifyFragment fragment = (SignupVerifyFragment) listener;
    if (listener != null) {
      mEditCode.addTextChangedListener(fragment);
    } else {
      mEditCode.removeTextChangedListener(this);
    }
    mEditCode.setOnEditorActionListener(fragment);
    mButtonNext.setOnClickListener(fragment);
  }
}
