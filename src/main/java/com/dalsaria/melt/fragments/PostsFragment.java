/*
 * Shows a post and, for reposts, its chain of ancestor posts, one per page, in a ViewPager that is
 * rotated 180 degrees. Each post gets a PostView inside an inflated container, kept in three
 * parallel lists indexed alike. When replying is allowed, a leading page comes before the posts,
 * so mIndex is the pager position minus one. Ancestors load a page at a time by cursor as the user
 * nears the end. Results that arrive mid-scroll are held in mRunnable until the pager goes idle.
 * Media is loaded for the current post, then the next post is preloaded once the current one
 * finishes.
 */
package com.dalsaria.melt.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalsaria.melt.R;
import com.dalsaria.melt.adapters.PostsPagerAdapter;
import com.dalsaria.melt.alerts.PostAncestorLoadAlert;
import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.models.Post;
import com.dalsaria.melt.models.User;
import com.dalsaria.melt.objects.AnJSONObject;
import com.dalsaria.melt.views.PostTagView;
import com.dalsaria.melt.views.PostTitleView;
import com.dalsaria.melt.views.PostView;

import java.util.ArrayList;

public class PostsFragment extends AnFragment implements
  PostView.listener, PostAncestorLoadAlert.listener {

  public interface listener {
    public abstract void onPostsFragmentUserImageClick(User user);
    public abstract void onPostsFragmentCompliment();
    public abstract void onPostsFragmentRepost(Post post, String source);
  }

  /**
   * Root post from the "post" argument. handleAddPost compares each post with it by reference to
   * decide whether compliments are allowed.
   */
  private Post mPost;
  private ViewPager mPager;
  private PostsPagerAdapter mAdapter;

  private boolean mCanReply;
  private boolean mCanCompliment;

  private boolean mCanPlay = true;
  private boolean mIsLoading = false;
  private boolean mIsLoadingFailed = false;
  private boolean mIsScrollIdle = true;
  private boolean mHasMore = true;

  /**
   * Index into mPosts and mPostViews of the current page. It is -1 on the leading page when
   * mCanReply is true.
   */
  private int mIndex = 0;
  private int mWidth = 0;
  /**
   * Paging cursor sent with each ancestor request, starting empty and replaced by every successful
   * response.
   */
  private String mCursor = "";
  /**
   * mPosts, mPostViews and mPostContainerViews always grow together in handleAddPost, so one index
   * addresses all three.
   */
  private ArrayList<Post> mPosts = new ArrayList<Post>();
  private ArrayList<PostView> mPostViews = new ArrayList<PostView>();
  private ArrayList<View> mPostContainerViews = new ArrayList<View>();

  private ArrayList<Post> mNewPosts = new ArrayList<Post>();

  private Handler mHandler = new Handler();
  /**
   * Deferred handleLoaded, set when a response arrives mid-scroll and posted when the scroll goes
   * idle.
   */
  private Runnable mRunnable;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mPost = new Post(getArguments().getString("post"));
    // Each flag defaults to true when the argument is absent.
    mCanPlay = getArguments().getBoolean("auto_play", true);
    mCanReply = getArguments().getBoolean("can_reply", true);
    mCanCompliment = getArguments().getBoolean("can_compliment", true);

    DisplayMetrics metrics = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
    mWidth = metrics.widthPixels;

    return inflater.inflate(R.layout.fragment_posts, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The root post becomes index 0 before the adapter exists, so the pager's first post page has
    // a view.
    handleAddPost(mPost);
    handleLoadPostView(mIndex);

    // Only reposts have ancestors to fetch, so a plain post shows no loading page.
    mHasMore = mPost.isRepost();

    initAdapter();
    initPostTitle();
    initPostTag();
    initLogo();

    handleLoadAncestors();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    cancelImagesLoad();
  }

  public void onPostViewUserImageClick(User user) {
    ((listener) getActivity()).onPostsFragmentUserImageClick(user);
  }

  public void onPostViewReplyClick() {
    final int curr = mPager.getCurrentItem();

    mPager.setCurrentItem(curr + 1, true);
  }

  public void onPostViewCompliment() {
    ((listener) getActivity()).onPostsFragmentCompliment();
  }

  public void onPostViewRepost(Post post) {
    ((listener) getActivity()).onPostsFragmentRepost(post, "none");
  }

  /**
   * Only the current post's finished media starts playback and the next preload. Finished preloads
   * of other posts do nothing here.
   */
  public void onPostViewMediaLoaded(PostView view) {
    if (mIndex == mPostViews.indexOf(view)) {
      if (mCanPlay) {
        view.startPlayback();
      }

      handlePreloadPostView();
    }
  }

  public void onPostAncestorLoadAlertRetry() {
    // Clearing the failure flag is required, because handleLoadAncestors refuses to request while
    // it is set.
    mIsLoadingFailed = false;
    handleLoadAncestors();
  }

  public void startPlayback() {
    mCanPlay = true;

    if (mIndex >= 0 && mIndex < mPostViews.size()) {
      mPostViews.get(mIndex).startPlayback();
    }
  }

  public void stopPlayback() {
    mCanPlay = false;

    if (mIndex >= 0 && mIndex < mPostViews.size()) {
      mPostViews.get(mIndex).stopPlayback();
    }
  }

  public void showPost() {
    // Page 1 is the first post when mCanReply is true; otherwise it is the second post.
    mPager.setCurrentItem(1, false);
  }

  private void initAdapter() {
    mAdapter = new PostsPagerAdapter(getActivity());
    mAdapter.hasCamera = mCanReply;
    mAdapter.hasLoading = mHasMore;
    // The adapter shares this list, so containers added later appear after notifyDataSetChanged.
    mAdapter.views = mPostContainerViews;

    mPager = (ViewPager) getView().findViewById(R.id.posts_pager);
    mPager.setRotation(180);
    mPager.setAdapter(mAdapter);
    // Opens on the first post, skipping the leading page when replying is allowed.
    mPager.setCurrentItem(mCanReply ? 1 : 0, false);
    mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

      @Override
      public void onPageSelected(int position) {
        // Stops the post being left before mIndex moves to the new page.
        if (mIndex >= 0 && mIndex < mPostViews.size()) {
          mPostViews.get(mIndex).stopPlayback();
        }

        // Example: with mCanReply true, position 3 gives mIndex 2 and position 0 gives -1.
        mIndex = position - (mCanReply ? 1 : 0);

        // Near the last loaded post the next page is asked for. handleLoadAncestors ignores this
        // while loading, after a failure, or when none are left.
        if (mIndex >= mPosts.size() - 5) {
          // Example: with 10 posts loaded, reaching mIndex 5 asks for more.
          handleLoadAncestors();
        }
      }

      @Override
      public void onPageScrollStateChanged(int state) {
        // Pending results are applied once the pager settles. On the leading page the first post
        // is reposted; elsewhere the current media loads.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
          mIsScrollIdle = true;

          if (mRunnable != null) {
            mHandler.post(mRunnable);
          }

          if (mIndex == -1) {
            ((listener) getActivity()).onPostsFragmentRepost(mPosts.get(0), "slide");
          }
          else {
            handleLoadPostView(mIndex);
          }
        }
        else {
          mIsScrollIdle = false;
        }
      }
    });
  }

  private void initPostTitle() {
    if (mPost.hasTitle()) {
      PostTitleView view = (PostTitleView) getView().findViewById(R.id.post_title);
      view.setText(mPost.title());
      view.setVisibility(View.VISIBLE);
    }
  }

  private void initPostTag() {
    if (mPost.hasTag()) {
      PostTagView view = (PostTagView) getView().findViewById(R.id.post_tag);
      view.setText(mPost.tag());
      view.setVisibility(View.VISIBLE);
    }
  }

  private void initLogo() {
    if (!mPost.hasTitle()) {
      TextView view = (TextView) getView().findViewById(R.id.melt_logo);
      view.setVisibility(View.VISIBLE);
    }
  }

  private void handleLoadAncestors() {
    if (mPost.isRepost() && mHasMore && !mIsLoading && !mIsLoadingFailed) {
      handleGetAncestorsApi();
    }
  }

  private void handleGetAncestorsApi() {
    // Set before the request, so further page changes cannot start a second request until
    // handleLoaded clears it.
    mIsLoading = true;
    mNewPosts.clear();
    mAdapter.startLoading();

    // Kept so the callbacks can check whether the fragment still has an activity.
    final Fragment fragment = this;

    Client.post_getAncestors(mPost.id(), mCursor, getActivity(), new ClientHandler(getActivity()) {
      @Override
      public void onSuccess(AnJSONObject data) {
        // Skips the result once the fragment has no activity, as onFailure does.
        if (fragment.getActivity() == null) {
          return;
        }
        // Reads posts, has_more and cursor from the response's "data" object.
        AnJSONObject jsonObject = data.getJSONObject("data");

        mNewPosts = jsonObject.getPosts("posts");
        mHasMore = jsonObject.getBoolean("has_more");
        mCursor = jsonObject.getString("cursor");

        handleLoaded();
      }

      @Override
      public HandlerType onFailure(int errorCode) {
        if (fragment != null && fragment.getActivity() != null) {
          // The flag blocks further requests and is passed to the adapter in handleLoaded. The
          // alert's retry comes back through onPostAncestorLoadAlertRetry.
          mIsLoadingFailed = true;
          handleLoaded();
          new PostAncestorLoadAlert(fragment);
        }

        // Tells the client handler that this failure has been handled here.
        return HandlerType.SUPPRESS_ERROR;
      }
    });
  }

  private void handleLoaded() {
    // Pages are not added mid-scroll. mIsLoading stays true until the deferred call runs, so no
    // new request starts meanwhile.
    if (mIsScrollIdle) {
      mRunnable = null;
      mIsLoading = false;

      for (Post post : mNewPosts) {
        handleAddPost(post);
      }

      mAdapter.hasLoading = mHasMore;
      mAdapter.hasLoadingFailed = mIsLoadingFailed;
      mAdapter.notifyDataSetChanged();

      mAdapter.stopLoading();

      // New posts may include the current index, so its media load or playback is attempted again.
      handleLoadPostView(mIndex);
    }
    else {
      mRunnable = new Runnable() {
        @Override
        public void run() {
          handleLoaded();
        }
      };
    }
  }

  private void handleAddPost(Post post) {
    LayoutInflater inflater = LayoutInflater.from(getActivity());
    // Inflated without a parent, so the pager adapter can attach the container itself.
    View container = inflater.inflate(R.layout.view_post_container, null);
    PostView view = (PostView) container.findViewById(R.id.post_view);

    view.listener = this;
    view.activity = getActivity();
    // Compliments are offered only on the root post, and only when the argument allows it.
    view.canCompliment = mCanCompliment && post == mPost;
    view.canReply = mCanReply;
    view.setData(mPost, post);

    mPostViews.add(view);
    mPostContainerViews.add(container);
    mPosts.add(post);
  }

  private void handleLoadPostView(int index) {
    if (index >= 0 && index < mPostViews.size()) {
      PostView view = mPostViews.get(index);

      // Media that is already loaded plays at once if it is current and triggers the next preload.
      // Otherwise loadMedia starts, and onPostViewMediaLoaded continues when it finishes.
      if (view.isMediaLoaded()) {
        if (index == mIndex) {
          if (mCanPlay) {
            view.startPlayback();
          }

          handlePreloadPostView();
        }
      }
      else {
        view.loadMedia();
      }
    }
  }

  private void handlePreloadPostView() {
    // Example: mIndex 2 preloads index 3, if that view exists and its media is not yet loaded.
    final int index = mIndex + 1;

    if (index >= 0 && index < mPostViews.size()) {
      final PostView view = mPostViews.get(index);

      if (!view.isMediaLoaded()) {
        handleLoadPostView(index);
      }
    }
  }

  private void cancelImagesLoad() {
    // Called from onDestroyView so no image loads continue for views that are gone.
    for (PostView view : mPostViews) {
      view.cancelImagesLoad();
    }
  }
}
