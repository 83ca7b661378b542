/*
 * Uploads a photo for a new item and posts it with a caption under the category given in the
 * arguments. setImageView shrinks and encodes the bitmap and starts the upload at once while the
 * user writes a caption; handlePostApi runs after each side finishes and adds the item only when
 * both flags are set. A failed upload is restarted and a failed add keeps the uploaded file for
 * reuse, each with an alert. Keyboard show and hide events from the event bus resize the post
 * controls.
 */
package com.dalsaria.melt.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsaria.melt.R;
import com.dalsaria.melt.alerts.PostFailureAlert;
import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.ItemAddedEvent;
import com.dalsaria.melt.events.KeyboardDidHideEvent;
import com.dalsaria.melt.events.KeyboardDidShowEvent;
import com.dalsaria.melt.libs.ImageLib;
import com.dalsaria.melt.libs.LoadingLib;
import com.dalsaria.melt.models.Item;
import com.dalsaria.melt.objects.AnJSONObject;
import com.dalsaria.melt.views.AnImageView;
import com.squareup.otto.Subscribe;

public class ItemCaptionFragment extends AnFragment implements View.OnClickListener {
	public interface listener {
		void onItemCaptionFragmentBackClick();
		void onItemCaptionFragmentPosted();
	}

	private static final int JPEG_QUALITY = 100;
	private static final int IMAGE_MIN_WIDTH = 320;

	/**
	 * Two flags joined in handlePostApi: mUploadDone is set when the upload answers, success or
	 * not, and mCaptionDone when post is tapped with text.
	 */
	protected boolean mUploadDone = false;
	protected boolean mCaptionDone = false;

	protected ProgressDialog mLoading;

	protected AnImageView mImageView;

    /**
     * mBitmap and showPreview must be assigned before onActivityCreated, which reads both;
     * showPreview is a Boolean, so a null value fails on unboxing.
     */
    public Bitmap mBitmap;
	protected byte[] mBytes;
	protected String mFilename;

   public Boolean showPreview;

	protected String mCaption;

	private String mCategory;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Registered here and unregistered in onDestroy, so keyboard events arrive in between.
		EventBus.getInstance().register(this);

		mCategory = getArguments().getString("category");
		return inflater.inflate(R.layout.fragment_item_caption, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setImageView();

		// Without the preview, the caption form and keyboard open immediately and the window keeps
		// the soft keyboard visible.
		if (!showPreview) {
			hidePreview();
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}

		setButtonListeners();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The image view is cleared before the bitmap is recycled so it never draws a recycled
		// bitmap.
		mImageView.setImageBitmap(null);
		mBitmap.recycle();

		// Switches the activity's window back to a hidden soft keyboard.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		EventBus.getInstance().unregister(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.button_back:
				handleBackButtonClick();
				break;

			case R.id.button_discard:
				handleDiscardButtonClick();
				break;

			case R.id.button_post:
				handlePostButtonClick();
				break;

			case R.id.button_caption:
				handleCaptionButtonClick();
				break;

			default:
                // do nothing for all other views
				break;
		}
	}

	@Subscribe
	public void onKeyboardDidShow(KeyboardDidShowEvent event) {
		positionPostControls(event.height);
	}

	@Subscribe
	public void onKeyboardDidHide(KeyboardDidHideEvent event) {
		positionPostControls(event.height);
	}

	public void hideKeyboard() {
		EditText edit = (EditText) getView().findViewById(R.id.edit_caption);
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
	}

	private void handleBackButtonClick() {
		((listener) getActivity()).onItemCaptionFragmentBackClick();
	}

	private void handlePostButtonClick() {
		EditText edit = (EditText) getView().findViewById(R.id.edit_caption);
		String content = edit.getText().toString();
		// An empty caption is ignored. Otherwise the loading sign stays up until the add replies
		// or the upload-failure branch runs, which may wait for an upload still in progress.
		if (content.length() > 0) {
			mLoading = LoadingLib.showSign(this);
			mCaption = content;
			mCaptionDone = true;
			handlePostApi();
		}
	}

	private void handleCaptionButtonClick() {
		hidePreview();
	}

	private void handleDiscardButtonClick() {
		// Discard hides the keyboard before leaving, as the caption form it belongs to opens the
		// keyboard in hidePreview.
		hideKeyboard();
		((listener) getActivity()).onItemCaptionFragmentBackClick();
	}

	protected void handleUploadImageApi() {
		Client.user_uploadImage(mBytes, getActivity(), new ClientHandler() {
			public void onSuccess(AnJSONObject data) {
				AnJSONObject jsonObject = data.getJSONObject("data");
				mFilename = jsonObject.getString("filename");
				mUploadDone = true;

				handlePostApi();
			}

			@Override
			public HandlerType onFailure(int errorCode) {
				// A failed upload still sets the flag, with mFilename left null, so handlePostApi
				// takes its retry branch.
				mUploadDone = true;
				handlePostApi();
				return HandlerType.SUPPRESS_ERROR;
			}
		});
	}

	protected void handlePostApi() {
		if (mUploadDone && mCaptionDone) {
			// Upload failed: both flags reset, a fresh upload starts and the alert is shown, so
			// the user must tap post again, and that tap waits for the new upload.
			if (mFilename == null) {
				LoadingLib.hideSign(mLoading);
				mLoading = null;
				mUploadDone = false;
				mCaptionDone = false;

				handleUploadImageApi();

				new PostFailureAlert(getActivity());
			} else {
				Client.user_addItem(mCaption, mFilename, mCategory, getActivity(), new ClientHandler() {
					public void onSuccess(AnJSONObject data) {
						LoadingLib.hideSign(mLoading);
						mLoading = null;

						Item item = data.getItem("data");
						EventBus.getInstance().post(new ItemAddedEvent(mCategory, item, mBitmap));

						((listener)getActivity()).onItemCaptionFragmentPosted();
					}

					@Override
					public HandlerType onFailure(int errorCode) {
						LoadingLib.hideSign(mLoading);
						mLoading = null;

						// Only the caption flag is reset; mUploadDone and mFilename stay, so the
						// next post tap goes straight to adding the item without uploading again.
						mCaptionDone = false;
						new PostFailureAlert(getActivity());
						return HandlerType.SUPPRESS_ERROR;
					}
				});
			}
		}
	}

	protected void setImageView() {
		// The bitmap passes through ImageLib.crop, then resizeDownToFit with 320 for both bounds,
		// and is encoded at quality 100; the upload starts before the image view is set.
		mBitmap = ImageLib.crop(mBitmap);
		mBitmap = ImageLib.resizeDownToFit(mBitmap, IMAGE_MIN_WIDTH, IMAGE_MIN_WIDTH);
		mBytes = ImageLib.bitmapToBytes(mBitmap, JPEG_QUALITY);

		handleUploadImageApi();

		mImageView = (AnImageView)getView().findViewById(R.id.image);		mImageView.setBitmap(getActivity(), this, mBitmap);
	}

	private void setButtonListeners() {
		ImageButton back = (ImageButton)getView().findViewById(R.id.button_back);
		ImageButton post = (ImageButton)getView().findViewById(R.id.button_post);
		ImageButton caption = (ImageButton)getView().findViewById(R.id.button_caption);
        ImageButton discard = (ImageButton)getView().findViewById(R.id.button_discard);

		back.setOnClickListener(this);
		post.setOnClickListener(this);
		caption.setOnClickListener(this);
        discard.setOnClickListener(this);
	}

	protected void showCaptionForm() {

        RelativeLayout form = (RelativeLayout)getView().findViewById(R.id.caption_field_container);
        EditText formField = (EditText)getView().findViewById(R.id.edit_caption);
        ImageButton post = (ImageButton)getView().findViewById(R.id.button_post);
        ImageButton discard = (ImageButton)getView().findViewById(R.id.button_discard);
        TextView title = (TextView)getView().findViewById(R.id.text_title);

        form.setVisibility(View.VISIBLE);
        post.setVisibility(View.VISIBLE);
        discard.setVisibility(View.VISIBLE);
        title.setText(getResources().getString(R.string.text_item_caption_title));
        formField.setHint("");
	}

	private void showKeyboard() {
		EditText edit = (EditText)getView().findViewById(R.id.edit_caption);
		edit.requestFocus();
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
	}

	private void hidePreview() {
		hidePreviewButtons();
		showCaptionForm();
		showKeyboard();
	}

	private void hidePreviewButtons() {
		ImageButton back = (ImageButton)getView().findViewById(R.id.button_back);
		ImageButton caption = (ImageButton)getView().findViewById(R.id.button_caption);

		// INVISIBLE rather than GONE keeps these buttons' space in the layout.
		back.setVisibility(View.INVISIBLE);
		caption.setVisibility(View.INVISIBLE);
	}

	private void positionPostControls(int height) {
		RelativeLayout layout = (RelativeLayout) getView().findViewById(R.id.container_post_controls);
		// The control container takes the event's height and is laid out again, for keyboard show
		// and hide alike.
		layout.getLayoutParams().height = height;
		layout.requestLayout();
	}

}
