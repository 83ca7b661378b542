/*
 * Hosts a pager of two gems fragments and turns a user tap in either one into the same profile
 * launch. Both fragment callbacks funnel into startUserProfileActivity, so a change to how a
 * profile is opened only needs one place.
 */
package com.dalsaria.melt;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.dalsaria.melt.adapters.GemsPagerAdapter;
import com.dalsaria.melt.fragments.GlobalGemsFragment;
import com.dalsaria.melt.fragments.LocalGemsFragment;
import com.dalsaria.melt.models.User;

/**
 * The local gems, then the global gems on the next page. A user opens their profile.
 */
public class GemsActivity extends AnActivity implements LocalGemsFragment.listener,
        GlobalGemsFragment.listener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pager);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new GemsPagerAdapter(getFragmentManager()));
    }

    @Override
    public void onLocalGemsFragmentUserClick(User user) {
        startUserProfileActivity(user);
    }

    @Override
    public void onGlobalGemsFragmentUserClick(User user) {
        startUserProfileActivity(user);
    }

    private void startUserProfileActivity(User user) {
        Intent intent = new Intent(this, UserProfileActivity.class);
        // The user goes across as its string form under "user", so the profile screen must rebuild
        // it from that text.
        intent.putExtra("user", user.toString());
        startActivity(intent);
    }
}
