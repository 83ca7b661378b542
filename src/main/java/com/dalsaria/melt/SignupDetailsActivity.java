/*
 * Signup step that collects details in a fragment. When done it opens the match screen with
 * auto_match set and finishes. Picking an image opens the profile camera on top.
 */
package com.dalsaria.melt;

import android.content.Intent;
import android.os.Bundle;

import com.dalsaria.melt.fragments.SignupDetailsFragment;

public class SignupDetailsActivity extends AnActivity implements SignupDetailsFragment.listener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_details);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new SignupDetailsFragment())
                    .commit();
        }
    }

    @Override
    public void onSignupDetailsFragmentDone() {
        Intent intent = new Intent(this, MatchActivity.class);
        intent.putExtra("auto_match", true);
        startActivity(intent);

        // Finishing here means back from the match screen skips this signup step.
        finish();
    }

    @Override
    public void onSignupDetailsFragmentPickImage() {
        Intent intent = new Intent(this, UserCameraActivity.class);
        startActivity(intent);
    }
}
