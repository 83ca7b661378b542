/*
 * Hosts the settings fragment and routes its clicks. Logout and activities open other screens, and
 * the four document links open through a view intent. The action bar's update item is passed back
 * into the fragment, so activity and fragment call each other in both directions.
 */
package com.dalsaria.melt;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dalsaria.melt.fragments.SettingsFragment;

public class SettingsActivity extends AnActivity implements SettingsFragment.listener {

    private SettingsFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        if (savedInstanceState == null) {
            mFragment = new SettingsFragment();

            getFragmentManager().beginTransaction()
                    .add(R.id.container, mFragment)
                    .commit();
        }
        else {
            // The fragment was added without a tag, so after recreation it is found by its
            // container id.
            mFragment = (SettingsFragment)getFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_update) {
            // The fragment does the update; the activity only owns the menu item.
            mFragment.onSettingsActivityUpdateClick();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     *
     * Settings Fragment Methods
     *
     */

    @Override
    public void onSettingsFragmentLogoutClick() {
        // Starts the lander without finishing this screen.
        Intent intent = new Intent(this, LanderActivity.class);
        startActivity(intent);
    }

    @Override
    public void onSettingsFragmentActivitiesClick() {
        Intent intent = new Intent(this, FriendFeedActivity.class);
        startActivity(intent);
        // Slides in from the right for the activities feed.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public void onSettingsFragmentGuidelinesClick() {
        openLink(getString(R.string.url_community_guidelines));
    }

    @Override
    public void onSettingsFragmentFaqClick() {
        openLink(getString(R.string.url_faq));
    }

    @Override
    public void onSettingsFragmentTermsClick() {
        openLink(getString(R.string.url_terms_of_use));
    }

    @Override
    public void onSettingsFragmentPrivacyClick() {
        openLink(getString(R.string.url_privacy_policy));
    }

    /**
     *
     * Custom Methods
     *
     */

    private void openLink(String url) {
        // ACTION_VIEW on the parsed URL lets whichever installed app handles it open the page.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }
}
