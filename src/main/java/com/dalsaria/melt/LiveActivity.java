/*
 * Shows a user's pending live messages one at a time and switches to recording once none remain.
 * getNext asks LiveService for the next message for the user given in the user extra. A message
 * replaces the current LiveFragment, while no message starts LiveCameraActivity for a result. When
 * the fragment reports that it closed, getNext runs again, and any result from the camera finishes
 * this activity.
 */
package com.dalsaria.melt;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.dalsaria.melt.fragments.LiveFragment;
import com.dalsaria.melt.models.Message;
import com.dalsaria.melt.models.User;
import com.dalsaria.melt.services.LiveService;

public class LiveActivity extends AnActivity implements
        LiveFragment.listener
{
    private static final int REQ_CODE_CAMERA = 10001;

    private LiveFragment mLiveFragment;
    private User mUser;


    /*
     * Activity Methods
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_live);
        // The user extra is a string form that User parses, and toString produces the same form
        // for the camera activity.
        mUser = new User(getIntent().getExtras().getString("user"));

        // Only a fresh start fetches a message, and after recreation the fragment restored in the
        // container is reused.
        if (savedInstanceState == null) {
            getNext();
        } else {
            mLiveFragment = (LiveFragment) getFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code ends the activity, so coming back from the camera always leaves the live
        // flow.
        if (requestCode == REQ_CODE_CAMERA) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The current fragment is told to close before the activity finishes.
        mLiveFragment.close();

        finish();
    }


    /*
     * Fragment Callbacks
     */
    @Override
    public void onLiveFragmentClose() {
        getNext();
    }


    /*
     * Activity Helper Functions
     */
    private void getNext() {
        Message message = LiveService.getNextMessage(mUser.id());
        if (message == null) {
            startLiveCameraActivity();
        }
        else {
            // Removing before adding keeps one fragment in the container, and removeLiveFragment
            // does nothing on the first call while the field is still null.
            removeLiveFragment();
            addLiveFragment(message);
        }
    }

    private void addLiveFragment(Message message) {
        Bundle args = new Bundle();
        // The message travels as its string form inside the arguments bundle.
        args.putString("message", message.toString());
        mLiveFragment = new LiveFragment();
        mLiveFragment.setArguments(args);

        FragmentManager fragMgr = getFragmentManager();
        FragmentTransaction fragTran = fragMgr.beginTransaction();
        fragTran.add(R.id.container, mLiveFragment);
        fragTran.commit();
    }

    private void removeLiveFragment() {
        if (mLiveFragment != null) {
            FragmentManager fragMgr = getFragmentManager();
            FragmentTransaction fragTran = fragMgr.beginTransaction();
            fragTran.remove(mLiveFragment);
            fragTran.commit();
            mLiveFragment = null;
        }
    }

    private void startLiveCameraActivity() {
        Intent i = new Intent(this, LiveCameraActivity.class);
        i.putExtra("user", mUser.toString());
        startActivityForResult(i, REQ_CODE_CAMERA);
        // Passing zero for both animations makes the switch to the camera immediate.
        overridePendingTransition(0, 0);
    }
}
