/*
 * Entry screen for signed-out users, where a fragment offers signup and login and this activity
 * starts the next screen. When AuthService.method is FABRIC, signup goes through Digits phone
 * verification, and its success callback opens the signup info screen with the verified number.
 * Any other method opens the plain signup screen. The activity listens on the event bus from
 * onCreate to onDestroy and finishes when a login or signup event arrives.
 */
package com.dalsaria.melt;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.LoginEvent;
import com.dalsaria.melt.events.SignupEvent;
import com.dalsaria.melt.fragments.LanderFragment;
import com.dalsaria.melt.services.AuthService;
import com.digits.sdk.android.AuthCallback;
import com.digits.sdk.android.Digits;
import com.digits.sdk.android.DigitsAuthConfig;
import com.digits.sdk.android.DigitsException;
import com.digits.sdk.android.DigitsSession;
import com.squareup.otto.Subscribe;

public class LanderActivity extends AnActivity implements
        LanderFragment.listener {
    private AuthCallback mAuthCallback;

    /*
     * Activity Methods
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy so the bus stops calling this activity once it is
        // destroyed.
        EventBus.getInstance().register(this);
        // requestWindowFeature must run before setContentView, which comes below, or the platform
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_lander);

        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new LanderFragment())
                    .commit();
        }

        // The callback is built in every onCreate and passed to Digits each time verification
        // starts, and a failure leaves the user on this screen.
        mAuthCallback = new AuthCallback() {
            @Override
            public void success(DigitsSession session, String phoneNumber) {
                startSignupInfoActivity(phoneNumber);
            }

            @Override
            public void failure(DigitsException exception) {
                // Do nothing
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
    }


    /*
     * Fragment Callbacks
     */
    @Override
    public void onLanderFragmentSignupClick() {
        switch (AuthService.method) {
            case FABRIC:
                startDigitsActivity();
                break;
            default:
                startSignupActivity();
                break;
        }
    }

    @Override
    public void onLanderFragmentLoginClick() {
        startLoginActivity();
    }


    /*
     * Event Router
     */
    @Subscribe
    public void onLogin(LoginEvent e) {
        // Either event ends this screen so that back from the new screen does not return here.
        finish();
    }

    @Subscribe
    public void onSignup(SignupEvent e) {
        finish();
    }


    /*
     * Activity Helper Functions
     */
    private void startLoginActivity() {
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
    }

    private void startSignupActivity() {
        Intent i = new Intent(this, SignupActivity.class);
        startActivity(i);
    }

    private void startSignupInfoActivity(String phone) {
        Intent i = new Intent(this, SignupInfoActivity.class);
        // isFabricPhone tells the signup info screen that the number came from the Digits flow.
        i.putExtra("phone", phone);
        i.putExtra("isFabricPhone", true);
        startActivity(i);
    }

    private void startDigitsActivity() {
        // The active session is cleared first so each verification starts without an earlier
        // session.
        Digits.getSessionManager().clearActiveSession();
        DigitsAuthConfig digitsAuthConfig = new DigitsAuthConfig.Builder()
                .withAuthCallBack(mAuthCallback)
                .withThemeResId(R.style.CustomDigitsTheme)
                .build();
        Digits.authenticate(digitsAuthConfig);
    }
}
