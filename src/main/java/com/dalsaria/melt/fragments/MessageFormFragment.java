/*
 * Provides the compose bar for a chat with one user: a text field, a send button, and a live
 * button, camera button and live indicator whose visibility follows the user's live mode and
 * whether the keyboard is open. The user is built from the "user" argument string in onCreateView.
 * Every control starts disabled until the host calls setCommentable, and a live tap reaches the
 * host only after setIsLiveSupported. Sending posts a MessagePostRequestEvent on the bus, while
 * live and camera actions go to the host activity, which must implement listener. Keyboard and
 * live-mode bus events re-run setLiveState so the buttons match the current state.
 */
package com.dalsaria.melt.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsaria.melt.AnActivity;
import com.dalsaria.melt.R;
import com.dalsaria.melt.alerts.MessageFormCameraAlert;
import com.dalsaria.melt.alerts.SimpleAlert;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.KeyboardDidHideEvent;
import com.dalsaria.melt.events.KeyboardDidShowEvent;
import com.dalsaria.melt.events.LiveDidChangeModeEvent;
import com.dalsaria.melt.events.MessagePostRequestEvent;
import com.dalsaria.melt.models.User;
import com.dalsaria.melt.services.LiveService;
import com.dalsaria.melt.views.LiveIndicatorView;
import com.squareup.otto.Subscribe;

public class MessageFormFragment extends AnFragment
        implements View.OnClickListener, TextView.OnEditorActionListener,
        TextWatcher, MessageFormCameraAlert.listener {

    private enum Mode {
        LIVE_SEND,
        CAM_SEND
    }

    /**
     * Each callback receives the id of the user this form writes to.
     */
    public interface listener {
        public void onMessageFormFragmentLiveClick(int userId);
        public void onMessageFormFragmentCameraPick(int userId);
        public void onMessageFormFragmentCameraCapture(int userId);
    }

    /*********************************************************************************/
    /* instance */
    /*********************************************************************************/

    public User user;
    /**
     * Stays false until setIsLiveSupported is called. It decides whether a live tap goes to the
     * host or shows the unsupported alert.
     */
    private boolean mIsLiveSupported = false;
    private EditText mContentEdit;
    private ImageButton mCameraButton;
    private ImageButton mLiveButton;
    private ImageButton mLiveIndicatorButton;
    private LiveIndicatorView mLiveIndicator;
    private RelativeLayout mLiveIndicatorContainer;
    private Button mSendButton;
    private Mode mMode = Mode.LIVE_SEND;

    /*********************************************************************************/
    /* lifecycle */
    /*********************************************************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Set before the bus registration, so onLiveDidChangeMode can compare against user.id() as
        // soon as events arrive. The arguments must carry a "user" string.
        user = new User(getArguments().getString("user"));

        EventBus.getInstance().register(this);

        return inflater.inflate(R.layout.fragment_message_form, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // setListeners must come first, because setLiveState and setEditText, and the
        // afterTextChanged callback that setEditText hooks up, use the views it stores in fields.
        setListeners();
        setLiveState();
        setEditText();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getInstance().unregister(this);
    }

    /*********************************************************************************/
    /* eventbus */
    /*********************************************************************************/

    @Subscribe
    public void onKeyboardDidShow(KeyboardDidShowEvent event) {
        // Opening or closing the keyboard switches between the camera and live buttons when live
        // mode is off.
        setLiveState();
    }

    @Subscribe
    public void onKeyboardDidHide(KeyboardDidHideEvent event) {
        setLiveState();
    }

    @Subscribe
    public void onLiveDidChangeMode(LiveDidChangeModeEvent event) {
        // Only live-mode changes for this chat's user redraw the form. Changes for other friends
        // are ignored.
        if (event.friendId == user.id()) {
            setLiveState();
        }
    }

    /*********************************************************************************/
    /* View.OnClickListener */
    /*********************************************************************************/

    public void onClick(View view) {
        // The live button and the indicator button share handleLiveClick, so either one opens live
        // for this user.
        switch (view.getId()) {
            case R.id.button_send:
                handleSendClick();
                break;
            case R.id.button_live:
            case R.id.button_live_indicator:
                handleLiveClick();
                break;
            case R.id.button_camera:
                handleCameraClick();
                break;
        }
    }

    /*********************************************************************************/
    /* TextView.OnEditorActionListener */
    /*********************************************************************************/

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false leaves the editor action to the default handling, so the keyboard's
        // action key does not send. Only the send button sends.
        return false;
    }

    /*********************************************************************************/
    /* TextWatcher */
    /*********************************************************************************/

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    /**
     * Runs after each edit. Any non-empty text enables send, even a single space (length 1), and
     * an emptied field disables it.
     */
    public void afterTextChanged(Editable s) {
        boolean enabled =
                s != null && s.length() > 0;
        mSendButton.setEnabled(enabled);
    }

    /*********************************************************************************/
    /* MessageFormCameraAlert.listener */
    /*********************************************************************************/

    public void onMessageFormCameraAlertCapture() {
        ((listener) getActivity()).onMessageFormFragmentCameraCapture(user.id());
    }

    /**
     * Both camera choices pass only the user id. The host performs the capture or pick.
     */
    public void onMessageFormCameraAlertPick() {
        ((listener) getActivity()).onMessageFormFragmentCameraPick(user.id());
    }

    /*********************************************************************************/
    /* initialize */
    /*********************************************************************************/

    private void setListeners() {
        // Views are looked up once here and kept in fields for setLiveState, setCommentable and
        // the click handlers.
        mCameraButton = (ImageButton) getView().findViewById(R.id.button_camera);
        mLiveButton = (ImageButton) getView().findViewById(R.id.button_live);
        mSendButton = (Button) getView().findViewById(R.id.button_send);
        mLiveIndicator = (LiveIndicatorView) getView().findViewById(R.id.live_indicator);
        mLiveIndicatorButton = (ImageButton) getView().findViewById(R.id.button_live_indicator);
        mLiveIndicatorContainer = (RelativeLayout) getView().findViewById(R.id.view_live_indicator);

        mCameraButton.setOnClickListener(this);
        // All four buttons start disabled. setCommentable enables them.
        mCameraButton.setEnabled(false);

        mLiveButton.setOnClickListener(this);
        mLiveButton.setEnabled(false);

        mSendButton.setOnClickListener(this);
        mSendButton.setEnabled(false);

        mLiveIndicatorButton.setOnClickListener(this);
        mLiveIndicatorButton.setEnabled(false);
    }

    /**
     * Chooses one of three exclusive layouts. If live mode is on for this user, only the indicator
     * shows. Otherwise, if the keyboard is open, only the camera button shows. Otherwise only the
     * live button shows. The text field and send button are left alone. The host activity must be
     * an AnActivity for the keyboard check.
     */
    private void setLiveState() {
        if (LiveService.isLiveModeOn(user.id())) {
            mLiveIndicatorContainer.setVisibility(View.VISIBLE);
            // The indicator's mode is refreshed on each call, so a mode-change event updates what
            // it shows.
            mLiveIndicator.setMode(LiveService.getMode(user.id()));
            mLiveButton.setVisibility(View.GONE);
            mCameraButton.setVisibility(View.GONE);
        } else if (((AnActivity) getActivity()).isKeyboardShown()) {
            mLiveIndicatorContainer.setVisibility(View.GONE);
            mLiveButton.setVisibility(View.GONE);
            mCameraButton.setVisibility(View.VISIBLE);
        } else {
            mLiveIndicatorContainer.setVisibility(View.GONE);
            mLiveButton.setVisibility(View.VISIBLE);
            mCameraButton.setVisibility(View.GONE);
        }
    }

    private void setEditText() {
        mContentEdit = (EditText) getView().findViewById(R.id.edit_content);
        mContentEdit.addTextChangedListener(this);
        mContentEdit.setOnEditorActionListener(this);
        // Starts disabled, like the buttons, until setCommentable.
        mContentEdit.setEnabled(false);
    }

    /*********************************************************************************/
    /* public setters */
    /*********************************************************************************/

    public void setCommentable() {
        // Must be called after onActivityCreated, since these fields are assigned there.
        mContentEdit.setEnabled(true);

        mCameraButton.setEnabled(true);
        mLiveButton.setEnabled(true);
        mLiveIndicatorButton.setEnabled(true);

        // Send follows the same rule as afterTextChanged, so text typed earlier, for example "hi"
        // (length 2), enables it at once.
        mSendButton.setEnabled(mContentEdit.getText().length() > 0);
    }

    /**
     * Also needs onActivityCreated to have run, because mLiveButton is null before then.
     */
    public void setIsLiveSupported() {
        mIsLiveSupported = true;
        mLiveButton.setImageResource(R.drawable.sl_button_live);
    }

    /*********************************************************************************/
    /* form element clicks */
    /*********************************************************************************/

    private void handleLiveClick() {
        if (mIsLiveSupported) {
            ((listener) getActivity()).onMessageFormFragmentLiveClick(user.id());
        } else {
            // Without live support the user only sees the alert_live_unsupported message.
            new SimpleAlert(this, R.string.alert_live_unsupported);
        }
    }

    private void handleCameraClick() {
        // The alert calls back onMessageFormCameraAlertCapture or onMessageFormCameraAlertPick on
        // this fragment.
        new MessageFormCameraAlert(this);
    }

    private void handleSendClick() {
        String content = mContentEdit.getText().toString();
        // Empty content does nothing. The field is cleared before the event is posted, and
        // clearing triggers afterTextChanged, which disables send again.
        if (content.length() > 0) {
            mContentEdit.setText(null);
            EventBus.getInstance().post(new MessagePostRequestEvent(user, content));
        }
    }
}
