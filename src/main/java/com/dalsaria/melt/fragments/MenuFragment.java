package com.dalsaria.melt.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsaria.melt.AnActivity;
import com.dalsaria.melt.R;
import com.dalsaria.melt.events.ActivityUnreadCountUpdatedEvent;
import com.dalsaria.melt.events.AuthUserUpdatedEvent;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.UserUpdateEvent;
import com.dalsaria.melt.models.User;
import com.dalsaria.melt.services.AuthService;
import com.dalsaria.melt.services.UnreadActivitiesService;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

/**
 * Side menu. The host activity must implement listener, and setUserImage also casts it to
 * AnActivity.
 */
public class MenuFragment extends AnFragment implements View.OnClickListener {

    public interface listener {
        public void onMenuFragmentCloseClick();
        public void onMenuFragmentProfileClick();
        public void onMenuFragmentFriendsClick();
        public void onMenuFragmentFindFriendsClick();
        public void onMenuFragmentActivitiesClick();
        public void onMenuFragmentGemsClick();
    }

    // view lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EventBus.getInstance().register(this);
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reads AuthService.user, which is expected to be non-null whenever the menu is shown.
        initView();
        // A click listener makes the background clickable, so taps on it are consumed instead of
        // reaching views behind. onClick has no case for container_menu, so those taps do nothing
        // else.
        addBackgroundListener();
        addOverlayCloseButtonListener();
        addCloseButtonListener();
        addUserImageListener();
        addUsernameButtonListener();
        addFriendsButtonListener();
        addFindFriendsButtonListener();
        addActivitiesButtonListener();
        addGemsButtonListener();
        setActivityNotificationCount(UnreadActivitiesService.getCount());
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
            // The avatar and the username both open the profile.
            case R.id.image_user:
            case R.id.button_username:
                handleProfileClick();
                break;
            case R.id.button_friends:
                handleFriendsButtonClick();
                break;
            case R.id.button_find_friends:
                handleFindFriendsButtonClick();
                break;
            case R.id.button_activities:
                handleActivitiesButtonClick();
                break;
            case R.id.button_gems:
                handleGemsButtonClick();
                break;
            case R.id.button_close:
                handleCloseButtonClick();
                break;
            // The overlay outside the panel closes the menu the same way the close button does.
            case R.id.button_overlay_close:
                handleCloseButtonClick();
                break;
        }
    }

    // event handlers

    @Subscribe
    public void onActivityUnreadCountUpdated(ActivityUnreadCountUpdatedEvent event) {
        setActivityNotificationCount(event.count);
    }

    @Subscribe
    public void onUserUpdated(UserUpdateEvent event) {
        // Only the avatar is refreshed here. Name, counts and icons are refreshed on
        // AuthUserUpdatedEvent.
        setUserImage(event.user);
    }

    @Subscribe
    public void onAuthUserUpdated(AuthUserUpdatedEvent event) {
        // Rebuilds everything, including the avatar, from AuthService.user.
        initView();
    }

    // click callbacks

    private void handleCloseButtonClick() {
        ((listener)getActivity()).onMenuFragmentCloseClick();
    }

    private void handleProfileClick() {
        ((listener)getActivity()).onMenuFragmentProfileClick();

    }

    private void handleFriendsButtonClick() {
        ((listener)getActivity()).onMenuFragmentFriendsClick();
    }

    private void handleFindFriendsButtonClick() {
        ((listener)getActivity()).onMenuFragmentFindFriendsClick();
    }

    private void handleActivitiesButtonClick() {
        ((listener)getActivity()).onMenuFragmentActivitiesClick();
    }

    private void handleGemsButtonClick() {
        ((listener)getActivity()).onMenuFragmentGemsClick();
    }

    // ui

    private void initView() {
        User user = AuthService.user;
        Button usernameButton = (Button)getView().findViewById(R.id.button_username);
        Button friendsButton = (Button)getView().findViewById(R.id.button_friends);
        Button verifiedIcon = (Button)getView().findViewById(R.id.button_verified_icon);
        Button gemIcon = (Button)getView().findViewById(R.id.button_gem_icon);
        String friendCountString;
        // Exactly one friend uses the singular string without a number. Every other count,
        // including 0, is formatted into the plural string.
        if(user.friendCount()==1) {
            friendCountString = getString(R.string.text_single_friend_count);
        } else {
            friendCountString = String.format(getString(R.string.text_multi_friend_count), user.friendCount());
        }
        usernameButton.setText("@"+user.username());
        friendsButton.setText(friendCountString);
        // GONE rather than INVISIBLE, so hidden icons take no space next to the username.
        verifiedIcon.setVisibility(user.isVerified() ? View.VISIBLE : View.GONE);
        gemIcon.setVisibility(user.hasGem() ? View.VISIBLE : View.GONE);
        setUserImage(user);
    }

    private void addBackgroundListener() {
        RelativeLayout backgroundView = (RelativeLayout)getView().findViewById(R.id.container_menu);
        backgroundView.setOnClickListener(this);
    }

    private void addOverlayCloseButtonListener() {
        Button button = (Button)getView().findViewById(R.id.button_overlay_close);
        button.setOnClickListener(this);
    }

    private void addCloseButtonListener() {
        ImageButton closeButton = (ImageButton)getView().findViewById(R.id.button_close);
        closeButton.setOnClickListener(this);
    }

    private void addUserImageListener() {
        ImageView imageView = (ImageView)getView().findViewById(R.id.image_user);
        imageView.setOnClickListener(this);
    }

    private void addUsernameButtonListener() {
        Button button = (Button)getView().findViewById(R.id.button_username);
        button.setOnClickListener(this);
    }

    private void addFriendsButtonListener() {
        Button button = (Button)getView().findViewById(R.id.button_friends);
        button.setOnClickListener(this);
    }

    private void addFindFriendsButtonListener() {
        Button button = (Button)getView().findViewById(R.id.button_find_friends);
        button.setOnClickListener(this);
    }

    private void addActivitiesButtonListener() {
        Button button = (Button)getView().findViewById(R.id.button_activities);
        button.setOnClickListener(this);
    }

    private void addGemsButtonListener() {
        Button button = (Button)getView().findViewById(R.id.button_gems);
        button.setOnClickListener(this);
    }

    private void setActivityNotificationCount(int count) {
        // The badge is hidden at 0 but its text is still set. Unlike the messages badge, there is
        // no upper cap.
        int visibility = count==0 ? View.INVISIBLE : View.VISIBLE;
        TextView notification = (TextView)getView().findViewById(R.id.text_activities_notification);
        notification.setVisibility(visibility);
        notification.setText(Integer.toString(count));
    }

    private void setUserImage(User user) {
        ImageView imageView = (ImageView)getView().findViewById(R.id.image_user);
        // Resized to the view's layout-param width and height, so the layout must give the view
        // fixed pixel sizes.
        Picasso.with(getActivity())
                .load(user.image().link())
                .resize(imageView.getLayoutParams().width, imageView.getLayoutParams().height)
                .into(imageView);
        ((AnActivity)getActivity()).pushImageView(imageView);
    }

}
