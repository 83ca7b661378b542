/*
 * Composes a new post, a reply or a repost from the fragment arguments: a bitmap, a video file
 * plus a bitmap, or only an existing post. The mode is chosen once in onActivityCreated. For IMAGE
 * and VIDEO, the thumbnail, image and video uploads start right away. Each upload callback records
 * its answer in a done flag and calls handlePostApi, and the Done button sets mCaptionDone and
 * calls it too, so whichever arrives last sends the post, and only if every needed filename came
 * back. Keyboard show and hide events from the EventBus swap the caption edit field with its
 * read-only preview, and the preview text is what gets posted.
 */
package com.dalsaria.melt.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.dalsaria.melt.AnActivity;
import com.dalsaria.melt.R;
import com.dalsaria.melt.alerts.PostFailureAlert;
import com.dalsaria.melt.alerts.PostingNoTagAlert;
import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.KeyboardDidHideEvent;
import com.dalsaria.melt.events.KeyboardDidShowEvent;
import com.dalsaria.melt.events.PostedEvent;
import com.dalsaria.melt.libs.ImageLib;
import com.dalsaria.melt.libs.LoadingLib;
import com.dalsaria.melt.libs.VideoLib;
import com.dalsaria.melt.models.Post;
import com.dalsaria.melt.objects.AnJSONObject;
import com.dalsaria.melt.pickers.TagsPicker;
import com.dalsaria.melt.views.AnEditText;
import com.dalsaria.melt.views.AnMediaView;
import com.dalsaria.melt.views.AnTextView;
import com.dalsaria.melt.views.PostTagView;
import com.dalsaria.melt.views.PostTitleView;
import com.crashlytics.android.Crashlytics;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ImageCaptionFragment extends AnFragment implements View.OnClickListener, TagsPicker.listener {

    /**
     * Quality argument handed to ImageLib.bitmapToBytes for both the thumbnail and the full image.
     */
    private static final int JPEG_QUALITY = 50;
    /**
     * The thumbnail is the bitmap shrunk by this factor on each side: a 1080x1350 bitmap gives a
     * 360x450 thumbnail, with the int casts dropping any fraction.
     */
    private static final float THUMB_SCALE = 3;

    /**
     * REPOST is chosen when neither a video nor a bitmap was passed, and then relies on the post
     * argument for its media and id.
     */
    public enum Mode {
        IMAGE,
        VIDEO,
        REPOST
    }

    public interface listener {
        public void onImageCaptionFragmentBackClick();
        public void onImageCaptionFragmentPosted();
    }

    private Bitmap mBitmap;
    private File mVideoFile;
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Set only by handleUploadThumbApi, and its size is sent with the post; it stays null for
     * replies, which send -1 for its size instead.
     */
    private Bitmap mThumb;

    private PostTitleView mTitleEditView;
    private PostTagView mTagView;
    private AnEditText mCaptionEditView;
    private AnTextView mCaptionView;

    private TagsPicker mTagsPicker;

    protected AnMediaView mMediaView;

    protected ProgressDialog mLoading;

    /**
     * Filled from each upload's response. A null left here after that upload answered marks it as
     * failed in handlePostApi.
     */
    protected String mImageFilename;
    protected String mThumbFilename;
    protected String mVideoFilename;

    protected String mTitle;
    protected String mTag;
    protected String mCaption;

    /**
     * Each upload flag turns true when its request answers, whether it succeeded or failed, so
     * handlePostApi can tell when nothing is still pending.
     */
    protected boolean mUploadImageDone = false;
    protected boolean mUploadThumbDone = false;
    protected boolean mUploadVideoDone = false;
    /**
     * True from a valid Done tap until the post is sent or fails. Without it, the upload callbacks
     * alone never send the post.
     */
    protected boolean mCaptionDone = false;

    protected Mode mMode;
    private Post mPost;
    /**
     * Set once a post attempt finds a missing filename; the next Done tap then runs the uploads
     * again instead of posting straight away.
     */
    protected boolean mHasFailed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The post argument is a string turned into a Post. When present, the result is a reply or
        // a repost, which changes how the title, tag and thumbnail are handled below.
        String postString = getArguments().getString("post");
        mPost = postString == null ? null : new Post(postString);
        mBitmap = getArguments().getParcelable("bitmap");
        mVideoFile = (File) getArguments().getSerializable("video");
        mVideoWidth = getArguments().getInt("video_width");
        mVideoHeight = getArguments().getInt("video_height");

        // Registered here and unregistered in onDestroy, so the keyboard events reach this
        // fragment for its whole lifetime.
        EventBus.getInstance().register(this);
        return inflater.inflate(R.layout.fragment_image_caption, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Replies and reposts keep the original post's tag; a new post starts with an empty one.
        mTag = mPost == null ? "" : mPost.tag();
        mCaptionView = (AnTextView) getView().findViewById(R.id.post_caption);
        mCaptionEditView = (AnEditText) getView().findViewById(R.id.edit_caption);
        mTitleEditView = (PostTitleView) getView().findViewById(R.id.post_title);
        mTagView = (PostTagView) getView().findViewById(R.id.post_tag);

        // A video file wins over a bitmap. VIDEO mode still reads mBitmap in the thumbnail and
        // image uploads and in handlePostApi, so the arguments must carry a bitmap as well.
        if (mVideoFile != null) {
            mMode = Mode.VIDEO;
            setMediaViewWithVideo();
            handleUploadThumbApi();
            handleUploadImageApi();
            handleUploadVideoApi();
        } else if (mBitmap != null) {
            mMode = Mode.IMAGE;
            setMediaViewWithBitmap();
            handleUploadThumbApi();
            handleUploadImageApi();
        } else {
            // Reposts upload nothing; they only send the caption against the existing post's id.
            mMode = Mode.REPOST;
            setMediaViewWithPost();
        }

        initTitleField();
        initTagField();
        initTagsButton();
        initCaptionField();

        // The edit field starts hidden and appears only when a KeyboardDidShowEvent supplies its
        // height.
        hideCaptionField();
        setButtonListeners();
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMediaView.cancel();
        mMediaView = null;

        if (mBitmap != null) {
            mBitmap.recycle();
        }

        // Leaves the keyboard hidden for whatever the activity shows next.
        getActivity().getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        );
        EventBus.getInstance().unregister(this);
    }

    @Subscribe
    public void onKeyboardDidShow(KeyboardDidShowEvent event) {
        // Swaps the preview for the edit field, sized to the keyboard's height, copies the preview
        // text into it, then places the cursor.
        hideCaptionPreview();
        showCaptionField(event.height);
        setCaptionFieldText();
        setCaptionFieldCursorPosition();
    }

    @Subscribe
    public void onKeyboardDidHide(KeyboardDidHideEvent event) {
        // The reverse of onKeyboardDidShow: the trimmed edit text is copied back into the preview,
        // which is the only place handleDoneButtonClick reads the caption from.
        hideCaptionField();
        showCaptionPreview();
        setCaptionPreviewText();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.media:
                handleImageClick();
                break;
            case R.id.button_done:
                handleDoneButtonClick();
                break;
            case R.id.button_back:
                handleBackButtonClick();
                break;
            case R.id.button_tags:
                handleTagsButtonClick();
                break;
        }
    }

    @Override
    public void onTagsPickerSelected() {
        // An empty selection means no tag, which un-highlights the button.
        mTag = mTagsPicker.getSelected();
        mTagView.setText(mTag);
        mTagsPicker.hide();

        if (mTag.equals("")) {
            unhighlightTagsButton();
        } else {
            highlightTagsButton();
        }
    }

    private void handleImageClick() {
        // Tapping the media toggles the keyboard, using the activity's own record of whether it is
        // shown.
        if (((AnActivity)getActivity()).isKeyboardShown()) {
            hideKeyboard();
        } else {
            showKeyboard();
        }
    }

    private void handleTagsButtonClick() {
        // The picker is built on the first tap and reused on later ones.
        if (mTagsPicker == null) {
            mTagsPicker = new TagsPicker(getActivity());
            mTagsPicker.listener = this;
        }

        if (mTagsPicker.hasOptions()) {
            mTagsPicker.show();
        } else {
            // With no tags to choose from, an alert is shown instead of the picker.
            new PostingNoTagAlert(getActivity());
        }
    }

    private void handleBackButtonClick() {
        ((listener)getActivity()).onImageCaptionFragmentBackClick();
    }

    private void handleDoneButtonClick() {
        mTitle = mTitleEditView.getText().toString();
        mCaption = mCaptionView.getText().toString();

        // A new post needs a title, and every kind needs a caption; if either is missing, the
        // keyboard opens on an empty field instead.
        if ((mPost == null && mTitle.length() == 0) || mCaption.length() == 0) {
            showKeyboard();
        } else {
            // The loading sign is hidden by whichever callback finishes the post, or by the
            // failure branch of handlePostApi.
            mLoading = LoadingLib.showSign(this);
            mCaptionDone = true;

            if (mMode == Mode.REPOST) {
                handleRepostApi();
            } else if (!mHasFailed) {
                // On the first attempt the uploads were already started in onActivityCreated. This
                // call posts only if they have all answered; otherwise the last upload callback
                // does it.
                handlePostApi();
            } else {
                // After a failed round the flags were reset, so every upload runs again. The
                // handlePostApi call below returns without posting until they all answer.
                handleUploadThumbApi();
                handleUploadImageApi();

                if (mMode == Mode.VIDEO) {
                    handleUploadVideoApi();
                }

                handlePostApi();
            }
        }
    }

    protected void handleUploadThumbApi() {
        // Replies carry no thumbnail, so the flag is set at once with an empty filename, which
        // passes the non-null check in handlePostApi.
        if (isReply()) {
            mThumbFilename = "";
            mUploadThumbDone = true;
        } else {
            mThumb = ImageLib.resize(
                mBitmap,
                (int) (mBitmap.getWidth() / THUMB_SCALE),
                (int) (mBitmap.getHeight() / THUMB_SCALE)
            );
            byte[] bytes = ImageLib.bitmapToBytes(mThumb, JPEG_QUALITY);

            Client.user_uploadImage(bytes, getActivity(), new ClientHandler() {
                @Override
                public void onSuccess(AnJSONObject responseObject) {
                    AnJSONObject data = responseObject.getJSONObject("data");
                    mThumbFilename= data.getString("filename");
                    mUploadThumbDone = true;
                    handlePostApi();
                }

                @Override
                public HandlerType onFailure(int errorCode) {
                    // A failure still marks the upload as answered but leaves mThumbFilename null,
                    // which handlePostApi treats as a failed round.
                    mUploadThumbDone = true;
                    handlePostApi();
                return HandlerType.SUPPRESS_ERROR;
                }
            });
        }
    }

    protected void handleUploadImageApi() {
        byte[] bytes = ImageLib.bitmapToBytes(mBitmap, JPEG_QUALITY);

        Client.user_uploadImage(bytes, getActivity(), new ClientHandler() {
            @Override
            public void onSuccess(AnJSONObject responseObject) {
                AnJSONObject data = responseObject.getJSONObject("data");
                mImageFilename = data.getString("filename");
                mUploadImageDone = true;
                handlePostApi();
            }

            @Override
            public HandlerType onFailure(int errorCode) {
                // Same pattern as the thumbnail: marked as answered, but with no filename.
                mUploadImageDone = true;
                handlePostApi();
            return HandlerType.SUPPRESS_ERROR;
            }
        });
    }

    protected void handleUploadVideoApi() {
        byte[] bytes = null;

        try {
            bytes = VideoLib.videoToBytes(mVideoFile);
        } catch (FileNotFoundException e) {
            Crashlytics.logException(e);
        } catch (IOException e) {
            Crashlytics.logException(e);
        }

        // The video bytes go through the same user_uploadImage call as the images, and the
        // returned filename is kept as mVideoFilename.
        Client.user_uploadImage(bytes, getActivity(), new ClientHandler() {
            @Override
            public void onSuccess(AnJSONObject responseObject) {
                AnJSONObject data = responseObject.getJSONObject("data");
                mVideoFilename = data.getString("filename");
                mUploadVideoDone = true;
                handlePostApi();
            }

            @Override
            public HandlerType onFailure(int errorCode) {
                mUploadVideoDone = true;
                handlePostApi();
            return HandlerType.SUPPRESS_ERROR;
            }
        });
    }

    /**
     * Called after every upload answers and on Done, it does nothing until the caption is done and
     * each upload the mode needs has answered. For example, in IMAGE mode a Done tap before the
     * image upload ends sets mCaptionDone but returns here; the image callback then calls again
     * with all flags true, and the post is sent.
     */
    protected void handlePostApi() {
        boolean isDone = false;

        // && binds tighter than ||, so this reads as IMAGE, or VIDEO with the video uploaded, once
        // the thumbnail is in too. REPOST never passes, because reposts go through
        // handleRepostApi.
        if (mCaptionDone && mUploadImageDone && mUploadThumbDone &&
            (mMode == Mode.IMAGE ||
            mMode == Mode.VIDEO && mUploadVideoDone)) {
            isDone = true;
        }

        if (isDone) {
            // Every needed upload returned a filename; the video filename is checked only in VIDEO
            // mode.
            if (mImageFilename != null && mThumbFilename != null && !(mMode == Mode.VIDEO && mVideoFilename == null)) {
                // Cleared as the post goes out, so a later upload callback can't send it again.
                mCaptionDone = false;
                ClientHandler handler = new ClientHandler() {
                    @Override
                    public void onSuccess(AnJSONObject responseObject) {
                        LoadingLib.hideSign(mLoading);
                        mLoading = null;

                        AnJSONObject data = responseObject.getJSONObject("data");
                        Post post = data.getPost("post");
                        EventBus.getInstance().post(new PostedEvent(post, Bitmap.createBitmap(mBitmap)));
                        hideKeyboard();
                        ((listener)getActivity()).onImageCaptionFragmentPosted();
                    }

                    @Override
                    public HandlerType onFailure(int errorCode) {
                        // mHasFailed is left as it was, and the upload flags and filenames stay
                        // set, so unless an earlier upload round failed, the next Done tap posts
                        // again with the same filenames.
                        LoadingLib.hideSign(mLoading);
                        mLoading = null;
                        mCaptionDone = false;
                        new PostFailureAlert(getActivity());
                        return HandlerType.SUPPRESS_ERROR;
                    }
                };

                // Replies point at the original post's id and send no thumbnail, with -1 for its
                // size; new posts send 0 as the parent.
                int parentID = isReply() ? mPost.id() : 0;
                String thumbFilename = isReply() ? "" : mThumbFilename;
                int thumbWidth = isReply() ? -1 : mThumb.getWidth();
                int thumbHeight = isReply() ? -1 : mThumb.getHeight();

                // The two calls differ only in the trailing video filename used for VIDEO mode.
                if (mMode == Mode.IMAGE) {
                    Client.user_post(
                        parentID, mTag, mTitle, mCaption, thumbFilename, 
                        thumbWidth, thumbHeight, mImageFilename,
                        mBitmap.getWidth(), mBitmap.getHeight(),
                        getActivity(), handler
                    );
                } else {
                    Client.user_post(
                        parentID, mTag, mTitle, mCaption, thumbFilename, 
                        thumbWidth, thumbHeight, mImageFilename, 
                        mBitmap.getWidth(), mBitmap.getHeight(), mVideoFilename,
                        getActivity(), handler
                    );
                }
            } else {
                // An upload answered without a filename, so the whole round is cleared and
                // mHasFailed is set, which makes the next Done tap upload everything again.
                LoadingLib.hideSign(mLoading);
                mLoading = null;
                mHasFailed = true;
                mUploadThumbDone = false;
                mUploadImageDone = false;
                mUploadVideoDone = false;
                mCaptionDone = false;
                new PostFailureAlert(getActivity());
            }
        }
    }

    protected void handleRepostApi() {
        // Reposts send only the post id and the caption, and unlike handlePostApi, the PostedEvent
        // here carries no bitmap.
        Client.user_repost(mPost.id(), mCaption, getActivity(), new ClientHandler() {
            @Override
            public void onSuccess(AnJSONObject responseObject) {
                LoadingLib.hideSign(mLoading);
                mLoading = null;

                AnJSONObject data = responseObject.getJSONObject("data");
                Post post = data.getPost("post");
                EventBus.getInstance().post(new PostedEvent(post));
                hideKeyboard();
                ((listener)getActivity()).onImageCaptionFragmentPosted();
            }

            @Override
            public HandlerType onFailure(int errorCode) {
                LoadingLib.hideSign(mLoading);
                mLoading = null;
                new PostFailureAlert(getActivity());
                return HandlerType.SUPPRESS_ERROR;
            }
        });
    }

    protected void setMediaViewWithBitmap() {
        mMediaView = (AnMediaView) getView().findViewById(R.id.media);
        mMediaView.setBitmap(getActivity(), mBitmap);
        mMediaView.setOnClickListener(this);
    }

    protected void setMediaViewWithVideo() {
        mMediaView = (AnMediaView) getView().findViewById(R.id.media);
        // The video is given the bitmap along with its file and the width and height taken from
        // the arguments.
        mMediaView.setVideo(getActivity(), mVideoFile, mBitmap, mVideoWidth, mVideoHeight);
        mMediaView.setOnClickListener(this);
    }

    protected void setMediaViewWithPost() {
        mMediaView = (AnMediaView) getView().findViewById(R.id.media);
        // In REPOST mode the media shown comes from the existing post's image.
        mMediaView.setImage(getActivity(), mPost.image());
        mMediaView.setOnClickListener(this);
    }

    private void setButtonListeners() {
        ImageButton tags = (ImageButton) getView().findViewById(R.id.button_tags);
        ImageButton back = (ImageButton) getView().findViewById(R.id.button_back);
        ImageButton caption = (ImageButton) getView().findViewById(R.id.button_done);

        tags.setOnClickListener(this);
        back.setOnClickListener(this);
        caption.setOnClickListener(this);
    }

    private void initTitleField() {
        // Replies show the original title and hide it when there is none; only new posts get an
        // enabled title field.
        if (mPost != null) {
            mTitleEditView.setText(mPost.title());
            mTitleEditView.setVisibility(mPost.hasTitle() ? View.VISIBLE : View.GONE);
        } else {
            mTitleEditView.setEnabled(true);
        }
    }

    private void initTagField() {
        mTagView.setText(mTag);
    }

    private void initTagsButton() {
        ImageButton tags = (ImageButton) getView().findViewById(R.id.button_tags);
        // The tag can be picked only for a new post; a reply or repost keeps the original tag.
        tags.setEnabled(mPost == null);

        if (mPost != null && mPost.hasTag()) {
            highlightTagsButton();
        } else {
            unhighlightTagsButton();
        }
    }

    private void initCaptionField() {
        mCaptionEditView.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The dimensions come in pixels, and dividing by density gives the number applied
                // as sp: 48px at density 3 becomes 16sp. The hint size is used while the field is
                // empty, and the max size once any text is typed.
                float scale = getResources().getDisplayMetrics().density;
                int hintTextSize = (int) (getResources().getDimension(R.dimen.caption_hint_font_size) / scale);
                int maxTextSize = (int) (getResources().getDimension(R.dimen.caption_max_font_size) / scale);

                if (s.length() == 0) {
                    mCaptionEditView.setTextSize(TypedValue.COMPLEX_UNIT_SP, hintTextSize);
                } else {
                    mCaptionEditView.setTextSize(TypedValue.COMPLEX_UNIT_SP, maxTextSize);
                }
            }
        });
    }

    private void showKeyboard() {
        String title = mTitleEditView.getText().toString();
        String caption = mCaptionView.getText().toString();

        // A missing title counts only for new posts. The title gets the keyboard only when both it
        // and the caption are empty; every other case goes to the caption.
        boolean emptyTitle = mPost == null && title.length() == 0;
        boolean emptyCaption = caption.length() == 0;

        if (emptyTitle && emptyCaption) {
            showKeyboardForTitle();
        } else if (!emptyTitle && emptyCaption) {
            showKeyboardForCaption();
        } else if (emptyTitle && !emptyCaption) {
            showKeyboardForCaption();
        } else {
            showKeyboardForCaption();
        }
    }

    private void showKeyboardForTitle() {
        mTitleEditView.showKeyboard();
    }

    private void showKeyboardForCaption() {
        // Focus moves to the caption field before showSoftInput, so the keyboard opens for that
        // field.
        mCaptionEditView.requestFocus();
        InputMethodManager imm = (InputMethodManager)
            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mCaptionEditView, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)
            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mCaptionEditView.getWindowToken(), 0);
    }

    private void showCaptionPreview() {
        RelativeLayout captionContainer = (RelativeLayout) getView().findViewById(R.id.caption_container);
        captionContainer.setVisibility(View.VISIBLE);
    }

    private void showCaptionField(int height) {
        RelativeLayout captionContainer = (RelativeLayout) getView().findViewById(R.id.caption_field_container);
        RelativeLayout captionBack = (RelativeLayout) getView().findViewById(R.id.caption_field_background);
        captionContainer.getLayoutParams().height = height;
        captionContainer.setVisibility(View.VISIBLE);
        captionBack.setVisibility(View.VISIBLE);
    }

    private void hideCaptionPreview() {
        RelativeLayout captionContainer = (RelativeLayout) getView().findViewById(R.id.caption_container);
        captionContainer.setVisibility(View.GONE);
    }

    private void hideCaptionField() {
        RelativeLayout captionContainer = (RelativeLayout) getView().findViewById(R.id.caption_field_container);
        RelativeLayout captionBack = (RelativeLayout) getView().findViewById(R.id.caption_field_background);
        captionContainer.setVisibility(View.GONE);
        captionBack.setVisibility(View.GONE);
    }

    private void setCaptionPreviewText() {
        mCaptionView.setText(mCaptionEditView.getText().toString().trim());
    }

    private void setCaptionFieldCursorPosition() {
        // A repost's cursor goes to the start; otherwise it goes to the end of the existing text.
        int cursorPosition = mMode == Mode.REPOST ? 0 : mCaptionEditView.getText().length();
        mCaptionEditView.setSelection(cursorPosition);
    }

    private void setCaptionFieldText() {
        mCaptionEditView.setText(mCaptionView.getText().toString().trim());
    }

    private void highlightTagsButton() {
        ((ImageButton)getView().findViewById(R.id.button_tags)).setImageResource(R.drawable.sl_button_tag_selected);
    }

    private void unhighlightTagsButton() {
        ((ImageButton)getView().findViewById(R.id.button_tags)).setImageResource(R.drawable.sl_button_tag);
    }

    /**
     * Any passed post makes this count as a reply for uploads and posting, even in REPOST mode,
     * where the thumbnail upload is never reached.
     */
    private boolean isReply() {
        return mPost != null;
    }
}
