/*
 * Base activity shared by the app's screens. It locks portrait and closes itself when a logout
 * event is posted on the bus, and it registers with ActiveActivityService from resume until stop.
 * While in the foreground it watches layout changes of the R.id.container view to detect the soft
 * keyboard, and it posts show or hide events only when that state changes. On destroy it cancels
 * image loads for views handed in through pushImageView, along with this activity's client
 * requests. Every subclass layout needs a view with id R.id.container, because onResume and
 * onPause look it up.
 */
package com.dalsaria.melt;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.KeyboardDidHideEvent;
import com.dalsaria.melt.events.KeyboardDidShowEvent;
import com.dalsaria.melt.events.LogoutEvent;
import com.dalsaria.melt.services.ActiveActivityService;
import com.dalsaria.melt.services.GcmIntentService;
import com.dalsaria.melt.views.AnImageView;
import com.dalsaria.melt.views.AnMediaView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public abstract class AnActivity extends Activity
        implements ViewTreeObserver.OnGlobalLayoutListener {
    /*
     |--------------------------------------------------------------------------
     | Variables
     |--------------------------------------------------------------------------
     */
    private Object mLogoutListener;

    /**
     * Views whose image loads are cancelled together by cancelImagesLoad. The list is filled by
     * pushImageView and emptied after each cancel.
     */
    private ArrayList<View> mImageViews;

    /**
     * Last keyboard state that was posted on the bus. onGlobalLayout compares against it so it
     * posts only on a transition.
     */
    private boolean mIsKeyboardShown;

    /*
     |--------------------------------------------------------------------------
     | Constructor
     |--------------------------------------------------------------------------
     */
    public AnActivity() {
        mImageViews = new ArrayList<View>();
        mIsKeyboardShown = false;
    }

    /*
     |--------------------------------------------------------------------------
     | Activity Overrides
     |--------------------------------------------------------------------------
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLogoutListener = new Object() {
            @Subscribe
            public void onLogoutEvent(LogoutEvent e) {
                finish();
            }
        };
        // Registered in onCreate and unregistered in onDestroy. Any logout while the activity
        // exists finishes it, even when it is stopped in the back stack.
        EventBus.getInstance().register(mLogoutListener);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pushed on every resume and popped on every stop, so each onResume/onStop pair keeps the
        // service's record balanced.
        ActiveActivityService.push(this);
        // Paired with removeKeyboardListener in onPause, so layout callbacks arrive only while the
        // activity is in the foreground.
        addKeyboardListener();
        GcmIntentService.cancelNotifications(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        removeKeyboardListener();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActiveActivityService.pop(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(mLogoutListener);
        cancelImagesLoad();
        Client.cancelRequests(this);
    }

    /*
     |--------------------------------------------------------------------------
     | Media Methods
     |--------------------------------------------------------------------------
     */
    @Override
    public void onGlobalLayout() {
        final View activityRootView = findViewById(R.id.container);

        Rect r = new Rect();
        activityRootView.getWindowVisibleDisplayFrame(r);
        int screenHeight = r.bottom - r.top;

        // Window height minus the visible frame's height. Example: a root 1920 tall and a visible
        // frame from 50 to 1100 give screenHeight 1050 and heightDiff 870, which is above 150, so
        // the keyboard counts as shown. A frame from 50 to 1920 gives a diff of 50, so it counts
        // as hidden.
        int heightDiff = activityRootView.getRootView().getHeight() - screenHeight;

        if (heightDiff > 150) {

            if(!mIsKeyboardShown) {
                mIsKeyboardShown = true;
                EventBus.getInstance().post(new KeyboardDidShowEvent(screenHeight));
            }
        } else {
            if(mIsKeyboardShown) {
                mIsKeyboardShown = false;
                EventBus.getInstance().post(new KeyboardDidHideEvent(screenHeight));
            }
        }
    }

    public boolean isKeyboardShown() {
        return mIsKeyboardShown;
    }

    public void pushImageView(View view) {
        mImageViews.add(view);
    }

    public void cancelImagesLoad() {
        for(View view : mImageViews) {
            if(view instanceof AnMediaView) {
                ((AnMediaView)view).cancel();
            } else if(view instanceof AnImageView) {
                ((AnImageView)view).cancel();
            } else {
                // Views pushed here must be an AnMediaView, an AnImageView or an ImageView,
                // because this fallback casts anything else to ImageView.
                Picasso.with(this).cancelRequest((ImageView) view);
            }
        }

        // Cleared so the list stops holding the views and a later call does not cancel them again.
        mImageViews.clear();
    }

    /*
     |--------------------------------------------------------------------------
     | Util Methods
     |--------------------------------------------------------------------------
     */
    protected void addKeyboardListener() {
        final View activityRootView = findViewById(R.id.container);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    protected void removeKeyboardListener() {
        final View activityRootView = findViewById(R.id.container);
        // removeGlobalOnLayoutListener is the older name of removeOnGlobalLayoutListener. It
        // removes the same listener that addKeyboardListener added.
        activityRootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }
}
