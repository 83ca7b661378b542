/*
 * Hosts the activity feed fragment and opens a post's detail screen when a row that has a post is
 * tapped. If that detail screen reports that something was posted, the feed finishes with the same
 * "posted" result. That result then passes on to whatever started the feed. The invite row opens
 * the invite screen as a plain start with no result.
 */
package com.dalsaria.melt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalsaria.melt.fragments.ActivityFeedFragment;
import com.dalsaria.melt.models.Message;

public class ActivityFeedActivity extends AnActivity
        implements ActivityFeedFragment.listener {
    /*
     |--------------------------------------------------------------------------
     | Constants
     |--------------------------------------------------------------------------
     */
    private static final int POST_ACTIVITY_INTENT = 1;

    /*
     |--------------------------------------------------------------------------
     | Activity Overrides
     |--------------------------------------------------------------------------
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_activity_feed);

        // Only on first creation. After recreation the fragment manager restores the fragment
        // already in the container, and adding another would stack two feeds.
        if (savedInstanceState == null) {
            ActivityFeedFragment feedFragment = new ActivityFeedFragment();

            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, feedFragment)
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both conditions must hold. A cancelled detail screen, or a result for another request
        // code, leaves the feed open.
        if(resultCode == Activity.RESULT_OK && requestCode == POST_ACTIVITY_INTENT) {
            boolean isPosted = data.getBooleanExtra("posted", false);

            if(isPosted) {
                Intent result = new Intent();
                result.putExtra("posted", true);
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        }
    }

    /*
     |--------------------------------------------------------------------------
     | Fragment Overrides
     |--------------------------------------------------------------------------
     */
    @Override
    public void onActivityFeedFragmentRowClick(Message message) {
        // A friend's joining has no post to show.
        if (!message.hasPost()) {
            return;
        }
        Intent intent = new Intent(this, PostActivityActivity.class);
        // The message travels as its string form under the "message" extra.
        intent.putExtra("message", message.toString());
        // Started for a result so onActivityResult can read the "posted" extra when the detail
        // screen returns.
        startActivityForResult(intent, POST_ACTIVITY_INTENT);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public void onActivityFeedFragmentInvite() {
        Intent intent = new Intent(this, InviteActivity.class);
        startActivity(intent);
    }
}
