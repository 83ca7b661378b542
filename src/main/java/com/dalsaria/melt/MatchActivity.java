/*
 * Runs the matching screen: a server request returns one post, which drops into a vertical pager
 * and starts playing once the drop animation ends. A new match is requested by a tap on the
 * background, by an auto_match launch extra, by an alert's retry, by scrolling the pager onto its
 * first page, or 600 ms after a successful post from the camera or the activity feed. Each match
 * builds a fresh PostsFragment and ComplimentFragment around mPost, while the pager and its
 * adapter are made once and reused. The menu, compliment and tutorial overlays each sit in a field
 * that is non-null only while that overlay is added, which keeps any of them from being added
 * twice.
 */
package com.dalsaria.melt;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.dalsaria.melt.adapters.MatchPagerAdapter;
import com.dalsaria.melt.alerts.MatchBannedAlert;
import com.dalsaria.melt.alerts.MatchFailureAlert;
import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.MatchAnimationFinishEvent;
import com.dalsaria.melt.events.MatchApiFinishEvent;
import com.dalsaria.melt.events.StarterTutorialShowEvent;
import com.dalsaria.melt.fragments.ComplimentFragment;
import com.dalsaria.melt.fragments.MatchBackgroundFragment;
import com.dalsaria.melt.fragments.MatchTopBarFragment;
import com.dalsaria.melt.fragments.MenuFragment;
import com.dalsaria.melt.fragments.NotificationFeedFragment;
import com.dalsaria.melt.fragments.PostsFragment;
import com.dalsaria.melt.fragments.StarterTutorialFragment;
import com.dalsaria.melt.interpolators.CustomOvershootInterpolator;
import com.dalsaria.melt.models.Post;
import com.dalsaria.melt.models.User;
import com.dalsaria.melt.objects.AnJSONObject;
import com.dalsaria.melt.pagers.VerticalViewPager;
import com.dalsaria.melt.services.AuthService;
import com.squareup.otto.Subscribe;

public class MatchActivity extends AnActivity implements ComplimentFragment.listener, PostsFragment.listener, MatchBackgroundFragment.listener, MatchTopBarFragment.listener, MenuFragment.listener, StarterTutorialFragment.listener, MatchFailureAlert.listener, MatchBannedAlert.listener
{
    /**
     * Request codes tell onActivityResult which launch is returning: the top bar camera, the
     * repost camera opened from a post, or the activity feed.
     */
    private static final int CAMERA_INTENT = 1;
    private static final int CAMERA_INTENT_SCROLL = 2;
    private static final int ACTIVITY_FEED_INTENT = 3;

    /**
     * Created on the first successful match by addPostsView; handleMatched treats a null adapter
     * as the first match and anything else as a later one.
     */
    private MatchPagerAdapter mAdapter;
    private MatchBackgroundFragment mMatchBackgroundFragment;
    private MatchTopBarFragment mMatchTopBarFragment;
    private NotificationFeedFragment mNotificationFeedFragment;
    private MenuFragment mMenuFragment;
    private StarterTutorialFragment mTutorialFragment;
    private ComplimentFragment mComplimentFragment;
    private PostsFragment mPostsFragment;
    private Post mPost;
    /**
     * Assigned only in addPostsView, so animatePostView and the page listener depend on a first
     * match having built the pager.
     */
    private VerticalViewPager mPager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_match);

        // When the launching intent sets auto_match, a match request starts right away instead of
        // waiting for a tap on the background.
        boolean autoMatch = getIntent().getBooleanExtra("auto_match", false);

        mMatchBackgroundFragment = new MatchBackgroundFragment();
        mMatchTopBarFragment = new MatchTopBarFragment();
        mNotificationFeedFragment = new NotificationFeedFragment();
        // This transaction runs on every onCreate, whether or not savedInstanceState is null; both
        // top-layer fragments share R.id.container.
        getFragmentManager().beginTransaction()
                .add(R.id.back, mMatchBackgroundFragment)
                .add(R.id.container, mMatchTopBarFragment)
                .add(R.id.container, mNotificationFeedFragment)
                .commit();

        if (autoMatch)
        {
            handleMatchApi();
        }

        // The registration lasts until onDestroy, so bus events such as the tutorial request still
        // reach this activity while it is paused.
        EventBus.getInstance().register(this);
	}

    @Override
    protected void onResume()
    {
        super.onResume();
        startPlayback();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        stopPlayback();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == RESULT_OK)
        {
            // Any camera result, or an activity-feed result whose posted extra is true, closes the
            // menu, hides the pager and requests a new match 600 ms later; handleMatched shows the
            // pager again on success, and a failure leaves it hidden behind an alert.
            if (requestCode == CAMERA_INTENT || requestCode == CAMERA_INTENT_SCROLL
                    || (requestCode == ACTIVITY_FEED_INTENT && data.getBooleanExtra("posted", false)))
            {
                removeMenuView();
                hidePager();

                int delay = 600;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        handleMatchApi();
                    }
                }, delay);
            }
        }
        else if (resultCode == RESULT_CANCELED)
        {
            // A cancelled repost camera was opened from a PostsFragment callback, so
            // mPostsFragment is set here and is told to show its post again.
            if (requestCode == CAMERA_INTENT_SCROLL)
            {
                mPostsFragment.showPost();
            }
        }
    }

    /**
     * The body neither calls super nor writes to the bundle, so no view or fragment state is saved
     * for recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
    }

    /**
     * Delivered through the bus registration made in onCreate; addStarterTutorialFragment ignores
     * repeats while a tutorial is already shown.
     */
    @Subscribe
    public void onStarterTutorialShow(StarterTutorialShowEvent e)
    {
        addStarterTutorialFragment();
    }

	@Override
	public void onPostsFragmentUserImageClick(User user)
	{
        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra("user", user.toString());
        startActivity(intent);
	}

	@Override
	public void onPostsFragmentCompliment()
	{
        // Playback pauses while the compliment view is open and resumes in
        // onComplimentFragmentHide.
        stopPlayback();
        mComplimentFragment.showView();
	}

	@Override
	public void onPostsFragmentRepost(Post post, String animation)
	{
        Intent intent = new Intent(this, PostCameraActivity.class);
        intent.putExtra("post", post.toString());
        intent.putExtra("animation", animation);
        // Started for a result under CAMERA_INTENT_SCROLL, so success leads to a new match and
        // cancel restores the current post; the zero transitions switch screens without animation.
        startActivityForResult(intent, CAMERA_INTENT_SCROLL);
        overridePendingTransition(0, 0);
	}

    @Override
    public void onComplimentFragmentHide()
    {
        if (mPostsFragment != null)
        {
            startPlayback();
        }
    }

    @Override
    public void onMatchBackgroundMatchClick()
    {
        handleMatchApi();
    }

    @Override
    public void onMatchTopBarFragmentMenuClick()
    {
        addMenuView();
    }

    @Override
    public void onMatchTopBarFragmentCameraClick()
    {
        Intent intent = new Intent(this, PostCameraActivity.class);
        intent.putExtra("animation", "none");
        startActivityForResult(intent, CAMERA_INTENT);
    }

    @Override
    public void onMatchTopBarFragmentMessagesClick()
    {
        Intent intent = new Intent(this, MessageFeedActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

	@Override
	public void onMenuFragmentCloseClick()
	{
        removeMenuView();
	}

	@Override
	public void onMenuFragmentProfileClick()
	{
        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra("user", AuthService.user.toString());
        startActivity(intent);
	}

	@Override
	public void onMenuFragmentFriendsClick()
	{
        Intent intent = new Intent(this, FriendFeedActivity.class);
        startActivity(intent);
	}

	@Override
	public void onMenuFragmentFindFriendsClick()
	{
        Intent intent = new Intent(this, InviteActivity.class);
        startActivity(intent);
	}

	@Override
	public void onMenuFragmentActivitiesClick()
	{
        Intent intent = new Intent(this, ActivityFeedActivity.class);
        // Started for a result so that a posted extra returned by the feed can lead to a new match
        // in onActivityResult.
        startActivityForResult(intent, ACTIVITY_FEED_INTENT);
    }

	@Override
	public void onMenuFragmentGemsClick()
	{
        Intent intent = new Intent(this, GemsActivity.class);
        startActivity(intent);
	}

    @Override
    public void onMatchFailureAlertCancel()
    {
        // Cancel on the failure alert and OK on the banned alert both end the background's
        // matching mode without sending another request.
        mMatchBackgroundFragment.stopMatchingMode();
    }

    @Override
    public void onMatchFailureAlertRetry()
    {
        handleMatchApi();
    }

    @Override
    public void onBannedAlertOk()
    {
        mMatchBackgroundFragment.stopMatchingMode();
    }

    @Override
    public void onStarterTutorialFragmentClose()
    {
        removeStarterTutorialFragment();
    }

    private void handleMatchApi()
    {
        // Inside the anonymous handler, this refers to the handler, so the activity is captured
        // here for the alerts; the activity implements both alert listener interfaces.
        final MatchActivity activity = this;
        Client.user_match(this, new ClientHandler(this)
        {
            @Override
            public void onSuccess(AnJSONObject r)
            {
                // The response carries the post under data.post. It is stored in mPost before
                // handleMatched reads it, and MatchApiFinishEvent is posted only after the new
                // views are in place.
                AnJSONObject data = r.getJSONObject("data");
                mPost = data.getPost("post");
                handleMatched();
                EventBus.getInstance().post(new MatchApiFinishEvent());
            }

            @Override
            public HandlerType onFailure(int errorCode)
            {
                // The pager is hidden on every failure, so no post shows behind the alert.
                hidePager();

                switch (errorCode)
                {
                    // user was banned
                    case 2008:
                        new MatchBannedAlert(activity);
                        break;
                    default:
                        new MatchFailureAlert(activity);
                        break;
                }

                return HandlerType.SUPPRESS_ERROR;
            }
        });
    }

    private void handleMatched()
    {
        showPager();

        Bundle args = new Bundle();
        args.putString("post", mPost.toString());
        // auto_play is false; playback instead starts in animatePostView's end callback once the
        // drop-in lands.
        args.putBoolean("auto_play", false);
        args.putBoolean("can_compliment", true);
        args.putBoolean("can_reply", true);

        mPostsFragment = new PostsFragment();
        mPostsFragment.setArguments(args);

        // The first match creates the adapter and pager. Later matches jump back to page 1 without
        // smooth scrolling, undoing the scroll to page 0 that may have triggered this match, and
        // swap the new fragment into the existing adapter.
        if (mAdapter == null)
        {
            addPostsView();
        }
        else
        {
            mPager.setCurrentItem(1, false);
            updatePostView();
        }

        animatePostView();

        // The old compliment fragment holds the previous post, so each match gets a new one.
        removeComplimentFragment();
        addComplimentFragment();
    }

    private void animatePostView()
    {
        mPager.clearAnimation();

        int duration = 600;
        // Starts the pager one full height above its resting place and slides it down; for a pager
        // 1200 px tall, the y offset runs from -1200 to 0 over 600 ms. Clearing first stops any
        // earlier drop, and fill-after keeps the final position.
        TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, mPager.getHeight() * -1, 0.0f);
        animation.setDuration(duration);
        animation.setFillAfter(true);
        animation.setInterpolator(new CustomOvershootInterpolator(duration));
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation a)
            {

            }

            @Override
            public void onAnimationRepeat(Animation a)
            {

            }

            @Override
            public void onAnimationEnd(Animation a)
            {
                startPlayback();
                EventBus.getInstance().post(new MatchAnimationFinishEvent());
            }
        });

        mPager.startAnimation(animation);
    }

    private void addMenuView()
    {
        // The null check stops repeated menu clicks from stacking menus; removeMenuView clears the
        // field so the next click adds one again.
        if (mMenuFragment == null)
        {
            mMenuFragment = new MenuFragment();
            getFragmentManager().beginTransaction()
                    .add(R.id.container, mMenuFragment)
                    .commit();
        }
    }

    private void addPostsView()
    {
        mAdapter = new MatchPagerAdapter(getFragmentManager());
        // The adapter holds the fragment in a field; later matches replace it through
        // updateFragment instead of building a new adapter.
        mAdapter.mFragment = mPostsFragment;

        mPager = (VerticalViewPager)findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        // Page 1 holds the post, which leaves page 0 above it as the pull target for the next
        // match.
        mPager.setCurrentItem(1, false);

        final MatchActivity activity = this;
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                // Position 0 with zero offset means the pager has settled fully on page 0. At that
                // point the current post stops, its compliment view is removed, and a new match is
                // requested. mPostsFragment is read at call time, so it is the latest match's
                // fragment.
                if (position == 0 && positionOffset == 0.0f)
                {
                    mPostsFragment.stopPlayback();
                    activity.removeComplimentFragment();
                    activity.handleMatchApi();
                }
            }

            @Override
            public void onPageSelected(int position)
            {
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });
    }

    private void addComplimentFragment()
    {
        if (mComplimentFragment == null)
        {
            Bundle args = new Bundle();
            // Reads mPost, so this runs only after a match has set it; handleMatched removes the
            // old fragment first so that this null check lets a new one in.
            args.putString("post", mPost.toString());

            mComplimentFragment = new ComplimentFragment();
            mComplimentFragment.setArguments(args);
            getFragmentManager().beginTransaction()
                    .add(R.id.container, mComplimentFragment)
                    .commit();
        }
    }

    private void addStarterTutorialFragment()
    {
        if (mTutorialFragment == null)
        {
            mTutorialFragment = new StarterTutorialFragment();
            getFragmentManager().beginTransaction()
                    .add(R.id.container, mTutorialFragment)
                    .commit();
        }
    }

    private void updatePostView()
    {
        mAdapter.updateFragment(mPostsFragment);
    }

	private void removeMenuView()
	{
		if (mMenuFragment != null)
		{
			getFragmentManager().beginTransaction()
                    .remove(mMenuFragment)
                    .commit();
			mMenuFragment = null;
		}
	}

    private void removeComplimentFragment()
    {
        if (mComplimentFragment != null)
        {
            getFragmentManager().beginTransaction()
                    .remove(mComplimentFragment)
                    .commit();
            mComplimentFragment = null;
        }
    }

    private void removeStarterTutorialFragment()
    {
        if (mTutorialFragment != null)
        {
            getFragmentManager().beginTransaction()
                    .remove(mTutorialFragment)
                    .commit();
            mTutorialFragment = null;
        }
    }

    private void showPager()
    {
        LinearLayout front = (LinearLayout)findViewById(R.id.front);
        front.setVisibility(View.VISIBLE);
    }

    private void hidePager()
    {
        LinearLayout front = (LinearLayout)findViewById(R.id.front);
        // GONE takes the front layout out of the layout pass, not only out of sight; showPager
        // restores it on the next successful match.
        front.setVisibility(View.GONE);
    }

    private void startPlayback()
    {
        // mPostsFragment stays null until the first match, so lifecycle and compliment callbacks
        // before then do nothing.
        if (mPostsFragment != null)
        {
            mPostsFragment.startPlayback();
        }
    }

    private void stopPlayback()
    {
        if (mPostsFragment != null)
        {
            mPostsFragment.stopPlayback();
        }
    }
}
