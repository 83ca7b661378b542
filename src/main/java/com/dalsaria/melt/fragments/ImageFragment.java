/*
 * Shows one image full screen for a message, post, item or user, whose JSON arrives in the
 * fragment arguments. onActivityCreated picks a Mode from which argument is present, parses that
 * model, then fills the captions and the media view, whose playback follows resume and pause. A
 * tap closes the fragment through the host activity, and a long press opens a one-item report
 * dialog whose choice sends the shown model's id to the server.
 */
package com.dalsaria.melt.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsaria.melt.R;
import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.models.Image;
import com.dalsaria.melt.models.Item;
import com.dalsaria.melt.models.Message;
import com.dalsaria.melt.models.Post;
import com.dalsaria.melt.models.User;
import com.dalsaria.melt.objects.AnJSONObject;
import com.dalsaria.melt.views.AnMediaView;

public class ImageFragment extends AnFragment implements View.OnClickListener, View.OnLongClickListener, DialogInterface.OnClickListener {
	private AnMediaView mMediaView;

	private User mUser;
	private Post mPost;
	private Item mItem;
    private Message mMessage;

	/**
	 * Set once in onActivityCreated; it decides which of the four model fields is populated and
	 * read afterwards.
	 */
	private Mode mMode;

	private enum Mode {
		MESSAGE, POST, ITEM, USER
	}

	public interface listener {
		void onImageFragmentClose();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_image, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Arguments are checked in a fixed priority: message, then post, then item, with anything
		// else falling back to user. A bundle holding both "post" and "item" is therefore shown as
		// a POST.
		if (getArguments().getString("message") != null) {
			mMode = Mode.MESSAGE;
            mMessage = new Message(getArguments().getString("message"));
		}
		else if (getArguments().getString("post") != null) {
			mMode = Mode.POST;
            mPost = new Post(getArguments().getString("post"));
		}
		else if (getArguments().getString("item") != null) {
			mMode = Mode.ITEM;
            mItem = new Item(getArguments().getString("item"));
		}
		else {
			mMode = Mode.USER;
            mUser = new User(getArguments().getString("user"));
		}

		// The media view must be found before setImageView, which loads the image into it and
		// attaches the click listeners.
		mMediaView = (AnMediaView) getView().findViewById(R.id.media);

		setCaptionView();
		setImageView();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The media view is cancelled and released together with the view hierarchy that holds it.
		mMediaView.cancel();
		mMediaView = null;
	}

	@Override
	public void onResume() {
		super.onResume();

		mMediaView.startPlayback();
	}

	@Override
	public void onPause() {
		super.onPause();

		mMediaView.stopPlayback();
	}

	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.media:
				handleImageClick();
				break;
		}
	}

	public boolean onLongClick(View view) {
		// Only the media view's long press is consumed; other views return false so normal
		// handling continues.
		boolean didConsume = true;

		switch(view.getId()) {
			case R.id.media:
				handleImageLongClick();
				break;

			default:
				didConsume = false;
		}

		return didConsume;
	}

	/**
	 * The dialog has a single option, so the index is not checked and any selection files a
	 * report.
	 */
	public void onClick(DialogInterface dialog, int index) {
		handleReportApi();
	}

	/**
	 * The host activity must implement ImageFragment.listener, or this cast fails.
	 */
	private void handleImageClick() {
		((listener)getActivity()).onImageFragmentClose();
	}

	private void handleImageLongClick() {
		showReportAlert();
	}

	/**
	 * Reads the id from whichever model the current mode populated and passes it to
	 * Client.user_reportPost; only a successful reply shows the confirmation toast.
	 */
	private void handleReportApi() {
		int imageId = 0;
		switch(mMode) {
			case MESSAGE:
				imageId = mMessage.id();
				break;

			case POST:
				imageId = mPost.id();
				break;

			case ITEM:
				imageId = mItem.id();
				break;

			case USER:
				imageId = mUser.id();
				break;
            default:
                // ignore all other cases
                break;
		}

		Client.user_reportPost(imageId, getActivity(), new ClientHandler() {
			public void onSuccess(AnJSONObject data) {
				showReportedToast();
			}
		});
	}

	public void setCaptionView() {
		TextView caption = (TextView)getView().findViewById(R.id.text_caption);
		TextView postCaption = (TextView)getView().findViewById(R.id.text_post_caption);
		// POST shows only the post caption view, ITEM shows only the plain caption view, and
		// messages and users hide both.
		if (mMode == Mode.POST) {
			caption.setVisibility(View.GONE);
			postCaption.setText(mPost.caption());
		}
		else if (mMode == Mode.ITEM) {
			caption.setText(mItem.caption());
			postCaption.setVisibility(View.GONE);
		}
		else {
			caption.setVisibility(View.GONE);
			postCaption.setVisibility(View.GONE);
		}
	}

	public void setImageView() {
		Image image;
        if (mMode == Mode.MESSAGE) {
            image = mMessage.image();
        }
		else if (mMode == Mode.POST) {
			image = mPost.image();
		}
		else if (mMode == Mode.ITEM) {
			image = mItem.image();
		}
		else {
			image = mUser.image();
		}

        mMediaView.setImage(getActivity(), image);
		mMediaView.setOnClickListener(this);
		mMediaView.setOnLongClickListener(this);

		// The loop logo appears only when the image has frames.
		int loopVisibility = (image.hasFrames() ? View.VISIBLE : View.GONE);
		ImageView loopImage = (ImageView)getView().findViewById(R.id.loop_logo_image);
		loopImage.setVisibility(loopVisibility);
	}

	private void showReportedToast() {
		Toast.makeText(getActivity(), R.string.toast_reported, Toast.LENGTH_SHORT).show();
	}

	private void showReportAlert() {
		CharSequence[] options = {getString(R.string.button_report)};
		// This fragment is the item listener, so a tap lands in onClick(DialogInterface, int);
		// touching outside or pressing back dismisses without reporting.
		AlertDialog dialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
							 .setItems(options, this)
							 .setCancelable(true)
							 .show();
		dialog.setCanceledOnTouchOutside(true);
	}
}
