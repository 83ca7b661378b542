/*
 * Signup step that runs the info fragment with the launching extras. Success moves on to the
 * invite step, and the phone-thrash callback just closes this screen.
 */
package com.dalsaria.melt;

import android.content.Intent;
import android.os.Bundle;

import com.dalsaria.melt.fragments.SignupInfoFragment;

public class SignupInfoActivity extends AnActivity implements SignupInfoFragment.listener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_verify);

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();

            SignupInfoFragment fragment = new SignupInfoFragment();
            // The launching intent's extras are passed unchanged as the fragment's arguments.
            fragment.setArguments(extras);

            getFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }
    }

    @Override
    public void onSignupInfoFragmentSignupSuccessful() {
        Intent intent = new Intent(this, SignupInviteActivity.class);
        startActivity(intent);

        // Finishing here keeps this step off the back stack behind the invite screen.
        finish();
    }

    @Override
    public void onSignupInfoFragmentPhoneThrash() {
        finish();
    }
}
