/*
 * Caption editor laid over another screen: a preview text shows the caption while the soft
 * keyboard is hidden, and an edit field takes its place while the keyboard is shown. Keyboard show
 * and hide events arrive through the shared event bus, and each one swaps which container is
 * visible and copies the trimmed text across. onFragmentClick only asks for the keyboard to open
 * or close; the visual swap waits for the event that follows. getCaption reads the edit field, so
 * it works only while the view exists.
 */
package com.dalsaria.melt.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.dalsaria.melt.AnActivity;
import com.dalsaria.melt.R;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.KeyboardDidHideEvent;
import com.dalsaria.melt.events.KeyboardDidShowEvent;
import com.dalsaria.melt.views.AnEditText;
import com.dalsaria.melt.views.AnTextView;
import com.squareup.otto.Subscribe;

public class LiveCaptionFragment extends AnFragment {

    protected byte[] mBytes;

    public interface listener { }

    /**
     * Registered here and unregistered in onDestroyView, so keyboard events reach this fragment
     * only while it has its view.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EventBus.getInstance().register(this);

        return inflater.inflate(R.layout.fragment_live_caption, container, false);
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The background is cleared so the screen beneath shows through, and the edit field starts
        // hidden so the first state is preview only.
        getView().setBackgroundResource(android.R.color.transparent);

        hideCaptionField();
    }

    @Override public void onDestroyView() {
        EventBus.getInstance().unregister(this);
        super.onDestroyView();
    }

    @Override public void onDestroy() {
        super.onDestroy();

        // Runs after the fragment is torn down and leaves the activity window's soft input mode
        // set to always hidden, so the keyboard is not restored when that window next takes focus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * The order matters: the preview text is copied into the field before the cursor is placed, so
     * setSelection uses the length of the new text and not the old.
     */
    @Subscribe public void onKeyboardDidShow(KeyboardDidShowEvent event) {
        hidePreview();
        showCaptionField(event.height);
        updateCaptionField();
        setCaptionFieldCursorPosition();
    }

    /**
     * The edited text is trimmed on its way back to the preview. For example, "  hi " becomes
     * "hi", and the next show copies "hi" into the field.
     */
    @Subscribe public void onKeyboardDidHide(KeyboardDidHideEvent event) {
        hideCaptionField();
        showPreview();
        updatePreview();
    }

    public String getCaption() {
        AnEditText edit = (AnEditText) getView().findViewById(R.id.edit_caption);
        return edit.getText().toString();
    }

    /**
     * The decision rests on the activity's own record of whether the keyboard is up, not on this
     * fragment's visible containers.
     */
    public void onFragmentClick() {
        if (((AnActivity) getActivity()).isKeyboardShown()) {
            hideKeyboard();
        } else {
            showKeyboard();
        }
    }

    private void hidePreview() {
        RelativeLayout container = (RelativeLayout) getView().findViewById(R.id.caption_container);
        container.setVisibility(View.GONE);
    }

    private void showPreview() {
        RelativeLayout container = (RelativeLayout) getView().findViewById(R.id.caption_container);
        container.setVisibility(View.VISIBLE);
    }

    protected void hideCaptionField() {
        RelativeLayout container_caption = (RelativeLayout) getView().findViewById(R.id.caption_field_container);
        container_caption.setVisibility(RelativeLayout.GONE);
    }

    /**
     * The height carried by the show event is written into the container's existing layout params
     * before it is made visible, so the field is as tall as the keyboard that was reported.
     */
    protected void showCaptionField(int height) {
        RelativeLayout bottomContainer = (RelativeLayout) getView().findViewById(R.id.caption_field_container);

        ViewGroup.LayoutParams layoutParams = bottomContainer.getLayoutParams();
        layoutParams.height = height;

        bottomContainer.setVisibility(RelativeLayout.VISIBLE);
    }

    private void showKeyboard() {
        AnEditText editText = (AnEditText) getView().findViewById(R.id.edit_caption);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * This uses the edit field's window token and leaves its focus unchanged; the hide event then
     * restores the preview.
     */
    public void hideKeyboard() {
        AnEditText edit_caption = (AnEditText) getView().findViewById(R.id.edit_caption);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit_caption.getWindowToken(), 0);
    }

    private void updateCaptionField() {
        AnTextView post_caption = (AnTextView) getView().findViewById(R.id.post_caption);
        AnEditText edit_caption = (AnEditText) getView().findViewById(R.id.edit_caption);
        edit_caption.setText(post_caption.getText().toString().trim());
    }

    private void updatePreview() {
        AnTextView post_caption = (AnTextView) getView().findViewById(R.id.post_caption);
        AnEditText edit_caption = (AnEditText) getView().findViewById(R.id.edit_caption);
        post_caption.setText(edit_caption.getText().toString().trim());
    }

    /**
     * Puts the cursor after the last character. For example, the text "hello" has length 5, so the
     * selection is set to 5.
     */
    private void setCaptionFieldCursorPosition() {
        AnEditText edit_caption = (AnEditText) getView().findViewById(R.id.edit_caption);
        edit_caption.setSelection(edit_caption.getText().length());
    }
}
