/*
 * Drives the signup screens: SignupFragment first, then SignupVerifyFragment for the same phone,
 * then SignupInfoActivity started on top. The activity stays on the bus for its whole life and
 * closes itself only when a signup or phone-refusal event arrives, not when the info screen
 * starts.
 */
package com.dalsaria.melt;

import android.content.Intent;
import android.os.Bundle;

import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.SignupEvent;
import com.dalsaria.melt.events.SignupPhoneThrashEvent;
import com.dalsaria.melt.fragments.SignupFragment;
import com.dalsaria.melt.fragments.SignupVerifyFragment;
import com.squareup.otto.Subscribe;

/**
 * Sign up with the app's own SMS code: the phone number, then its code, then the info step. It
 * closes once the signup is done or the phone is refused.
 */
public class SignupActivity extends AnActivity implements SignupFragment.listener,
        SignupVerifyFragment.listener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        // Registered in onCreate and unregistered in onDestroy, so the finish handlers still fire
        // while the info screen covers this one.
        EventBus.getInstance().register(this);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new SignupFragment())
                    .commit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
    }

    @Subscribe
    public void onSignup(SignupEvent e) {
        finish();
    }

    @Subscribe
    public void onSignupPhoneThrash(SignupPhoneThrashEvent e) {
        finish();
    }

    @Override
    public void onSignupFragmentVerifyPhoneSuccessful(String phone) {
        Bundle args = new Bundle();
        args.putString("phone", phone);

        SignupVerifyFragment fragment = new SignupVerifyFragment();
        fragment.setArguments(args);

        // Replace plus back stack lets Back return from the code entry to the phone entry.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onSignupVerifyFragmentVerifySuccessful(String phone) {
        Intent intent = new Intent(this, SignupInfoActivity.class);
        intent.putExtra("phone", phone);
        // This activity is not finished here; it stays beneath the info screen until one of the
        // bus events closes it.
        startActivity(intent);
    }
}
