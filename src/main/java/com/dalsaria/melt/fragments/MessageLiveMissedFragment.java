/*
 * Shows a banner about Live messages missed between the signed-in side and the user passed in the
 * "user" argument, with Retry and Close buttons. When the activity is created it reads the missed
 * counts and dates for that user from LiveService, renders them, then clears the service's stored
 * misses, so from then on the counts live only in this fragment's fields. While the view exists it
 * listens on the event bus for newly missed sent or received messages for that user, increments
 * the matching local count, stores the new date, re-renders and clears the service again. Retry
 * and Close both zero the local state and hide the banner. Retry also notifies the hosting
 * activity.
 */
package com.dalsaria.melt.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsaria.melt.R;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.LiveDidMissReceivedMessageEvent;
import com.dalsaria.melt.events.LiveDidMissSentMessageEvent;
import com.dalsaria.melt.libs.DateLib;
import com.dalsaria.melt.models.Message;
import com.dalsaria.melt.models.User;
import com.dalsaria.melt.services.LiveService;
import com.squareup.otto.Subscribe;

public class MessageLiveMissedFragment extends AnFragment implements View.OnClickListener {
    /**
     * The hosting activity must implement this, because handleRetryClick casts getActivity() to it
     * without checking.
     */
    public interface listener {
        void onMessageLiveMissedFragmentRetry();
    }

    private TextView mTextTitle;
    private TextView mTextDate;
    private Button mButtonRetry;
    private Button mButtonClose;
    private User mUser;
    private int mCountForSender;
    /**
     * Sender counts are raised by sent-message events and shown as what the other user missed from
     * you; recipient counts are raised by received-message events and shown as what you missed.
     */
    private int mCountForRecipient;
    private int mDateForSender;
    /**
     * Dates are ints passed to DateLib for display; reset sets them to zero.
     */
    private int mDateForRecipient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registration lasts from onCreateView to onDestroyView, so the handlers, which write to
        // views, only run while the view exists.
        EventBus.getInstance().register(this);
        return inflater.inflate(R.layout.view_message_live_missed, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);

        mTextTitle = (TextView) getView().findViewById(R.id.text_title);
        mTextDate = (TextView) getView().findViewById(R.id.text_date);
        mButtonRetry = (Button) getView().findViewById(R.id.button_retry);
        mButtonClose = (Button) getView().findViewById(R.id.button_close);

        // The "user" argument must be present; the User is built from its string form.
        mUser = new User(getArguments().getString("user"));

        // Takes a snapshot before clearMissed at the end of onActivityCreated empties the
        // service's copy; these fields then hold the only count.
        mCountForSender = LiveService.getMissedCountForSender(mUser.id());
        mCountForRecipient = LiveService.getMissedCountForRecipient(mUser.id());
        mDateForSender = LiveService.getMissedDateForSender(mUser.id());
        mDateForRecipient = LiveService.getMissedDateForRecipient(mUser.id());

        setListeners(this);

        // Hiding first keeps the banner gone when update returns early because both counts are
        // zero.
        hideView();
        update();
        clearMissed();
    }

    @Override
    public void onDestroyView() {
        EventBus.getInstance().unregister(this);

        super.onDestroyView();
    }

    @Subscribe
    public void onLiveDidMissSentMessage(LiveDidMissSentMessageEvent event) {
        Message message = event.message;

        // Sent-message events match on friendId. For example, a sender count of 2 becomes 3 and
        // the shown date moves to this message's date.
        if (message.friendId() == mUser.id()) {
            mCountForSender++;
            mDateForSender = message.date();
            update();
            clearMissed();
        }
    }

    @Subscribe
    public void onLiveDidMissReceivedMessage(LiveDidMissReceivedMessageEvent event) {
        Message message = event.message;
        // Received-message events match on userId instead of friendId.
        if (message.userId() == mUser.id()) {
            mCountForRecipient++;
            mDateForRecipient = message.date();
            update();
            clearMissed();
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.button_retry:
                handleRetryClick();
                break;
            case R.id.button_close:
                handleCloseClick();
                break;
            default:
                break;
        }
    }

    private void handleRetryClick() {
        // Resets before notifying, so the banner is hidden whatever the activity does next.
        reset();
        ((listener)getActivity()).onMessageLiveMissedFragmentRetry();
    }

    private void handleCloseClick() {
        reset();
    }

    private void showView() {
        RelativeLayout container = (RelativeLayout)getView().findViewById(R.id.container);
        container.setVisibility(View.VISIBLE);
    }
    
    private void hideView() {
        RelativeLayout container = (RelativeLayout) getView().findViewById(R.id.container);
        container.setVisibility(View.GONE);
    }

    private void update() {
        // With nothing missed, visibility is left as is: hidden from onActivityCreated or reset.
        if (mCountForRecipient == 0 && mCountForSender == 0) return;

        // Shows the later of the two dates. A side with no misses keeps date 0, so it never wins
        // over a real date.
        int date = Math.max(mDateForSender, mDateForRecipient);

        String textDate = DateLib.formatGemsAwardDate(getActivity(), date) + " ago";
        String textTitle;

        // Example: recipient 1 and sender 3 give "You missed a Live message & <username> missed 3
        // Live messages from you."
        if (mCountForRecipient > 0 && mCountForSender > 0) {
            textTitle = "You missed " + countAsReadableString(mCountForRecipient) + " & " + mUser.username() + " missed " + countAsReadableString(mCountForSender) + " from you.";
            mButtonRetry.setText("Message");
        }
        else if (mCountForRecipient > 0) {
            textTitle = textMissedForRecipient(mCountForRecipient);
            mButtonRetry.setText("Message Back");
        }
        else {
            // Reached only when the recipient count is 0 and the sender count is above 0.
            textTitle = "Missed your Live message" + countAsReadableBracketString(mCountForSender);
            mButtonRetry.setText("Message");
        }

        mTextTitle.setText(textTitle);
        mTextDate.setText(textDate);

        showView();
    }

    private void reset() {
        // Because the service was already cleared, zeroing these fields drops the misses entirely.
        // The next event starts counting from 1.
        mCountForSender = 0;
        mCountForRecipient = 0;
        mDateForSender = 0;
        mDateForRecipient = 0;

        hideView();
    }

    @Override
    protected void setListeners(AnFragment listener) {
        // The cast assumes the argument is this fragment; onActivityCreated passes this.
        MessageLiveMissedFragment l = (MessageLiveMissedFragment)listener;
        mButtonRetry.setOnClickListener(l);
        mButtonClose.setOnClickListener(l);
    }

    private void clearMissed() {
        int countForSender = LiveService.getMissedCountForSender(mUser.id());
        int countForRecipient = LiveService.getMissedCountForRecipient(mUser.id());

        // Skips the service call when nothing is stored for this user.
        if (countForRecipient == 0 && countForSender == 0) return;

        LiveService.clearMissed(mUser.id());
    }

    /**
     * Public and static, so other code can build the same text. A count of 1 gives "Missed Live
     * message"; a count of 4 gives "Missed Live messages (4)".
     */
    public static String textMissedForRecipient(int count) {
        return "Missed Live message" + countAsReadableBracketString(count);
    }
    
    private static String countAsReadableString(int count) {
        if (count == 1) return "a Live message";
        return Integer.toString(count) + " Live messages";
    }

    /**
     * Returns the plural suffix and the count in brackets, for example 2 gives "s (2)", or nothing
     * for a single message.
     */
    private static String countAsReadableBracketString(int count) {
        if (count == 1) return "";
        return "s (" + Integer.toString(count) + ")";
    }
}
