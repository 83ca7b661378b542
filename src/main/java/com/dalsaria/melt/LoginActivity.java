/*
 * Hosts the login form and handles its two outcomes. A successful login opens the match screen and
 * finishes. A forgotten password starts a recovery path chosen by AuthService.method: under
 * FABRIC, Digits verifies the phone, the callback asks the server for a recovery token, and the
 * token is formatted into a change-password URL opened in a browser. Any other method opens a
 * fixed reset-password URL. mLoginFrag is kept across recreation through its tag so the token
 * request can show and hide loading on it.
 */
package com.dalsaria.melt;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dalsaria.melt.alerts.SimpleAlert;
import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.fragments.LoginFragment;
import com.dalsaria.melt.objects.AnJSONObject;
import com.dalsaria.melt.services.AuthService;
import com.digits.sdk.android.AuthCallback;
import com.digits.sdk.android.Digits;
import com.digits.sdk.android.DigitsAuthConfig;
import com.digits.sdk.android.DigitsException;
import com.digits.sdk.android.DigitsSession;

public class LoginActivity extends AnActivity implements
        LoginFragment.listener
{
    /**
     * Package-private tag used both to add the login fragment and to find it again.
     */
    static final String TAG_LOGIN_FRAGMENT = "login";

    private LoginFragment mLoginFrag;
    private AuthCallback mAuthCallback;


    /*
     * Activity Methods
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // On recreation the framework restores the fragment, so it is looked up by tag rather than
        // added again.
        if (savedInstanceState == null) {
            mLoginFrag = new LoginFragment();

            getFragmentManager().beginTransaction()
                    .add(R.id.container, mLoginFrag, TAG_LOGIN_FRAGMENT)
                    .commit();
        }
        else {
            mLoginFrag = (LoginFragment)getFragmentManager().findFragmentByTag(TAG_LOGIN_FRAGMENT);
        }

        mAuthCallback = new AuthCallback() {
            @Override
            public void success(DigitsSession session, String phoneNumber) {
                // The server request is made with the phone number Digits verified.
                handleGeneratePasswordRecoveryTokenApi(phoneNumber);
            }

            @Override
            public void failure(DigitsException exception) {
                // Do nothing
            }
        };
    }

    /*
     * Fragment Callbacks
     */
    @Override
    public void onLoginFragmentForgotPasswordButtonClick() {
        switch (AuthService.method) {
            case FABRIC:
                startDigitsActivity();
                break;
            default:
                String url = getString(R.string.url_reset_password);
                startBrowserActivity(url);
                break;
        }
    }

    @Override
    public void onLoginFragmentLoginSuccessful() {
        // Finishing after starting the match screen keeps login off the back stack.
        startMatchActivity();
        finish();
    }


    /*
     * Helper Functions
     */
    private void handleGeneratePasswordRecoveryTokenApi(String phone) {
        // Loading starts here, and both server callbacks stop it first, so every outcome hides it.
        mLoginFrag.startLoading();
        // Captured so the alert inside the anonymous handler receives the activity, because this
        // inside the handler refers to the handler.
        final LoginActivity activity = this;
        Client.auth_generatePasswordRecoveryToken(phone, this, new ClientHandler(this) {
            @Override
            public void onSuccess(AnJSONObject json) {
                mLoginFrag.stopLoading();

                // The token comes from the response's data object, and String.format fills it into
                // the URL pattern held in the string resource.
                String token = json.getJSONObject("data").getString("token");
                String urlParam = getString(R.string.url_change_password);
                String url = String.format(urlParam, token);
                startBrowserActivity(url);
            }

            @Override
            public HandlerType onFailure(int errorCode) {
                mLoginFrag.stopLoading();
                HandlerType ht;
                // Code 1020 gets its own alert and returns SUPPRESS_ERROR, and every other code
                // returns SHOW_ERROR.
                switch (errorCode) {
                    // Invalid phone number
                    case 1020:
                        ht = HandlerType.SUPPRESS_ERROR;
                        new SimpleAlert(activity, R.string.alert_invalid_phone);
                        break;
                    default:
                        ht = HandlerType.SHOW_ERROR;
                        break;
                }
                return ht;
            }
        });
    }

    /*
     * Activity Helper Functions
     */
    private void startMatchActivity() {
        Intent i = new Intent(this, MatchActivity.class);
        // auto_match is false here, the same value MainActivity passes when routing a logged-in
        // user.
        i.putExtra("auto_match", false);
        startActivity(i);
    }

    private void startBrowserActivity(String url) {
        // ACTION_VIEW with the parsed URI lets the system choose an app to open the link.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    private void startDigitsActivity() {
        // Clears any earlier Digits session so this recovery verification starts fresh.
        Digits.getSessionManager().clearActiveSession();
        DigitsAuthConfig digitsAuthConfig = new DigitsAuthConfig.Builder()
                .withAuthCallBack(mAuthCallback)
                .withThemeResId(R.style.CustomDigitsTheme)
                .build();
        Digits.authenticate(digitsAuthConfig);
    }
}
