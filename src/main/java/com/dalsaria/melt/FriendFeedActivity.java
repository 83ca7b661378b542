/*
 * Hosts the friend feed fragment and adds an action bar search box that filters it as the user
 * types. Opening the search box hides the fragment's header, and closing it shows the header
 * again. Submitting only drops focus, because filtering already happens on each text change.
 * Tapping a row opens that user's profile by username. The listeners read mFriendFeedFragment when
 * they fire, so onCreate must have assigned it.
 */
package com.dalsaria.melt;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import com.dalsaria.melt.fragments.FriendFeedFragment;

public class FriendFeedActivity extends AnActivity
        implements FriendFeedFragment.listener {

    /*
     |--------------------------------------------------------------------------
     | View Variables
     |--------------------------------------------------------------------------
     */
    private FriendFeedFragment mFriendFeedFragment;
    /**
     * Assigned in addSearchView and used by setSearchViewListener, so the two must run in that
     * order.
     */
    private SearchView         mSearchView;

    /*
     |--------------------------------------------------------------------------
     | Activity Overrides
     |--------------------------------------------------------------------------
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_friend_feed);

        // The search listeners below call mFriendFeedFragment; after recreation it is the restored
        // fragment.
        if (savedInstanceState == null) {
            mFriendFeedFragment = new FriendFeedFragment();

            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, mFriendFeedFragment)
                    .commit();
        } else {
            // Gets the fragment restored into R.id.container after recreation.
            mFriendFeedFragment = (FriendFeedFragment) getFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.friend_feed, menu);
        // Must run before setSearchViewListener, which reads the mSearchView assigned here.
        addSearchView(menu);
        setSearchViewListener();
        // Returning true lets the menu be displayed.
        return true;
    }

    /*
     |--------------------------------------------------------------------------
     | Fragment Overrides
     |--------------------------------------------------------------------------
     */
    @Override
    public void onFriendFeedFragmentRowClick(String username) {
        Intent intent = new Intent(this, UserProfileActivity.class);
        // Only the username is sent, under the "username" extra.
        intent.putExtra("username", username);
        startActivity(intent);
    }

    /*
     |--------------------------------------------------------------------------
     | Methods
     |--------------------------------------------------------------------------
     */
    public void addSearchView(Menu menu)
    {
        //getting the search manager
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        //getting the search view from search menu item
        mSearchView= (SearchView) menu.findItem(R.id.search).getActionView();

        //setting the searchable info
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        //Getting xml id for text color in searchview box
        int id = mSearchView.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null);

        //Getting id for the text view in searchview box
        TextView textView = (TextView) mSearchView.findViewById(id);

        //changing the text color
        textView.setTextColor(getResources().getColor(R.color.text_color));

    }

    /**
     * Attaches three listeners that forward the search box's close, open and text actions to the
     * fragment.
     */
    public void setSearchViewListener() {

        // Listeners for the search view
        mSearchView.setOnCloseListener(
            new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    mFriendFeedFragment.showHeader();
                    // Returning false keeps the SearchView's default close behaviour.
                    return false;
                }
            }
        );

        mSearchView.setOnSearchClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The header is hidden as soon as the search box is opened.
                    mFriendFeedFragment.hideHeader();
                }
            }
        );

        mSearchView.setOnQueryTextListener(
            new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false lets the SearchView carry out its default submit action
                    // after the focus is dropped.
                    mSearchView.clearFocus();
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Called on every change, including clearing the text to empty, so the
                    // fragment filters on each intermediate text.
                    mFriendFeedFragment.filterByText(newText);
                    return false;
                }
            }
        );

    }

}
