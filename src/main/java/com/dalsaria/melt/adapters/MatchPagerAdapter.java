package com.dalsaria.melt.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.dalsaria.melt.fragments.PostsFragment;

public class MatchPagerAdapter extends FragmentPagerAdapter {

    private boolean mReload;

    private FragmentManager mFragmentManager;
    public Fragment mFragment;

    public MatchPagerAdapter(FragmentManager fm) {
        super(fm);
        mFragmentManager = fm;
    }

    @Override
    public Fragment getItem(int position){

        // Page 0 is a blank Fragment. mFragment must be set before page 1 is first requested.
        return position == 1
                ? mFragment
                : new Fragment();
    }

    @Override
    public int getCount() {

        int numberOfPages = 2;

        return numberOfPages;
    }

    @Override
    public int getItemPosition(Object object) {

        // While mReload is set, any PostsFragment is reported as gone, so the pager drops it and
        // asks getItem again.
        return mReload && object instanceof PostsFragment
                ? POSITION_NONE
                : POSITION_UNCHANGED;
    }

    public void updateFragment(Fragment fragment) {

        // The old fragment is removed before the swap. State loss is allowed so this works after
        // the activity saved state. The removal runs now, or the pager would find the old
        // fragment again under its tag instead of asking for the new one.
        mFragmentManager.beginTransaction().remove(mFragment).commitAllowingStateLoss();
        mFragmentManager.executePendingTransactions();
        mFragment = fragment;
        mReload = true;
        notifyDataSetChanged();
    }
}
