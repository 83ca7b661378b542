/*
 * Invite screen with two action bar tabs over a ViewPager, one for contacts to invite and one for
 * incoming friend requests. Tabs and pages are kept in step both ways: selecting a tab moves the
 * pager, and paging selects the tab. The requests tab title shows a count fetched from the server
 * at creation and again after each FriendAddedEvent on the bus. The activity registers itself on
 * the bus in onCreate and unregisters in onDestroy. SMS sending and its result come from
 * AnInviteActivity, so mInviteFragment must be set here before the pager is built.
 */
package com.dalsaria.melt;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.dalsaria.melt.adapters.InvitePagerAdapter;
import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.FriendAddedEvent;
import com.dalsaria.melt.fragments.FriendRequestFeedFragment;
import com.dalsaria.melt.fragments.InviteFragment;
import com.dalsaria.melt.models.User;
import com.dalsaria.melt.objects.AnJSONObject;
import com.squareup.otto.Subscribe;

public class InviteActivity extends AnInviteActivity
        implements ActionBar.TabListener, ViewPager.OnPageChangeListener,
        FriendRequestFeedFragment.listener {
    /*
     |--------------------------------------------------------------------------
     | Variables
     |--------------------------------------------------------------------------
     */
    private InvitePagerAdapter mAdapter;
    /**
     * The pager that onTabSelected moves.
     */
    private ViewPager          mPager;
    private ActionBar.Tab      mTabContacts;
    /**
     * Kept so updateActionBar can retitle this tab.
     */
    private ActionBar.Tab      mTabRequests;

    /*
     |--------------------------------------------------------------------------
     | Activity Overrides
     |--------------------------------------------------------------------------
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity for its @Subscribe onFriendAdded method, matched by the
        // unregister in onDestroy.
        EventBus.getInstance().register(this);
        setContentView(R.layout.activity_invite);

        // mPager, mTabRequests and the tabs are assigned here on every create, and the handlers
        // below use them. After recreation the pager's restored invite page is kept.
        if (savedInstanceState == null) {
            // mInviteFragment is defined in the parent class
            Bundle data = new Bundle();
            // "from_signup" is false for this screen.
            data.putBoolean("from_signup", false);

            mInviteFragment = new InviteFragment();
            mInviteFragment.setArguments(data);
        } else {
            // Looks up the restored invite page by the tag "android:switcher:" + pager id + ":0".
            // That is the name the Android fragment pager adapters give the page at position 0.
            mInviteFragment = (InviteFragment) getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        }

        // setViewPager runs before setActionBar, because adding the first tab selects it and
        // onTabSelected uses mPager.
        setViewPager();
        setActionBar();
        // The request count is fetched here once; later refreshes come from onFriendAdded.
        handleGetFriendRequestCountApi();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
    }

    /*
     |--------------------------------------------------------------------------
     | ViewPager Overrides
     |--------------------------------------------------------------------------
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onPageSelected(int position) {
        // Keeps the tab in step when the user swipes, which relies on tab index equalling page
        // index.
        getActionBar().setSelectedNavigationItem(position);
    }

    /*
     |--------------------------------------------------------------------------
     | ActionBar Overrides
     |--------------------------------------------------------------------------
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // The resulting onPageSelected selects the tab that is already selected. That call lands
        // in the empty onTabReselected, so the two handlers don't loop.
        mPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}

    /*
     |--------------------------------------------------------------------------
     | Invite Fragment Overrides
     |--------------------------------------------------------------------------
     */
    @Override
    public void onInviteFragmentDone() {}

    /*
     |--------------------------------------------------------------------------
     | Friend Request Fragment Overrides
     |--------------------------------------------------------------------------
     */
    @Override
    public void onFriendRequestFeedFragmentRowClick(User user) {
        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra("user", user.toString());
        startActivity(intent);
    }

    /*
     |--------------------------------------------------------------------------
     | Event Listeners
     |--------------------------------------------------------------------------
     */
    @Subscribe
    public void onFriendAdded(FriendAddedEvent e) {
        // Adding a friend can change the pending request count, so it is fetched again.
        handleGetFriendRequestCountApi();
    }

    /*
     |--------------------------------------------------------------------------
     | Methods
     |--------------------------------------------------------------------------
     */
    private void handleGetFriendRequestCountApi() {
        // Every failure returns SUPPRESS_ERROR. updateActionBar is not called then, so the tab
        // keeps its previous title.
        Client.user_getFriendRequestCount(this, new ClientHandler() {
            @Override
            public void onSuccess(AnJSONObject commandResponse) {
                AnJSONObject data;
                data = commandResponse.getJSONObject("data");
                // Expects a response shaped like {"data": {"count": n}}.
                int count = data.getInt("count");
                updateActionBar(count);
            }

            @Override
            public HandlerType onFailure(int errorCode) {
                return HandlerType.SUPPRESS_ERROR;
            }
        });
    }

    private void setViewPager() {
        // The adapter gets mInviteFragment, the same instance the parent class calls smsSent on.
        mAdapter = new InvitePagerAdapter(
                getFragmentManager(), mInviteFragment);
        mPager = (ViewPager)findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(this);
    }

    private void setActionBar() {
        ActionBar actionBar = getActionBar();

        // Tabs mode, so the tabs added below are shown in the action bar.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        mTabContacts = actionBar.newTab()
                .setText(R.string.text_invite_tab_contacts)
                .setTabListener(this);
        // Starts with the empty-requests title until the count arrives.
        mTabRequests = actionBar.newTab()
                .setText(R.string.text_invite_tab_requests_empty)
                .setTabListener(this);

        actionBar.addTab(mTabContacts);
        actionBar.addTab(mTabRequests);
    }

    private void updateActionBar(int requestCount) {
        String text;

        // 0 picks the empty text and 1 picks the single text. Any other value, negatives included,
        // fills the count into the multi text, so 3 gives the multi string with "3" as its
        // argument.
        switch(requestCount) {
            case 0:
                text = getString(R.string.text_invite_tab_requests_empty);
                break;

            case 1:
                text = getString(R.string.text_invite_tab_requests_single);
                break;

            default:
                String count = Integer.toString(requestCount);
                text = getString(R.string.text_invite_tab_requests_multi, count);
                text = String.format(text);
                break;

        }

        // Changes the displayed title of the requests tab.
        mTabRequests.setText(text);
    }
}
