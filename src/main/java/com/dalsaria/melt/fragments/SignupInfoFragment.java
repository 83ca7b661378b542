/*
 * Final signup step: gathers a username, password and age, checks them locally, then sends them
 * with the phone from the arguments to the signup call. The arguments must carry "phone", and when
 * "isFabricPhone" is true that phone is first checked with the server as soon as the fragment
 * starts. On success the host activity is told, and then a SignupEvent holding the new user and
 * session id is posted on the EventBus. Phone-related failures lead back through the alert
 * callbacks to onSignupInfoFragmentPhoneThrash on the activity, which must implement listener.
 */
package com.dalsaria.melt.fragments;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalsaria.melt.R;
import com.dalsaria.melt.alerts.SignupInfoPhoneThrashAlert;
import com.dalsaria.melt.alerts.SimpleAlert;
import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.SignupEvent;
import com.dalsaria.melt.events.SignupPhoneThrashEvent;
import com.dalsaria.melt.models.User;
import com.dalsaria.melt.objects.AnJSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignupInfoFragment extends AnFragment
  implements View.OnClickListener,
             TextView.OnEditorActionListener,
             SimpleAlert.listener,
             SignupInfoPhoneThrashAlert.listener {
  /**
   * Inclusive bounds checked by isValidAge; the age is still sent as the typed string.
   */
  private static final int AGE_MAXIMUM = 199;
  private static final int AGE_MINIMUM = 1;

  private Button mButtonSignup;
  private EditText mEditUsername;
  private EditText mEditPassword;
  private EditText mEditAge;
  private String mPhone;

  public interface listener {
    public void onSignupInfoFragmentPhoneThrash();
    public void onSignupInfoFragmentSignupSuccessful();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
              Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_signup_info, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // A missing flag defaults to false, so the phone check runs only when the flag is explicitly
    // set.
    boolean isFabricPhone = getArguments().getBoolean("isFabricPhone", false);
    mPhone = getArguments().getString("phone");
    mButtonSignup = (Button) getView().findViewById(R.id.button_signup);
    mEditUsername = (EditText) getView().findViewById(R.id.edit_username);
    mEditPassword = (EditText) getView().findViewById(R.id.edit_password);
    mEditAge = (EditText) getView().findViewById(R.id.edit_age);

    addTermsLinks();
    // The views must be looked up before this point because setListeners and addTermsLinks both
    // use them.
    setListeners(this);
    if (isFabricPhone) {
      handleCheckPhoneApi();
    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.button_signup:
        handleValidate();
        break;
    }
  }

  @Override
  public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
    boolean rv = false;
    switch (view.getId()) {
      // Only the age field, the last input, submits on an editor action, and the action is
      // consumed.
      case R.id.edit_age:
        handleValidate();
        rv = true;
        break;
    }
    return rv;
  }

  /**
   * Reached from the alerts in handleCheckPhoneApi, which are built with this fragment as their
   * listener; either one ends in onSignupInfoFragmentPhoneThrash on the activity.
   */
  @Override
  public void onSimpleAlertOk() {
    ((listener) getActivity()).onSignupInfoFragmentPhoneThrash();
  }

  /**
   * Unlike onSimpleAlertOk, this also posts SignupPhoneThrashEvent, after the activity has been
   * notified.
   */
  @Override
  public void onSignupInfoPhoneThrashAlertOk() {
    ((listener) getActivity()).onSignupInfoFragmentPhoneThrash();
    EventBus.getInstance().post(new SignupPhoneThrashEvent());
  }

  private void handleCheckPhoneApi() {
    startLoading();

    // Captured because inside the anonymous handler "this" refers to the handler, and the alerts
    // need the fragment as their listener.
    final SignupInfoFragment fragment = this;

    // On success the call only clears loading and leaves the form open for input.
    Client.auth_checkPhone(mPhone, getActivity(), new ClientHandler(getActivity()) {
      @Override
      public void onSuccess(AnJSONObject result) {
        // Continue flow
        stopLoading();
      }
      public HandlerType onFailure(int code) {
        stopLoading();
        HandlerType rv = HandlerType.SUPPRESS_ERROR;

        // Codes 1020 and 2010 raise alerts bound to this fragment; any other code shows nothing.
        switch (code) {
          case 1020:
            new SimpleAlert(fragment, R.string.alert_invalid_phone);
            break;
          case 2010:
            new SimpleAlert(fragment, R.string.alert_thrash_phone);
            break;
          default:
            rv = HandlerType.SUPPRESS_ERROR;
            break;
        }
        return rv;
      }
    });
  }

  private void handleSignupApi(String username, String password, String age) {
    startLoading();

    final SignupInfoFragment fragment = this;

    // Blank strings fill the positional fields this form does not collect, and the age goes as the
    // validated text.
    Client.auth_signup("", mPhone, username, password, "", "", age, "", getActivity(), new ClientHandler(getActivity()) {
      @Override
      public void onSuccess(AnJSONObject result) {
        stopLoading();
        AnJSONObject data = result.getJSONObject("data");
        User user = data.getUser("user");
        String sessionId = data.getString("session_id");
        ((listener) getActivity()).onSignupInfoFragmentSignupSuccessful();
        EventBus.getInstance().post(new SignupEvent(user, sessionId));
      }
      public HandlerType onFailure(int code) {
        stopLoading();
        HandlerType rv;
        // Each recognised code shows a field-specific alert and suppresses the general error, with
        // 1013 and 2002 sharing one alert; 2010 instead uses SignupInfoPhoneThrashAlert, whose OK
        // arrives in onSignupInfoPhoneThrashAlertOk.
        switch (code) {
          case 1013:
          case 2002:
            new SimpleAlert(getActivity(), R.string.alert_invalid_username);
            rv = HandlerType.SUPPRESS_ERROR;
            break;
          case 2003:
            new SimpleAlert(getActivity(), R.string.alert_thrash_username);
            rv = HandlerType.SUPPRESS_ERROR;
           break;
          case 1014:
            new SimpleAlert(getActivity(), R.string.alert_invalid_password);
            rv = HandlerType.SUPPRESS_ERROR;
            break;
          case 2006:
            new SimpleAlert(getActivity(), R.string.alert_short_password);
            rv = HandlerType.SUPPRESS_ERROR;
            break;
          case 2010:
            new SignupInfoPhoneThrashAlert(fragment);
            rv = HandlerType.SUPPRESS_ERROR;
            break;
          case 1020:
            new SimpleAlert(getActivity(), R.string.alert_invalid_phone);
            rv = HandlerType.SUPPRESS_ERROR;
            break;
          default:
            rv = HandlerType.SHOW_ERROR;
            break;
        }
        return rv;
      }
    });
  }

  private void handleValidate() {
    String username = mEditUsername.getText().toString();
    String password = mEditPassword.getText().toString();
    String age = mEditAge.getText().toString();

    // Checks run in this order and stop at the first failure, so only one alert shows at a time;
    // with username "a" and both password and age blank, only the missing-password alert appears.
    if (username.equals("")) {
      new SimpleAlert(getActivity(), R.string.alert_validate_miss_username);
    } else if (password.equals("")) {
      new SimpleAlert(getActivity(), R.string.alert_validate_miss_password);
    } else if (age.equals("")) {
      new SimpleAlert(getActivity(), R.string.alert_validate_miss_age);
    } else if (!isValidAge(age)) {
      new SimpleAlert(getActivity(), R.string.alert_validate_invalid_age);
    } else {
      handleSignupApi(username, password, age);
    }
  }

  // Text that is not a number in range counts as an invalid age
  private boolean isValidAge(String age) {
    try {
      // For example, "25" passes, "0" and "200" fail the bounds, and "2147483648" overflows int,
      // so it throws and also fails.
      int value = Integer.parseInt(age);
      return value <= AGE_MAXIMUM && value >= AGE_MINIMUM;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  private void addTermsLinks() {
    // Set terms, privacy policy links
    final Linkify.TransformFilter termsFilter = new Linkify.TransformFilter() {
      // The matched words are replaced by the URL from resources, so the link target comes from
      // strings rather than from the visible text.
      public final String transformUrl(final Matcher match, String url) {
        return getString(R.string.url_terms_of_use);
      }
    };

    final Linkify.TransformFilter privacyFilter = new Linkify.TransformFilter() {
      public final String transformUrl(final Matcher match, String url) {
        return getString(R.string.url_privacy_policy);
      }
    };

    TextView textAgreement = (TextView) getView().findViewById(R.id.text_agreement);

    // Compiled without flags, so matching is case-sensitive and the agreement text must contain
    // this exact lowercase phrase to get a link.
    Pattern termsPattern = Pattern.compile("terms of use");
    Linkify.addLinks(textAgreement, termsPattern, "http://", null, termsFilter);

    Pattern privacyPattern = Pattern.compile("privacy policy");
    Linkify.addLinks(textAgreement, privacyPattern, "http://", null, privacyFilter);

    textAgreement.setLinkTextColor(getResources().getColor(R.color.secondary_link_color));
  }

  @Override
  protected void setListeners(AnFragment listener) {
    // Because of this cast, only a SignupInfoFragment may be passed.
    SignupInfoFragment fragment = (SignupInfoFragment) listener;
    mButtonSignup.setOnClickListener(fragment);
    mEditAge.setOnEditorActionListener(fragment);
  }
}
