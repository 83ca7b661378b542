/*
 * Hosts a profile fragment and turns the status it reports into action-bar menu state. On first
 * creation it builds the fragment from the intent extras, adding a "username" taken from a
 * deep-link URI when one is present; after recreation it finds the existing fragment by tag. The
 * fragment reports the user, block and friend status through listener callbacks, which are cached
 * in fields and drawn by updateMenuItem, and menu selections are routed back to fragment methods.
 * Menu drawing needs the Menu stored by onCreateOptionsMenu, and the overflow items stay unchanged
 * until all four status fields are set.
 */
package com.dalsaria.melt;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dalsaria.melt.fragments.UserProfileFragment;
import com.dalsaria.melt.models.Item;
import com.dalsaria.melt.models.User;

import java.util.ArrayList;

public class UserProfileActivity extends AnActivity
  implements UserProfileFragment.listener {

  /**
   * The same tag is used when the fragment is added and when it is found again after recreation,
   * so the two must stay equal.
   */
  static final String TAG_PROFILE_FRAGMENT = "profile";

  private UserProfileFragment mProfile;
  private User mUser;
  /**
   * Boxed Booleans so that null means the fragment has not reported this value yet;
   * showOverflowMenuItem waits until none of them is null.
   */
  private Boolean mHasBlocked;
  private Boolean mIsFriendActivityOn;
  private Boolean mIsFriend;
  /**
   * Kept from onCreateOptionsMenu so later status callbacks can change item titles and visibility;
   * null until the menu is created.
   */
  private Menu mMenu;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_user_profile);

    // No need to create the profile fragment again
    if (savedInstanceState == null) {
      // Without a saved state the fragment does not exist yet, so its arguments come from the
      // launching intent.
      Bundle extras = getIntent().getExtras();
      if (getIntent().getData() != null) {
        if (extras == null) {
          // getExtras returns null when the intent carries no extras, so a bundle is created to
          // hold the username.
          extras = new Bundle();
        }
        // The username is the data URI as a string with every occurrence of the
        // profile_link_scheme text removed.
        String username = getIntent().getData().toString().replace(getString(R.string.profile_link_scheme), "");
        extras.putString("username", username);
      }
      mProfile = new UserProfileFragment();
      mProfile.setArguments(extras);
      getFragmentManager().beginTransaction().add(R.id.container, mProfile, TAG_PROFILE_FRAGMENT)
        .commit();
    }else {
      // The framework restores the fragment itself, and this lookup reattaches the field so menu
      // clicks and updateMenuItem reach the restored instance.
      mProfile = (UserProfileFragment) getFragmentManager().findFragmentByTag(TAG_PROFILE_FRAGMENT);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Save menu for updating later
    mMenu = menu;

    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.user_profile, menu);

    // Status callbacks can arrive before the menu exists, so whatever state is already cached is
    // applied as soon as it is inflated.
    updateMenuItem();
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // Items not matched below, such as the home button, fall through to the superclass, whose
    // return value is passed on.
    boolean handled = true;
    switch (item.getItemId()) {

      case R.id.action_settings:
        onUserProfileFragmentSettingsClick();
        break;

      case R.id.action_block:
        onUserProfileFragmentBlockClick();
        break;

      case R.id.action_report:
        onUserProfileFragmentReportClick();
        break;

      case R.id.action_activity:
        onUserProfileFragmentActivityClick();
        break;

      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }
    return handled;
  }

  @Override public void onUserProfileFragmentEditProfileClick() {
    Intent intent = new Intent(this, UserProfileEditActivity.class);
    startActivity(intent);
  }

  public void onUserProfileFragmentSettingsClick() {
    Intent intent = new Intent(this, SettingsActivity.class);
    startActivity(intent);
  }

  public void onUserProfileFragmentBlockClick() {
    // The cached block state picks unblock or block, matching the title that showOverflowMenuItem
    // gave the same item.
    if (mHasBlocked) {
      mProfile.onUnBlockClick();
    } else {
      mProfile.onBlockClick();
    }
  }

  public void onUserProfileFragmentReportClick() {
    mProfile.onReportClick();
  }

  public void onUserProfileFragmentActivityClick() {
    // Toggles on the cached activity state: when it is on the fragment is asked to hide it,
    // otherwise to show it.
    if (mIsFriendActivityOn) {
      mProfile.onHideActivityClick();
    } else {
      mProfile.onShowActivityClick();
    }
  }

  @Override public void onUserProfileFragmentFriendCountClick() {
    Intent intent = new Intent(this, FriendFeedActivity.class);
    startActivity(intent);
  }

  @Override public void onUserProfileFragmentUserImageClick(User user) {
    Intent intent = new Intent(this, ImageActivity.class);
    // The user is passed to the image screen as its string form.
    intent.putExtra("user", user.toString());
    startActivity(intent);
  }

  @Override public void onUserProfileFragmentItemImageClick(ArrayList<Item> items, int position) {
    startImagesActivity(items, position);
  }

  /**
   * Called once the fragment has loaded the user; the menu is refreshed only if it has already
   * been created.
   */
  @Override public void onUserProfileFragmentUserStatusLoaded(User user, Boolean hasBlocked) {
    mUser = user;
    mHasBlocked = hasBlocked;
    if (mMenu != null) updateMenuItem();
  }


  @Override public void onUserProfileFragmentBlockStatusChanged(Boolean hasBlocked) {
    mHasBlocked = hasBlocked;
    // Refreshes the block item title after the fragment changes the block state.
    updateMenuItem();
  }
  /**
   * Friend status arrives separately from the user status, so the overflow menu may stay hidden
   * until both callbacks have run.
   */
  @Override public void onUserProfileFragmentFriendInfoUpdated(boolean isFriend, boolean isFriendActivityOn) {
    mIsFriend = isFriend;
    mIsFriendActivityOn = isFriendActivityOn;
    if (mMenu != null) updateMenuItem();
  }

  private void updateMenuItem() {
    // On the user's own profile only settings is shown; on another profile the overflow menu is
    // shown unless the fragment's isMelt flag is set, in which case nothing changes.
    if (mProfile.isMe) {
      showSettingMenuItem();
    }else if (!mProfile.isMelt) {
      showOverflowMenuItem();
    }
  }

  private void showSettingMenuItem() {
    mMenu.findItem(R.id.action_dummy).setVisible(false);
    mMenu.findItem(R.id.action_settings).setVisible(true);
    mMenu.findItem(R.id.action_overflow).setVisible(false);
  }

  private void showOverflowMenuItem() {

    // Returns early until the user, block, friend and activity values have all been reported,
    // leaving the menu as inflated.
    if (mUser == null || mHasBlocked == null || mIsFriend == null  || mIsFriendActivityOn == null) return;

    mMenu.findItem(R.id.action_dummy).setVisible(false);
    mMenu.findItem(R.id.action_overflow).setVisible(true);
    mMenu.findItem(R.id.action_settings).setVisible(false);
    // The activity item is visible only for friends, and only then is its title chosen from the
    // activity state.
    mMenu.findItem(R.id.action_activity).setVisible(mIsFriend);
    if (mHasBlocked) {
      mMenu.findItem(R.id.action_block).setTitle(R.string.action_unblock);
    }else {
      mMenu.findItem(R.id.action_block).setTitle(R.string.action_block);
    }
    if (mIsFriend) {
      if (mIsFriendActivityOn) {
        mMenu.findItem(R.id.action_activity).setTitle(R.string.button_turn_activity_off);
      }else {
        mMenu.findItem(R.id.action_activity).setTitle(R.string.button_turn_activity_on);
      }
    }
  }

  /**
   * Items are converted to their string forms so the list fits in the intent as a String array;
   * position is the index of the tapped image in that array.
   */
  private void startImagesActivity(ArrayList<Item> items, int position) {
    ArrayList<String> list = new ArrayList<>();
    for (int i=0; i<items.size(); i++) {
      Item item = items.get(i);
      list.add(item.toString());
    }
    String[] itemsInString = list.toArray(new String[list.size()]);
    Intent intent = new Intent(this, ImagesActivity.class);
    intent.putExtra("position", position);
    intent.putExtra("itemsInString", itemsInString);
    startActivity(intent);
  }

}
