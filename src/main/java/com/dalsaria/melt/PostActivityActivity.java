/*
 * Shows one message's post with playback, a compliment panel and reposting, and leaves through an
 * interstitial ad or a slide. onCreate parses the message extra and gives the same post arguments
 * to a posts fragment and a compliment fragment, both in one container. Playback follows resume
 * and pause, and it is paused while the compliment panel is up. A repost opens the camera for a
 * result, and a successful post also closes this screen with a posted flag. Both exit paths go
 * through handleGoBack, which shows a loaded ad or slides out, then posts an event with the
 * message id.
 */
package com.dalsaria.melt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.dalsaria.melt.events.ActivityPostViewedEvent;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.fragments.ComplimentFragment;
import com.dalsaria.melt.fragments.PostsFragment;
import com.dalsaria.melt.libs.DateLib;
import com.dalsaria.melt.models.Message;
import com.dalsaria.melt.models.Post;
import com.dalsaria.melt.models.User;
import com.dalsaria.melt.services.AdService;
import com.dalsaria.melt.services.AuthService;
import com.dalsaria.melt.services.LocationService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.GregorianCalendar;

public class PostActivityActivity extends AnActivity implements View.OnClickListener, PostsFragment.listener, ComplimentFragment.listener {

    /**
     * Camera request codes. onActivityResult treats success from either code the same way, but
     * only the scroll code shows the post again when the camera is cancelled.
     */
    private static final int CAMERA_INTENT = 1;
    private static final int CAMERA_INTENT_SCROLL = 2;

    /**
     * Parsed from the message extra in onCreate. Its post feeds both fragments, and its id goes
     * out in the viewed event.
     */
    private Message mMessage;

    private PostsFragment mPostsFragment;
    private ComplimentFragment mComplimentFragment;
    /**
     * Created once in initAd but loaded only when the ad service allows it. Otherwise isLoaded
     * stays false and going back just slides.
     */
    private InterstitialAd mInterstitialAd;

    static final String TAG_POSTS_FRAGMENT = "posts";
    static final String TAG_COMPLIMENT_FRAGMENT = "compliment";

    /**
     *
     * Lifecycle Methods
     *
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_post_activity);

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry the message string extra.
        mMessage = new Message(extras.getString("message"));

        // initAd has to run here, before any back navigation, because handleGoBack calls
        // mInterstitialAd directly.
        initBackButton();
        initAd();

        if (savedInstanceState == null) {
            // One bundle is the arguments for both fragments, so they see the same post and the
            // same flags.
            Bundle bundle = new Bundle();
            bundle.putString("post", mMessage.post().toString());
            bundle.putBoolean("auto_play", true);
            bundle.putBoolean("can_compliment", true);
            bundle.putBoolean("can_reply", true);

            mPostsFragment = new PostsFragment();
            mPostsFragment.setArguments(bundle);

            mComplimentFragment = new ComplimentFragment();
            mComplimentFragment.setArguments(bundle);

            // The tags let a recreated activity find these fragments again instead of adding
            // duplicates.
            getFragmentManager().beginTransaction()
                    .add(R.id.posts_container, mPostsFragment, TAG_POSTS_FRAGMENT)
                    .add(R.id.posts_container, mComplimentFragment, TAG_COMPLIMENT_FRAGMENT)
                    .commit();
        }
        else {
            // After recreation the fragment manager restores both fragments itself, so only the
            // field references are fetched again.
            mPostsFragment = (PostsFragment)getFragmentManager().findFragmentByTag(TAG_POSTS_FRAGMENT);
            mComplimentFragment = (ComplimentFragment)getFragmentManager().findFragmentByTag(TAG_COMPLIMENT_FRAGMENT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        startPlayback();
    }

    @Override
    protected void onPause() {
        super.onPause();

        stopPlayback();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A post made from the camera closes this screen too and returns posted=true to whatever
        // started it.
        if (resultCode == RESULT_OK) {
            if (requestCode == CAMERA_INTENT || requestCode == CAMERA_INTENT_SCROLL) {
                Intent intent = new Intent();
                intent.putExtra("posted", true);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
        else if (resultCode == RESULT_CANCELED) {
            // Cancelling a repost returns to the post, and showPost restores it in the posts
            // fragment.
            if (requestCode == CAMERA_INTENT_SCROLL) {
                mPostsFragment.showPost();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first. handleGoBack then shows the ad or replaces the
        // closing transition with a slide.
        super.onBackPressed();

        handleGoBack();
    }

    /**
     *
     * On Click Methods
     *
     */

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.back_button:
                // Same exit as the system back: finish, then the ad or slide, then the viewed
                // event.
                finish();
                handleGoBack();
                break;
        }
    }

    /**
     *
     * Posts Fragment Methods
     *
     */

    @Override
    public void onPostsFragmentUserImageClick(User user) {
        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra("user", user.toString());
        startActivity(intent);
    }

    @Override
    public void onPostsFragmentCompliment() {
        // Pausing here pairs with onComplimentFragmentHide, which starts playback again.
        stopPlayback();

        mComplimentFragment.showView();
    }

    @Override
    public void onPostsFragmentRepost(Post post, String animation) {
        Intent intent = new Intent(this, PostCameraActivity.class);
        intent.putExtra("post", post.toString());
        intent.putExtra("animation", animation);
        // The scroll code makes a cancelled repost show the post again in onActivityResult.
        startActivityForResult(intent, CAMERA_INTENT_SCROLL);
        // Passing 0 and 0 turns off the enter and exit animations for the camera.
        overridePendingTransition(0, 0);
    }

    /**
     *
     * Compliment Fragment Methods
     *
     */

    @Override
    public void onComplimentFragmentHide() {
        startPlayback();
    }

    /**
     *
     * Custom Methods
     *
     */

    private void initBackButton() {
        ImageButton backButton = (ImageButton)findViewById(R.id.back_button);
        backButton.setOnClickListener(this);
    }

    private void initAd() {
        String liveAdUnitId = "YOUR_AD_UNIT_ID";

        // This guard stops a second call from replacing an ad that may already be loading.
        if (mInterstitialAd == null) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(liveAdUnitId);

            if (AdService.canShowAd()) {
                AdRequest.Builder adRequest = new AdRequest.Builder()
                        .addTestDevice("YOUR_TEST_DEVICE_ID");

                // Any user for whom isGenderMale is false is sent as GENDER_FEMALE.
                adRequest.setGender(AuthService.user.isGenderMale() ? AdRequest.GENDER_MALE : AdRequest.GENDER_FEMALE);

                if (AuthService.user.hasAge()) {
                    // The birth year is estimated from age alone; for example, age 30 gives the
                    // current year minus 30. Month and day stay 1, meaning January 1, unless a
                    // full birth date is stored.
                    int birthYear = DateLib.currentYear() - AuthService.user.age();
                    int birthMonth = 1;
                    int birthDay = 1;

                    if (AuthService.user.hasBirthDate()) {
                        birthMonth = AuthService.user.birthMonth();
                        birthDay = AuthService.user.birthDay();
                    }

                    // GregorianCalendar counts months from 0.
                    adRequest.setBirthday(new GregorianCalendar(birthYear, birthMonth - 1, birthDay).getTime());
                }

                // A location is attached only when the location service's static location is
                // non-null.
                if (LocationService.sLocation != null) {
                    adRequest.setLocation(LocationService.sLocation);
                }

                mInterstitialAd.loadAd(adRequest.build());
            }
        }
    }

    private void startPlayback() {
        if (mPostsFragment != null) {
            mPostsFragment.startPlayback();
        }
    }

    private void stopPlayback() {
        if (mPostsFragment != null) {
            mPostsFragment.stopPlayback();
        }
    }

    private void handleGoBack() {
        // isLoaded is false if loading never started or has not finished, and then the plain slide
        // transition is used.
        if (mInterstitialAd.isLoaded()) {
            // The ad service is told an ad was shown before it is displayed.
            AdService.adShown();
            mInterstitialAd.show();
        } else {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }

        // Posted on every exit, whether or not an ad was shown.
        EventBus.getInstance().post(new ActivityPostViewedEvent(mMessage.id()));
    }
}
