/*
 * Shows one conversation with the user passed as the user extra, and sets that user's username as
 * the title. On a fresh start it adds five fragments that all receive the same intent extras.
 * Callbacks from the thread fragment are forwarded to the form fragment, which is found by its
 * tag. Other callbacks open profile, post, image, live or camera screens, each carrying models as
 * strings in intent extras.
 */
package com.dalsaria.melt;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dalsaria.melt.fragments.MessageFormFragment;
import com.dalsaria.melt.fragments.MessageFriendRequestFragment;
import com.dalsaria.melt.fragments.MessageLiveMissedFragment;
import com.dalsaria.melt.fragments.MessageProgressFragment;
import com.dalsaria.melt.fragments.MessageThreadFragment;
import com.dalsaria.melt.models.Message;
import com.dalsaria.melt.models.Post;
import com.dalsaria.melt.models.User;

import java.util.ArrayList;

public class MessageThreadActivity extends AnActivity implements MessageThreadFragment.listener, MessageFormFragment.listener, MessageFriendRequestFragment.listener, MessageLiveMissedFragment.listener
{
    private User mUser;

    static final int REQUEST_IMAGE_CAPTURE = 1;
    static final String TAG_FORM_FRAGMENT = "form";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_thread);

        // The extras bundle is parsed here for mUser and handed unchanged to every fragment below,
        // so each one reads the same user string.
        Bundle args = getIntent().getExtras();
        mUser = new User(args.getString("user"));
        setTitle(mUser.username());

		if (savedInstanceState == null)
		{
            Fragment messageProgressFragment = new MessageProgressFragment();
            Fragment messageThreadFragment = new MessageThreadFragment();
            Fragment messageFormFragment = new MessageFormFragment();
            Fragment messageFriendRequestFragment = new MessageFriendRequestFragment();
            Fragment messageLiveMissedFragment = new MessageLiveMissedFragment();

            messageProgressFragment.setArguments(args);
            messageThreadFragment.setArguments(args);
            messageFormFragment.setArguments(args);
            messageFriendRequestFragment.setArguments(args);
            messageLiveMissedFragment.setArguments(args);

            // The progress, friend-request and live-missed fragments go into R.id.container, and
            // the thread and form fragments go into R.id.thread_container. Only the form fragment
            // gets a tag, because the callbacks below look it up by that tag.
            getFragmentManager().beginTransaction()
                    .add(R.id.container, messageProgressFragment)
                    .add(R.id.thread_container, messageThreadFragment)
                    .add(R.id.thread_container, messageFormFragment, TAG_FORM_FRAGMENT)
                    .add(R.id.container, messageFriendRequestFragment)
                    .add(R.id.container, messageLiveMissedFragment)
                    .commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.message_thread, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// The menu's user action opens the profile of the thread's user; other items fall through
		// to the superclass.
		if (id == R.id.action_user)
		{
            startUserProfileActivity(mUser);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    public void onMessageThreadFragmentUserProfileClick(User user)
    {
        startUserProfileActivity(user);
    }

    @Override
    public void onMessageThreadFragmentUsernameClick(String username) {

    }

    @Override
    public void onMessageThreadFragmentPostImageClick(Post post)
    {
        startPostActivity(post);
    }

    @Override
    public void onMessageThreadFragmentMessageImageClick(ArrayList<Message> messages, int position)
    {
        startImagesActivity(messages, position);
    }

    @Override
    public void onMessageThreadFragmentSetCommentable()
    {
        // The form fragment is fetched by tag on each call instead of being held in a field, so a
        // fragment restored after recreation is still found.
        MessageFormFragment messageFormFragment =
                (MessageFormFragment)getFragmentManager().findFragmentByTag(TAG_FORM_FRAGMENT);
        messageFormFragment.setCommentable();
    }

    @Override
    public void onMessageThreadFragmentSetIsLiveSupported()
    {
        MessageFormFragment messageFormFragment =
                (MessageFormFragment)getFragmentManager().findFragmentByTag(TAG_FORM_FRAGMENT);
        messageFormFragment.setIsLiveSupported();
    }

    @Override
    public void onMessageFriendRequestUserImageClick()
    {
        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra("user", mUser.toString());
        startActivity(intent);
    }

    @Override
    public void onMessageLiveMissedFragmentRetry()
    {
        startLiveActivity(mUser);
    }

    @Override
    public void onMessageFormFragmentLiveClick(int liveUserId)
    {
        startLiveActivity(mUser);
    }

    @Override
    public void onMessageFormFragmentCameraCapture(int id)
    {
        // Capture and pick both launch the same camera screen without expecting a result; only the
        // mode extra differs, and the camera screen sends the photo itself.
        Intent intent = new Intent(this, MessageCameraActivity.class);
        intent.putExtra("user", mUser.toString());
        intent.putExtra("mode", AnCameraActivity.Mode.CAPTURE_ONLY);
        startActivity(intent);
    }

    @Override
    public void onMessageFormFragmentCameraPick(int id)
    {
        Intent intent = new Intent(this, MessageCameraActivity.class);
        intent.putExtra("user", mUser.toString());
        intent.putExtra("mode", AnCameraActivity.Mode.PICK_ONLY);
        startActivity(intent);
    }

    /**
     * LiveActivity receives the thread's user from mUser.
     */
    private void startLiveActivity(User user)
    {
        Intent intent = new Intent(this, LiveActivity.class);
        intent.putExtra("user", mUser.toString());
        startActivity(intent);
    }

    private void startUserProfileActivity(User user)
    {
        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra("user", user.toString());
        startActivity(intent);
    }

    private void startPostActivity(Post post)
    {
        Intent intent = new Intent(this, PostActivity.class);
        intent.putExtra("post", post.toString());
        startActivity(intent);
    }

    /**
     * Each message is turned into its string form, in order, and packed into a String array. For
     * example, three messages with position 1 give an array of three strings, and position 1 is
     * passed alongside it unchanged.
     */
    private void startImagesActivity(ArrayList<Message> m, int position)
    {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < m.size(); i++)
        {
            Message message = m.get(i);
            list.add(message.toString());
        }
        String[] messagesInString = list.toArray(new String[list.size()]);

        Intent intent = new Intent(this, ImagesActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("messagesInString", messagesInString);
        startActivity(intent);
    }
}
