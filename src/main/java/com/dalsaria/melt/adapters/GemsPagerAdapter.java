/*
 * Supplies the two pages of a gems pager: position 0 gets a new LocalGemsFragment and any other
 * position gets a GlobalGemsFragment. FragmentPagerAdapter calls getItem only when no fragment
 * exists yet for that position.
 */
package com.dalsaria.melt.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.dalsaria.melt.fragments.GlobalGemsFragment;
import com.dalsaria.melt.fragments.LocalGemsFragment;

public class GemsPagerAdapter extends FragmentPagerAdapter {

  public GemsPagerAdapter(FragmentManager fm) {
    super(fm);
  }

  @Override
  public Fragment getItem(int position) {
    return (position == 0)?new LocalGemsFragment():new GlobalGemsFragment();
  }

  @Override
  public int getCount() {
    return 2;
  }
}
