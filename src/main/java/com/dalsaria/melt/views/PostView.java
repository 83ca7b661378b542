/*
 * Renders one post of a thread: the user's image, a caption with linked mentions, a loop logo, a
 * reply button and media that is loaded on demand. The owner sets the public activity and
 * listener, calls setData, and then calls loadMedia and the playback methods. Touches on the media
 * go through a gesture detector: a single tap toggles the bottom controls, a double tap
 * compliments the post, and a long press opens the actions or report alert. While attached, the
 * view listens on the event bus for compliments of its post. Reports and thread-notification
 * changes are sent through Client.
 */
package com.dalsaria.melt.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsaria.melt.Constants;
import com.dalsaria.melt.R;
import com.dalsaria.melt.alerts.PostActionsAlert;
import com.dalsaria.melt.alerts.ReportAlert;
import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.events.ComplimentEvent;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.libs.LoadingLib;
import com.dalsaria.melt.models.Image;
import com.dalsaria.melt.models.Post;
import com.dalsaria.melt.models.User;
import com.dalsaria.melt.objects.AnJSONObject;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PostView extends RelativeLayout implements View.OnClickListener, AnMediaView.listener, ReportAlert.listener, PostActionsAlert.listener {

	public interface listener {
		void onPostViewCompliment();
		void onPostViewReplyClick();
		void onPostViewUserImageClick(User user);
		void onPostViewRepost(Post post);
		void onPostViewMediaLoaded(PostView view);
	}
	
    public Activity activity;
    /**
     * Held as Object and cast to PostView.listener at every callback, so a value that does not
     * implement it fails with ClassCastException on the first callback.
     */
    public Object listener;
    /**
     * Gates the double-tap compliment.
     */
    public boolean canCompliment = true;
    /**
     * Picks the long-press alert: true opens the full post actions, and false opens only the
     * report alert.
     */
    public boolean canReply = true;
    
	private Post mThread;
	private Post mPost;
	private AnMediaView mMediaView;
	private ImageView mImageUser;
	private ProgressDialog mLoading;
	private ImageButton mReplyButton;
	/**
	 * Set once a ComplimentEvent for this post arrives, after which a double tap shows the sent
	 * toast instead of complimenting again.
	 */
	private boolean mHasMessaged = false;
	private boolean mHasMediaLoaded = false;
	
	public PostView(Context context, AttributeSet attrs) {
		super(context, attrs);		
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	    
		inflater.inflate(R.layout.view_post, this);
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// Registration is paired with unregistering on detach, so the bus reaches the view only
		// while it is in a window.
		EventBus.getInstance().register(this);
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		EventBus.getInstance().unregister(this);
	}
	
	@Subscribe public void onCompliment(ComplimentEvent event) {
		// Matches by post id, so compliments of other posts are ignored.
		if (event.post.id() == mPost.id()) {
			mHasMessaged = true;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_image:
		case R.id.user_image_button:
			((listener) listener).onPostViewUserImageClick(mPost.user()); break;
		case R.id.reply_button:
			((listener) listener).onPostViewReplyClick(); break;
		}
	}

	@Override
	public void onPostActionsAlertRepost() {
		((listener) listener).onPostViewRepost(mPost);
	}
	
	@Override
	public void onPostActionsAlertChangeThreadNotification() {
		// Flips the thread's flag locally before the request: true becomes false and false becomes
		// true.
		boolean enabled = mThread.threadNotification() ? false : true;
		mThread.setThreadNotification(enabled);
		handleChangeNotificationApi(enabled);
	}	
	
	@Override
	public void onPostActionsAlertReport() {
		handleReportApi();
	}	

	@Override
	public void onReportAlertReport() {
		handleReportApi();
	}
	
	@Override
	public void onAnMediaViewImageLoaded() {
		mHasMediaLoaded = true;
		
		((listener) listener).onPostViewMediaLoaded(this);
	}

	@Override
	public void onAnMediaViewVideoLoaded() {
		mHasMediaLoaded = true;
		
		((listener) listener).onPostViewMediaLoaded(this);
	}

	@Override
	public void onAnMediaViewVideoPlayCompleted() {
		// NO-OP
	}	
	
	public boolean isMediaLoaded() {
		return mHasMediaLoaded;
	}	
	
	/**
	 * Requires activity to be set already, because the user image load calls Picasso with it.
	 */
	public void setData(Post thread, Post post) {
		mThread = thread;
		mPost = post;
		
		initLoopLogo();
		initReplyButton();
		initUserImage();
		initUserImageButton();
		initCaptionText();
	}
	
	public void loadMedia() {
		// Runs the media setup at most once until cancelImagesLoad clears mMediaView.
		if (mMediaView == null) {
			initMedia();
		}
	}
	
	public void startPlayback() {
		if (mMediaView != null) mMediaView.startPlayback();
	}
	
	public void stopPlayback() {
		if (mMediaView != null) mMediaView.stopPlayback();
	}
	
	public void cancelImagesLoad() {
		Picasso.with(activity).cancelRequest(mImageUser);
		mImageUser = null;
		
		if (mMediaView != null) {
			mMediaView.cancel();
			mMediaView = null;
		}
	}
	
	private void handleReportApi() {
		Client.user_reportPost(mPost.id(), activity, new ClientHandler() {
			@Override
			public void onSuccess(AnJSONObject data) {
				showReportedToast();
			}
		});
	}
	
	private void handleChangeNotificationApi(final boolean enabled) {
		// The loading sign is hidden in both the success and the failure callbacks.
		mLoading = LoadingLib.showSign(activity);
		
		Client.user_setThreadNotification(mThread.threadId(), enabled, activity, new ClientHandler() {
			@Override
			public void onSuccess(AnJSONObject data) {
				LoadingLib.hideSign(mLoading);
			}
			@Override
			public HandlerType onFailure(int errorCode) {
				LoadingLib.hideSign(mLoading);
				return HandlerType.SHOW_ERROR;
			}
		});
	}	
	
	private void initMedia() {
		mMediaView = (AnMediaView)findViewById(R.id.post_media);
		mMediaView.listener = this;
		// Playback waits for the owner to call startPlayback.
		mMediaView.autoPlay = false;
		mMediaView.setImage(activity, mPost.image());
		
		final GestureDetector detector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
			
			@Override
			public boolean onDown(MotionEvent event) {
				// Returning true for the down event keeps the rest of the gesture arriving, so
				// taps, double taps and long presses can be detected.
				return true;
			}
			
			@Override
			public boolean onSingleTapConfirmed(MotionEvent event) {
				// Fires only once a double tap has been ruled out, so a double tap never toggles
				// the controls.
				toggleBottomControls();
				return true;
			}
			
			@Override
			public boolean onDoubleTap(MotionEvent event) {
				if (canCompliment) {
					if (mHasMessaged == true) {
						showSentToast();
					}
					else {
						((listener) listener).onPostViewCompliment();
					}
				}
				
				return true;
			}

			@Override
			public void onLongPress(MotionEvent event) {
				if (canReply) {
					showPostActionsAlert();
				}
				else {
					showReportAlert();
				}
			}
		});
		
		mMediaView.setOnTouchListener(new OnTouchListener() {			
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return detector.onTouchEvent(motionEvent);
			}
		});
	}
	
	private void initLoopLogo() {
		Image image = mPost.image();
		// The logo is hidden only when the image has neither frames nor video.
		int visibility = (!image.hasFrames() && !image.hasVideo()) ? View.GONE : View.VISIBLE;
		ImageView loopImage = (ImageView)findViewById(R.id.loop_logo_image);
		loopImage.setVisibility(visibility);
	}
	
	private void initReplyButton() {
		// The reply button is shown only for reposts.
		int visibility = mPost.isRepost() ? View.VISIBLE : View.GONE;
		mReplyButton = (ImageButton)findViewById(R.id.reply_button);
		mReplyButton.setVisibility(visibility);
		mReplyButton.setOnClickListener(PostView.this);
	}
	
	private void initUserImage() {
		mImageUser = (ImageView)findViewById(R.id.user_image);
		// The image is resized to the width and height declared in the view's layout params.
		Picasso.with(activity).load(mPost.user().image().link())
		.resize(mImageUser.getLayoutParams().width, mImageUser.getLayoutParams().height)
		.into(mImageUser);
		
		mImageUser.setOnClickListener(PostView.this);
	}

	private void initUserImageButton() {
		Button userImageButton = (Button)findViewById(R.id.user_image_button);
		userImageButton.setOnClickListener(PostView.this);
	}
	
	private void initCaptionText() {
		AnTextView captionText = (AnTextView)findViewById(R.id.post_caption);
		// Newlines are removed without adding spaces, so "a\nb" shows as "ab".
		captionText.setText(mPost.caption().replaceAll("\n", ""));
		addLinks(captionText);
	}
	
	private void showPostActionsAlert() {
		// Falls back to "this" as the alert text when the post has no title.
		String text = mPost.hasTitle() ? mPost.title() : "this";
		new PostActionsAlert(this, activity, text, mThread.threadNotification());
	}
	
	private void showReportAlert() {
		new ReportAlert(this, activity);
	}
	
	private void showReportedToast() {
		Toast.makeText(activity, R.string.toast_reported, Toast.LENGTH_SHORT).show();
	}

	private void showSentToast() {
		Toast.makeText(activity, R.string.toast_sent, Toast.LENGTH_SHORT).show();
	}	
	
	private void toggleBottomControls() {
		View view = findViewById(R.id.container_bottom_controls);
		
		// Any state other than GONE, including INVISIBLE, switches to GONE.
		if (view.getVisibility() == View.GONE) {
			view.setVisibility(View.VISIBLE);
		}
		else {
			view.setVisibility(View.GONE);
		}
	}

	private void addLinks(TextView textView) {
		Linkify.TransformFilter mentionFilter = new Linkify.TransformFilter() {
			public final String transformUrl(final Matcher match, String url) {
				// The link URL becomes the scheme followed by capture group 1 of the match, so
				// MENTION_REGEX must define at least one group.
				return match.group(1);
			}
		};
		
		Pattern mentionPattern = Pattern.compile(Constants.MENTION_REGEX);
		
		// With a null match filter, every regex match becomes a link.
		Linkify.addLinks(textView, mentionPattern, activity.getString(R.string.profile_link_scheme), null, mentionFilter);
		textView.setLinkTextColor(getResources().getColor(R.color.light_link_color));
	}	
}
