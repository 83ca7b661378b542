/*
 * Feeds a view pager one image page per entry of either the messages array or the items array,
 * chosen by mode. The caller sets mode and the matching public array before the pager asks for
 * count or pages, because getCount and getItem read the same array and their positions line up.
 */
package com.dalsaria.melt.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;

import com.dalsaria.melt.ImagesActivity;
import com.dalsaria.melt.fragments.ImageFragment;

public class ImagesFragmentPagerAdapter extends FragmentStatePagerAdapter {

    public String[] items;
    public ImagesActivity.Mode mode;
    public String[] messages;

    public ImagesFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {

        // Create new fragment
        Bundle extras = new Bundle();
        // Only the key that matches the mode is put, so each fragment gets either a message
        // argument or an item argument, never both.
        switch (mode) {
            case MESSAGE: extras.putString("message", messages[position]); break;
            case ITEM: extras.putString("item", items[position]); break;
        }
        ImageFragment frag = new ImageFragment();
        frag.setArguments(extras);
        return frag;
    }

    @Override
    public int getCount() {
        int count = 0;
        // Count stays zero if mode matches neither case, which leaves the pager empty.
        switch (mode) {
            case MESSAGE: count = messages.length; break;
            case ITEM: count = items.length; break;
        }
        return count;
    }
}
