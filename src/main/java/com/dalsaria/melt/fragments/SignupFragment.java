/*
 * Collects a phone number for signup. The user either keeps the device locale's country or picks
 * one from a dialog list, then types a number that is reformatted in national style on each edit
 * and submitted. The region in mCountryCode drives the flag, the dial prefix, the hint and all
 * parsing. On submit the number is converted to E.164 form and sent to the verify-phone call, and
 * a valid result hands it to the host activity, which must implement listener. onActivityCreated
 * must finish its view lookups and picker setup before setLocale or any listener can run.
 */
package com.dalsaria.melt.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsaria.melt.R;
import com.dalsaria.melt.adapters.CountryPickerAdapter;
import com.dalsaria.melt.alerts.SimpleAlert;
import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.models.Country;
import com.dalsaria.melt.objects.AnJSONObject;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

public class SignupFragment extends AnFragment
  implements View.OnClickListener,
             AdapterView.OnItemClickListener,
             TextView.OnEditorActionListener,
             TextWatcher {
  /**
   * Two-letter region such as "US", used as the default region for parsing and formatting; it
   * starts from the device locale and changes only through the picker.
   */
  private String mCountryCode;
  private EditText mEditPhone;
  private ImageView mImageFlag;
  private TextView mTextCountryCode;
  private Button mButtonNext;
  /**
   * Built once in setCountryPicker and then shown or hidden rather than recreated, so the list
   * keeps its scroll position between openings.
   */
  private AlertDialog mPicker;
  private CountryPickerAdapter mAdapter;
  private ListView mListCountries;

  public interface listener {
    public void onSignupFragmentVerifyPhoneSuccessful(String phone);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
              Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_signup, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    mCountryCode = Locale.getDefault().getCountry();
    mEditPhone = (EditText) getView().findViewById(R.id.edit_phone);
    mTextCountryCode = (TextView) getView().findViewById(R.id.text_country_code);
    mButtonNext = (Button) getView().findViewById(R.id.button_next);
    mImageFlag = (ImageView) getView().findViewById(R.id.image_flag);

    // setCountryPicker must run first, because setLocale reads mAdapter for the flag and
    // setListeners attaches to mListCountries, and both are created there.
    setCountryPicker();
    setLocale();
    setListeners(this);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The chosen country replaces mCountryCode, so the typed number is parsed against the new
    // region on the next edit or submit.
    Country country = mAdapter.getItem(position);
    mCountryCode = country.code;

    setLocale();
    hidePicker();
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.image_flag:
      case R.id.text_country_code:
        showPicker();
        break;
      case R.id.button_next:
        handleValidate();
        break;
    }
  }

  @Override
  public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
    boolean rv = false;
    switch (view.getId()) {
      case R.id.edit_phone:
        handleValidate();
        rv = true;
        break;
    }
    return rv;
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
    // Reformats on every edit; setPhoneNumber explains why rewriting the text does not loop.
    setPhoneNumber();
  }

  private void handleVerifyPhoneApi(final String phone) {
    // Loading starts here and is stopped in both callbacks, so every outcome clears it.
    startLoading();
    Client.auth_verifyPhone(phone, getActivity(), new ClientHandler(getActivity()) {
      @Override
      public void onSuccess(AnJSONObject result) {
        stopLoading();
        // A false is_valid ends the flow with no alert and no callback; only true reaches the
        // activity, and that cast requires the activity to implement listener.
        if (result.getJSONObject("data").getBoolean("is_valid")) {
          ((listener) getActivity()).onSignupFragmentVerifyPhoneSuccessful(phone);
        }
      }
      public HandlerType onFailure(int code) {
        stopLoading();
        // Each listed code shows its own alert and returns SUPPRESS_ERROR so the handler adds no
        // general error on top.
        HandlerType rv = HandlerType.SUPPRESS_ERROR;
        switch (code) {
          case 1020:
            new SimpleAlert(getActivity(), R.string.alert_invalid_phone);
            break;
          case 2010:
           new SimpleAlert(getActivity(), R.string.alert_thrash_phone);
            break;
          case 4001:
           new SimpleAlert(getActivity(), R.string.alert_twilio_send);
            break;
          case 4002:
           new SimpleAlert(getActivity(), R.string.alert_twilio_invalid_phone);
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
    // Empty text, or text with no digits, comes back from getPhoneNumber as "", which only moves
    // focus back to the field.
    String phone = getPhoneNumber();

    if (phone.equals("")) {
      mEditPhone.requestFocus();
    } else {
      handleVerifyPhoneApi(phone);
    }
  }

  private void setCountryPicker() {
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View view = inflater.inflate(R.layout.dialog_country_picker, null);

    mAdapter = new CountryPickerAdapter(getActivity());
    mListCountries = (ListView) view.findViewById(R.id.countries);
    mListCountries.setAdapter(mAdapter);
    DisplayMetrics metrics = new DisplayMetrics();
    getActivity().getWindowManager()
    .getDefaultDisplay()
    .getMetrics(metrics);
    // Scrolls so the current country sits a third of the way down the screen; on a 1920-pixel-tall
    // display it is placed 640 pixels from the top.
    int index = mAdapter.getPosition(mCountryCode);
    mListCountries.setSelectionFromTop(index, metrics.heightPixels / 3);

    mPicker = new AlertDialog.Builder(getActivity())
    .setView(view)
    .create();
  }

  private void setLocale() {
    mImageFlag.setImageResource(mAdapter.getFlagImageResId(mCountryCode));

    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    // For region "US" this gives 1, shown as "+1"; an unknown region gives 0.
    int code = phoneUtil.getCountryCodeForRegion(mCountryCode);
    Phonenumber.PhoneNumber phoneNum = phoneUtil.getExampleNumber(mCountryCode);
    // A region with no example number, such as none at all, gives no hint.
    String exampleNum = phoneNum == null ? "" : phoneUtil.format(phoneNum, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);

    mTextCountryCode.setText("+" + code);
    mEditPhone.setHint(exampleNum);
  }

  @Override
  protected void setListeners(AnFragment listener) {
    // The cast means only a SignupFragment or null may be passed; with null every listener set
    // below is cleared as well.
    SignupFragment fragment = (SignupFragment) listener;
    // A null listener removes this fragment as text watcher, as SignupVerifyFragment does.
    if (listener != null) {
      mEditPhone.addTextChangedListener(fragment);
    } else {
      mEditPhone.removeTextChangedListener(this);
    }
    mEditPhone.setOnEditorActionListener(fragment);
    mTextCountryCode.setOnClickListener(fragment);
    mButtonNext.setOnClickListener(fragment);
    mListCountries.setOnItemClickListener(fragment);
    mImageFlag.setOnClickListener(fragment);
  }

  private void setPhoneNumber() {
    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    String raw = mEditPhone.getText().toString();
    // Strips spacing and punctuation so that "(201) 555-0123" and "2015550123" parse the same way.
    String formatted = PhoneNumberUtil.normalizeDigitsOnly(raw);
    try {
      Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(formatted, mCountryCode);
      formatted = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
      // setText fires afterTextChanged again, but the second pass formats the same digits to the
      // same text, so this check ends the recursion; the cursor is then moved to the end so typing
      // continues after the reformatted number.
      if (!formatted.equals(raw)) {
        mEditPhone.setText(formatted);
        mEditPhone.setSelection(formatted.length());
      }
    } catch (NumberParseException e) {
        // Not parseable yet; leave the text as typed
    }
  }

  private String getPhoneNumber() {
    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    String raw = mEditPhone.getText().toString();
    String formatted = PhoneNumberUtil.normalizeDigitsOnly(raw);
    try {
      Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(formatted, mCountryCode);
      // With region "US", "2015550123" becomes "+12015550123"; if parsing fails the bare digits
      // are returned instead, or "" when there are none.
      formatted = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
    } catch (NumberParseException e) {
      // Leave it
    }
    return formatted;
  }

  private void showPicker() {
    mPicker.show();
  }

  private void hidePicker() {
    // hide keeps the dialog for the next showPicker instead of dismissing it.
    mPicker.hide();
  }
}
