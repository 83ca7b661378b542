/*
 * Shows the feed for a single hashtag taken from the Uri that launched the activity. A tap on a
 * row opens that user's profile. It reuses the activity feed layout, whose container holds the
 * fragment.
 */
package com.dalsaria.melt;

import android.content.Intent;
import android.os.Bundle;

import com.dalsaria.melt.fragments.HashtagFeedFragment;
import com.dalsaria.melt.models.User;

public class HashtagFeedActivity extends AnActivity
        implements HashtagFeedFragment.listener {
    /*
     |--------------------------------------------------------------------------
     | Activity Overrides
     |--------------------------------------------------------------------------
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_activity_feed);
        // Only on first creation. After recreation the restored fragment keeps its arguments.
        if (savedInstanceState == null) {
            // The launching Intent must carry a data Uri. Every occurrence of the hashtag link
            // scheme string is removed from it, and what remains is the hashtag.
            String hashtag = getIntent().getData().toString();
            hashtag = hashtag.replace(getString(R.string.hashtag_link_scheme), "");

            Bundle data = new Bundle();
            data.putString("hashtag", hashtag);

            HashtagFeedFragment fragment = new HashtagFeedFragment();
            fragment.setArguments(data);

            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }
    }

    /*
     |--------------------------------------------------------------------------
     | Fragment Overrides
     |--------------------------------------------------------------------------
     */
    @Override
    public void onHashtagFeedFragmentRowClick(User user) {
        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra("user", user.toString());
        startActivity(intent);
    }
}
