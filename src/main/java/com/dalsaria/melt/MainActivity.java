/*
 * Launch screen that sets up the app's libraries and services, then routes to the first real
 * screen and finishes. Fabric is started with crash reporting, Twitter auth built from string
 * resources, and Digits. Play Services availability is checked, and the client and each service
 * are started. Routing follows a fixed order of checks: a user who is not logged in goes to the
 * lander, an unseen invite screen leads to the invite step, and an uninitialized user goes to the
 * details step. Anyone else reaches the match screen with auto_match false.
 */
package com.dalsaria.melt;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.services.ActiveActivityService;
import com.dalsaria.melt.services.AdService;
import com.dalsaria.melt.services.AppVersionService;
import com.dalsaria.melt.services.AuthService;
import com.dalsaria.melt.services.FriendsService;
import com.dalsaria.melt.services.GcmService;
import com.dalsaria.melt.services.InviteStateService;
import com.dalsaria.melt.services.LastPostService;
import com.dalsaria.melt.services.LiveService;
import com.dalsaria.melt.services.LocationService;
import com.dalsaria.melt.services.MediaLoaderService;
import com.dalsaria.melt.services.MessagesService;
import com.dalsaria.melt.services.NotificationService;
import com.dalsaria.melt.services.PrefService;
import com.dalsaria.melt.services.TutorialService;
import com.dalsaria.melt.services.UnreadActivitiesService;
import com.dalsaria.melt.services.UnreadMessagesService;
import com.dalsaria.melt.services.VideoCacheService;
import com.crashlytics.android.Crashlytics;
import com.digits.sdk.android.Digits;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;

public class MainActivity extends AnActivity {
    /**
     * Request code handed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String twitterKey = getResources().getString(R.string.twitter_consumer_key);
        String twitterSecret = getResources().getString(R.string.twitter_consumer_secret);
        TwitterAuthConfig tAuthConfig = new TwitterAuthConfig(twitterKey, twitterSecret);
        // Digits is registered here, which the Digits calls in the lander and login screens need.
        Fabric.with(this, new Crashlytics(), new Twitter(tAuthConfig), new Digits());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The return value is not used, so setup and routing run whatever the check finds.
        checkPlayServices();

        // Most services that take a context get the application context, which outlives this
        // activity, while FriendsService, LiveService, TutorialService and VideoCacheService are
        // given the activity itself.
        Client.init(getApplicationContext());
        PrefService.start(getApplicationContext());
        AuthService.start();
        ActiveActivityService.start();
        AdService.start();
        AppVersionService.start(getApplicationContext());
        GcmService.start(getApplicationContext());
        InviteStateService.start();
        MediaLoaderService.init();
        MessagesService.start();
        FriendsService.start(this);
        NotificationService.start(getApplicationContext());
        UnreadMessagesService.start();
        UnreadActivitiesService.start();
        LastPostService.start();
        LiveService.init(this);
        LocationService.start(getApplicationContext());
        TutorialService.start(this);
        VideoCacheService.start(this);

        Intent i;
        // The checks run in order, so a logged-in user who has not seen the invite screen goes
        // there even if the user is also uninitialized.
        if (!AuthService.isLoggedIn()) {
            i = new Intent(this, LanderActivity.class);
        }
        else if (!InviteStateService.hasSeenInviteScreen) {
            i = new Intent(this, SignupInviteActivity.class);
        }
        else if (!AuthService.user.isInitialized()) {
            i = new Intent(this, SignupDetailsActivity.class);
        }
        else {
            i = new Intent(this, MatchActivity.class);
            i.putExtra("auto_match", false);
        }
        startActivity(i);
        // Finishing removes the launch screen so back from the routed screen does not land here.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on each resume, for example after returning from the error dialog.
        checkPlayServices();
    }


    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // A recoverable error shows the platform's dialog, any other failure finishes the
        // activity, and both cases return false.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }
}
