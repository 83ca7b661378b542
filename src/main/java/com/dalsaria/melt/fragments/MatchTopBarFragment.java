package com.dalsaria.melt.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalsaria.melt.R;
import com.dalsaria.melt.events.ActivityUnreadCountUpdatedEvent;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.LiveDidChangeModeEvent;
import com.dalsaria.melt.events.LiveDidUpdateMissedCountEvent;
import com.dalsaria.melt.events.UnreadMessagesDidUpdateCountEvent;
import com.dalsaria.melt.services.LiveService;
import com.dalsaria.melt.services.UnreadActivitiesService;
import com.dalsaria.melt.services.UnreadMessagesService;
import com.squareup.otto.Subscribe;

import java.util.HashSet;

/**
 * Top bar with menu, camera and messages buttons. The host activity must implement listener.
 */
public class MatchTopBarFragment extends AnFragment implements View.OnClickListener {

    public interface listener {
        public void onMatchTopBarFragmentMenuClick();
        public void onMatchTopBarFragmentCameraClick();
        public void onMatchTopBarFragmentMessagesClick();
    }

    // view lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EventBus.getInstance().register(this);
        return inflater.inflate(R.layout.fragment_match_top_bar, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListeners();
        // Initial badge state is read from the services. The bus events below keep it current
        // afterwards.
        setMenuNotificationCount(UnreadActivitiesService.getCount());
        setMessagesNotificationCount();
    }

    @Override
    public void onDestroyView() {
        EventBus.getInstance().unregister(this);
        super.onDestroyView();
    }

    // click handlers

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_menu:
                handleMenuButtonClick();
                break;
            case R.id.button_camera:
                handleCameraButtonClick();
                break;
            case R.id.button_messages:
                handleMessagesButtonClick();
                break;
        }
    }

    // event handlers

    @Subscribe
    public void onMessageUnreadCountUpdated(UnreadMessagesDidUpdateCountEvent event) {
        // Recomputes from both services rather than using the event, because the badge merges two
        // sources.
        setMessagesNotificationCount();
    }

    @Subscribe
    public void onActivityUnreadCountUpdated(ActivityUnreadCountUpdatedEvent event) {
        setMenuNotificationCount(event.count);
    }

    @Subscribe
    public void onLiveDidUpdateMissedCount(LiveDidUpdateMissedCountEvent event) {
        setMessagesNotificationCount();
    }

    @Subscribe
    public void onLiveDidChangeMode(LiveDidChangeModeEvent event) {
        setMessagesNotificationCount();
    }

    // click handlers

    private void handleMenuButtonClick() {
        ((listener)getActivity()).onMatchTopBarFragmentMenuClick();
    }

    private void handleCameraButtonClick() {
        ((listener)getActivity()).onMatchTopBarFragmentCameraClick();
    }

    private void handleMessagesButtonClick() {
        ((listener)getActivity()).onMatchTopBarFragmentMessagesClick();
    }

    // ui

    private void setListeners() {
        ImageButton menuButton = (ImageButton)getView().findViewById(R.id.button_menu);
        ImageButton cameraButton = (ImageButton)getView().findViewById(R.id.button_camera);
        ImageButton messagesButton = (ImageButton)getView().findViewById(R.id.button_messages);
        menuButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        messagesButton.setOnClickListener(this);
    }

    private void setMessagesNotificationCount() {
        // Takes the union of friend ids, so a friend unread in both sources counts once. For
        // example, {1,2} and {2,3} give 3.
        HashSet<Integer> messageIds = new HashSet<Integer>();
        messageIds.addAll(LiveService.getUnreadFriendIds());
        messageIds.addAll(UnreadMessagesService.getUnreadFriendIds());
        int count = messageIds.size();
        String countString;
        // The text is blank at 0 and above 99. At 100 no number shows, but the icon stays active
        // because only zero switches it off.
        if(count>99 || count==0) {
            countString = "";
        } else {
            countString = Integer.toString(count);
        }
        TextView notification = (TextView)getView().findViewById(R.id.text_messages_notification);
        notification.setText(countString);
        ImageButton button = (ImageButton)getView().findViewById(R.id.button_messages);
        if(count==0) {
            button.setImageResource(R.drawable.sl_button_messages);
        } else{
            button.setImageResource(R.drawable.sl_button_messages_active);
        }
    }

    private void setMenuNotificationCount(int count) {
        ImageButton button = (ImageButton)getView().findViewById(R.id.button_menu);
        // The menu button only switches its icon; the number itself is shown by MenuFragment.
        if(count==0) {
            button.setImageResource(R.drawable.sl_button_menu);
        } else{
            button.setImageResource(R.drawable.sl_button_menu_active);
        }
    }

}
