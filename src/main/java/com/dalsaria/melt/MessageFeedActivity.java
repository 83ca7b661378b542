/*
 * Lists message threads with a progress overlay. A row opens that user's thread with a right
 * slide, a live button opens a live session, and going back uses the mirror slide.
 */
package com.dalsaria.melt;

import android.content.Intent;
import android.os.Bundle;

import com.dalsaria.melt.fragments.MessageFeedFragment;
import com.dalsaria.melt.fragments.MessageProgressFragment;
import com.dalsaria.melt.models.User;

public class MessageFeedActivity extends AnActivity implements MessageFeedFragment.listener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_feed);

		// Only a fresh start adds the fragments; on recreation the framework restores the ones
		// already added, so adding again would stack duplicates.
		if (savedInstanceState == null)
		{
			getFragmentManager().beginTransaction()
					.add(R.id.container, new MessageFeedFragment())
                    .add(R.id.container, new MessageProgressFragment())
                    .commit();
		}
	}

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // The left slide runs after super.onBackPressed, so it applies to the exit transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    public void onMessageFeedFragmentRowClick(User user)
    {
        Intent intent = new Intent(this, MessageThreadActivity.class);
        intent.putExtra("user", user.toString());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public void onMessageFeedFragmentLiveClick(User user)
    {
        startLiveActivity(user);
    }

    private void startLiveActivity(User user)
    {
        Intent intent = new Intent(this, LiveActivity.class);
        intent.putExtra("user", user.toString());
        startActivity(intent);
    }
}
