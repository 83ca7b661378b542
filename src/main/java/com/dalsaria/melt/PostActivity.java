/*
 * Shows a single post, passed as a string extra, in a PostsFragment set to play automatically with
 * compliments and replies turned off. Playback follows the activity's resume and pause. On
 * recreation the existing fragment is looked up by tag instead of built again. The back button
 * finishes the activity, and a tap on a user image opens that profile.
 */
package com.dalsaria.melt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.dalsaria.melt.fragments.PostsFragment;
import com.dalsaria.melt.models.Post;
import com.dalsaria.melt.models.User;

public class PostActivity extends AnActivity implements View.OnClickListener, PostsFragment.listener
{
    private Post mPost;
    private PostsFragment mPostsFragment;

    static final String TAG_POSTS_FRAGMENT = "posts";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_post_activity);

        Bundle args = getIntent().getExtras();
        mPost = new Post(args.getString("post"));

        initBackButton();

        if (savedInstanceState == null)
        {
            Bundle bundle = new Bundle();
            bundle.putString("post", mPost.toString());
            // Unlike the match screen, auto_play is true here and both compliment and reply are
            // off.
            bundle.putBoolean("auto_play", true);
            bundle.putBoolean("can_compliment", false);
            bundle.putBoolean("can_reply", false);

            mPostsFragment = new PostsFragment();
            mPostsFragment.setArguments(bundle);
        }

        if (savedInstanceState == null)
        {
            getFragmentManager().beginTransaction()
                    .add(R.id.posts_container, mPostsFragment, TAG_POSTS_FRAGMENT)
                    .commit();
        }
        else
        {
            // After recreation the framework has already re-added the tagged fragment, so the
            // field is pointed at that restored instance.
            mPostsFragment = (PostsFragment)getFragmentManager().findFragmentByTag(TAG_POSTS_FRAGMENT);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The null check covers a recreated activity in which the tag lookup found no fragment.
        if (mPostsFragment != null)
        {
            mPostsFragment.startPlayback();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (mPostsFragment != null)
        {
            mPostsFragment.stopPlayback();
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.back_button:
                finish();
                break;
        }
    }

    @Override
    public void onPostsFragmentUserImageClick(User user)
    {
        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra("user", user.toString());
        startActivity(intent);
    }

    /**
     * No action; the fragment was created with can_compliment and can_reply set to false.
     */
    @Override
    public void onPostsFragmentCompliment()
    {
    }

    @Override
    public void onPostsFragmentRepost(Post post, String animation)
    {
    }

    private void initBackButton()
    {
        ImageButton backButton = (ImageButton)findViewById(R.id.back_button);
        backButton.setOnClickListener(this);
    }
}
