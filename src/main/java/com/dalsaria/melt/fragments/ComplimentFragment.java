/*
 * Form for sending a compliment on a post, shown and hidden in step with the soft keyboard. The
 * post is parsed from the arguments when the view is made, and once the activity exists the
 * buttons and text field are wired and the form starts hidden. Keyboard events arrive over the
 * event bus only while the fragment is resumed: a show event sizes the content area to the
 * keyboard height and reveals the form, and a hide event hides it and tells the activity. Send
 * calls the like API with the typed text, posts a ComplimentEvent on success and closes the
 * keyboard, which in turn hides the form.
 */
package com.dalsaria.melt.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsaria.melt.R;
import com.dalsaria.melt.alerts.SimpleAlert;
import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.events.ComplimentEvent;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.KeyboardDidHideEvent;
import com.dalsaria.melt.events.KeyboardDidShowEvent;
import com.dalsaria.melt.libs.LoadingLib;
import com.dalsaria.melt.models.Message;
import com.dalsaria.melt.models.Post;
import com.dalsaria.melt.objects.AnJSONObject;
import com.squareup.otto.Subscribe;

/**
 * Anomaly Fragment (COMPLIMENT)
 *
 */
public class ComplimentFragment extends AnFragment implements
    View.OnTouchListener,
    View.OnClickListener,
    TextView.OnEditorActionListener,
    TextWatcher
{
    /**
     * Buttons
     */
    private ImageButton mSendFormButton;
    private ImageButton mCancelFormButton;
    /**
     * EditText
     */
    private EditText mContentEdit;
    /**
     * Post that will be complimented
     */
    private Post mPost;
    /**
     * Loading
     */
    private ProgressDialog mLoading;
    /**
     * Parent Interface
     */
    public interface listener {
        /**
         * Called on every keyboard hide, after the form has been hidden.
         */
        public void onComplimentFragmentHide();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The post argument is parsed without a null check, so the caller must always supply it.
        String postStr = getArguments().getString("post");
        mPost = new Post(postStr);

        return inflater.inflate(R.layout.fragment_compliment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView has returned, because each init step finds its views through
        // getView().
        initButtons();
        initEditText();
        hideFormView();
        addViewListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered from resume to pause, so keyboard events that arrive while paused are not
        // received.
        EventBus.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getInstance().unregister(this);
    }

    /**
     * Event : Keyboard Did Show
     */
    @Subscribe public void onKeyboardDidShow(KeyboardDidShowEvent e) {
        // The event's height becomes the content area height, so the form sits at keyboard height.
        showFormView(e.height);
    }

    /**
     * Event : Keyboard Did Hide
     */
    @Subscribe public void onKeyboardDidHide(KeyboardDidHideEvent e) {
        hideFormView();
        ((listener) getActivity()).onComplimentFragmentHide();
    }

    /**
     * Consumes every touch on the form container so touches do not reach views beneath it.
     */
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return true;
    }

    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.button_send:
                handleSendClick();
                break;
            case R.id.button_cancel:
                // Cancel only closes the keyboard; the resulting hide event then hides the form
                // and notifies the activity.
                hideKeyboard();
                break;
        }
    }

    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Editor actions are left unhandled, so the keyboard's default action runs.
        return false;
    }

    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

    public void afterTextChanged (Editable editable) {
        // Send stays enabled only while the field holds text; initButtons starts it disabled.
        boolean hasText = editable != null && editable.length() > 0;
        mSendFormButton.setEnabled(hasText);
    }

    /**
     * Show visual elements of this fragment
     */
    public void showView() {
        // The form is revealed by the keyboard show event, which opening the keyboard here is
        // expected to trigger.
        showKeyboard();
    }

    /**
     * Call API for liking a post with this message as the compliment
     */
    private void handleLikeApi (String text) {
        // The dialog is hidden first in both the success and the failure callback.
        mLoading = LoadingLib.showSign(this);
        Client.user_like(mPost.id(), text, getActivity(), new ClientHandler(getActivity()) {
            public void onSuccess(AnJSONObject response) {
                LoadingLib.hideSign(mLoading);
                Message message = response.getJSONObject("data").getMessage("message");
                // Carries the post and the message returned by the server to any subscribers on
                // the event bus.
                EventBus.getInstance().post(new ComplimentEvent(mPost, message));
                hideKeyboard();
                showSentToast();
            }

            public HandlerType onFailure(int err_code) {
                LoadingLib.hideSign(mLoading);
                // Each failure code shows an alert and returns SUPPRESS_ERROR to the handler; only
                // the alert text differs.
                switch (err_code) {
                    // user is banned from sending messages
                    case 2008:
                        new SimpleAlert(ComplimentFragment.this.getActivity(), R.string.alert_messages_create_banned);
                        return HandlerType.SUPPRESS_ERROR;
                    default:
                        new SimpleAlert(ComplimentFragment.this.getActivity(), R.string.alert_messages_create);
                        return HandlerType.SUPPRESS_ERROR;
                }
            }
        });
    }

    /**
     * Handler: click send button
     */
    private void handleSendClick() {
        String content = mContentEdit.getText().toString();
        // Empty text is ignored, a second check behind the disabled send button.
        if (content.length() > 0) {
            handleLikeApi (content);
        }
    }

    /**
     * init buttons
     */
    private void initButtons() {
        mSendFormButton = (ImageButton) getView().findViewById(R.id.button_send);
        mCancelFormButton = (ImageButton) getView().findViewById(R.id.button_cancel);

        mSendFormButton.setOnClickListener(this);
        mSendFormButton.setEnabled(false);
        mCancelFormButton.setOnClickListener(this);
    }

    /**
     * init Edit Text
     */
    private void initEditText() {
        mContentEdit = (EditText) getView().findViewById(R.id.edit_content);
        mContentEdit.addTextChangedListener(this);
        mContentEdit.setOnEditorActionListener(this);
    }

    /**
     * Show sent message
     */
    private void showSentToast() {
        Toast.makeText(getActivity(), R.string.toast_sent, Toast.LENGTH_SHORT).show();
    }

    /**
     * Show Keyboard
     */
    private void showKeyboard() {
        mContentEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard without forcing it open.
        imm.showSoftInput(mContentEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Hide Keyboard
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mContentEdit.getWindowToken(), 0);
    }

    /**
     * Show Form View
     */
    private void showFormView (int height) {
        // display fragment
        getView().findViewById(R.id.compliment_container).setVisibility(RelativeLayout.VISIBLE);
        // update proper keyboard height
        RelativeLayout contentView = (RelativeLayout) getView().findViewById(R.id.compliment_content);
        ViewGroup.LayoutParams params = contentView.getLayoutParams();
        // Writes the keyboard height into the existing layout params of the content area.
        params.height = height;
        // update post details for user
        TextView titleText = (TextView) getView().findViewById(R.id.text_title);
        // The title is the send-compliment string, a space, then the post author's username.
        titleText.setText(getResources().getString(R.string.text_send_compliment) + " " + mPost.user().username());
    }

    /**
     * Hide Form View
     */
    private void hideFormView() {
        getView().findViewById(R.id.compliment_container).setVisibility(RelativeLayout.GONE);
    }

    /**
     * Add view listener
     */
    private void addViewListener() {
        RelativeLayout container = (RelativeLayout) getView().findViewById(R.id.compliment_container);
        // The touch-consuming listener goes on the same container that showFormView and
        // hideFormView toggle.
        container.setOnTouchListener(this);
    }
}
