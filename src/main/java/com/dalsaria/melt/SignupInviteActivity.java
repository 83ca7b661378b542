/*
 * Signup invite step. It shows the shared invite fragment flagged as coming from signup. When the
 * fragment is done, it opens the details step, posts an InviteDoneEvent and finishes.
 */
package com.dalsaria.melt;

import android.content.Intent;
import android.os.Bundle;

import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.InviteDoneEvent;
import com.dalsaria.melt.fragments.InviteFragment;

public class SignupInviteActivity extends AnInviteActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_invite);

        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            // from_signup tells the shared invite fragment that it is running inside signup.
            bundle.putBoolean("from_signup", true);

            // mInviteFragment is an inherited field and is set only on a fresh start.
            mInviteFragment = new InviteFragment();
            mInviteFragment.setArguments(bundle);

            getFragmentManager().beginTransaction()
                    .add(R.id.container, mInviteFragment)
                    .commit();
        }
    }

    /**
     *
     * Invite Fragment Methods
     *
     */

    @Override
    public void onInviteFragmentDone() {
        Intent intent = new Intent(this, SignupDetailsActivity.class);
        startActivity(intent);

        // Posted after the next screen has started and before this one finishes.
        EventBus.getInstance().post(new InviteDoneEvent());
        finish();
    }
}
