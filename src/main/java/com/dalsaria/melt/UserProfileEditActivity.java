/*
 * Hosts the profile edit fragment, forwards the action-bar update action to it and starts camera
 * screens when the fragment asks for a profile image or a new item. The fragment is created on
 * first launch and found again in the container after recreation, so menu clicks reach the
 * fragment that is on screen.
 */
package com.dalsaria.melt;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.dalsaria.melt.fragments.UserProfileEditFragment;

public class UserProfileEditActivity extends AnActivity
  implements UserProfileEditFragment.listener {

  private UserProfileEditFragment mFragment;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_user_profile_edit);
    // Keeps the soft keyboard hidden when the screen opens, even if a text field in the fragment
    // takes focus.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    // No need to create the profile edit fragment again
    if (savedInstanceState == null) {
      mFragment = new UserProfileEditFragment();
      getFragmentManager().beginTransaction().add(R.id.container, mFragment)
        .commit();
    } else {
      // No tag was used when adding, so the restored fragment is found by the container id it was
      // added to.
      mFragment = (UserProfileEditFragment) getFragmentManager().findFragmentById(R.id.container);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.user_profile_edit, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    boolean handled = true;

    switch(item.getItemId()) {

      case R.id.action_update :
        // The activity owns the menu, but the update work is done by the fragment.
        mFragment.onUserProfileEditActivityUpdateClick();
        break;

      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }

    return  handled;
  }

  @Override public void onUserProfileEditFragmentPickImage() {
    Intent intent = new Intent(this, UserCameraActivity.class);
    startActivity(intent);
  }

  @Override
  public void onUserProfileEditFragmentAddItem(String category) {
    Intent intent = new Intent(this, ItemCameraActivity.class);
    // The category chosen in the fragment is handed to the item camera screen as an extra.
    intent.putExtra("category", category);
    startActivity(intent);
  }
}
