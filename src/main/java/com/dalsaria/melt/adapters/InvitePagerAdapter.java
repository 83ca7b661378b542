/*
 * Provides a pager with two pages: page 0 is the InviteFragment passed in by the caller, and page
 * 1 is a FriendRequestFeedFragment.
 */
package com.dalsaria.melt.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.dalsaria.melt.fragments.FriendRequestFeedFragment;
import com.dalsaria.melt.fragments.InviteFragment;

public class InvitePagerAdapter extends FragmentPagerAdapter {

    private InviteFragment mInviteFragment;

    public InvitePagerAdapter(FragmentManager fm, InviteFragment fragment) {
        super(fm);
        mInviteFragment = fragment;
    }

    @Override
    public Fragment getItem(int position){

        // FragmentPagerAdapter calls getItem only when no fragment for that position is already
        // attached, so a new feed fragment is not built on every swipe.
        return position == 0
                ? mInviteFragment
                : new FriendRequestFeedFragment();
    }

    @Override
    public int getCount() {

        int numberOfPages = 2;

        return numberOfPages;
    }
}
