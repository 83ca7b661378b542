/*
 * Shows a friend-request banner for the user passed in the "user" argument and lets the viewer
 * accept or decline it. The banner container starts hidden and appears only when
 * user_getFriendInfo reports got_request. Accepting calls user_addFriend and posts a
 * FriendAddedEvent with the returned message; declining calls user_removeFriend. Success and
 * failure of either request both hide the banner, as do FriendAddedEvent and
 * FriendRequestSentEvent bus events for this user. A progress sign is kept in mLoading while an
 * add or remove request is pending.
 */
package com.dalsaria.melt.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsaria.melt.AnActivity;
import com.dalsaria.melt.R;
import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.FriendAddedEvent;
import com.dalsaria.melt.events.FriendRequestSentEvent;
import com.dalsaria.melt.libs.LoadingLib;
import com.dalsaria.melt.models.Message;
import com.dalsaria.melt.models.User;
import com.dalsaria.melt.objects.AnJSONObject;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

public class MessageFriendRequestFragment extends AnFragment implements View.OnClickListener {

    /**
     * The host activity implements this to handle taps on the user image.
     */
    public interface listener {
        public void onMessageFriendRequestUserImageClick();
    }

    /*********************************************************************************/
    /* instance */
    /*********************************************************************************/

    private User mUser;
    /**
     * Set when an add or remove request starts, then hidden and set back to null in both its
     * success and failure callbacks.
     */
    private ProgressDialog mLoading;

    /*********************************************************************************/
    /* lifecycle */
    /*********************************************************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Parsed before the bus registration, so the event handlers can compare against mUser.id()
        // as soon as events arrive.
        mUser = new User(getArguments().getString("user"));

        EventBus.getInstance().register(this);

        return inflater.inflate(R.layout.view_message_friend_request, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hidden first, so nothing shows until the server confirms that a request is pending.
        hideView();
        handleGetFriendInfoApi();
    }

    @Override
    public void onDestroyView() {
        EventBus.getInstance().unregister(this);
        super.onDestroyView();
    }

    /*********************************************************************************/
    /* View.OnClickListener */
    /*********************************************************************************/

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_close:
                // The close button declines the request through the remove-friend call.
                handleRemoveFriendApi();
                break;
            case R.id.button_accept:
                handleAddFriendApi();
                break;
            case R.id.image_user:
                ((listener) getActivity()).onMessageFriendRequestUserImageClick();
                break;
        }
    }

    /*********************************************************************************/
    /* eventbus */
    /*********************************************************************************/

    @Subscribe
    public void onFriendAdded(FriendAddedEvent event) {
        // Also reached by this fragment's own post in handleAddFriendApi. Hiding twice still
        // leaves the container GONE.
        if (event.friend.id() == mUser.id()) {
            hideView();
        }
    }

    @Subscribe
    public void onFriendRequestSent(FriendRequestSentEvent event) {
        if (event.friend.id() == mUser.id()) {
            hideView();
        }
    }

    /*********************************************************************************/
    /* api */
    /*********************************************************************************/

    private void handleGetFriendInfoApi() {
        Client.user_getFriendInfo(mUser.id(), getActivity(), new ClientHandler(getActivity()) {
            @Override
            public void onSuccess(AnJSONObject data) {
                // Reads data.got_request. When it is false the banner stays hidden and initView is
                // not run, so no click listeners are attached.
                boolean showRequest = data.getJSONObject("data").getBoolean("got_request");
                if (showRequest) {
                    showView();
                    // The view is filled in only after the request is confirmed, which is also
                    // when the buttons first get listeners.
                    initView();
                }
            }
        });
    }

    private void handleAddFriendApi() {
        // The sign is shown before the request starts and is dismissed in whichever callback runs.
        mLoading = LoadingLib.showSign(this);
        Client.user_addFriend(mUser.id(), getActivity(), new ClientHandler(getActivity()) {
            @Override
            public void onSuccess(AnJSONObject data) {
                LoadingLib.hideSign(mLoading);
                mLoading = null;

                // The message comes from data.message in the response and is sent with the user in
                // FriendAddedEvent for other subscribers.
                Message message =
                        data.getJSONObject("data").getMessage("message");

                EventBus.getInstance().post(new FriendAddedEvent(mUser, message));

                hideView();
            }

            @Override
            public HandlerType onFailure(int errorCode) {
                LoadingLib.hideSign(mLoading);
                mLoading = null;
                // The banner is removed even when the request fails, so it offers no retry.
                hideView();
                return HandlerType.SHOW_ERROR;
            }
        });
    }

    private void handleRemoveFriendApi() {
        mLoading = LoadingLib.showSign(this);
        Client.user_removeFriend(mUser.id(), getActivity(), new ClientHandler(getActivity()) {
            @Override
            public void onSuccess(AnJSONObject data) {
                LoadingLib.hideSign(mLoading);
                mLoading = null;
                hideView();
            }

            @Override
            public HandlerType onFailure(int errorCode) {
                LoadingLib.hideSign(mLoading);
                mLoading = null;
                hideView();
                return HandlerType.SHOW_ERROR;
            }
        });
    }

    /*********************************************************************************/
    /* view */
    /*********************************************************************************/

    private void showView() {
        ((RelativeLayout) getView().findViewById(R.id.container)).setVisibility(View.VISIBLE);
    }

    private void hideView() {
        ((RelativeLayout) getView().findViewById(R.id.container)).setVisibility(View.GONE);
    }

    private void initView() {
        initUserImage();
        initUsername();
        initButtons();
    }

    private void initUserImage() {
        ImageView userImage = (ImageView) getView().findViewById(R.id.image_user);
        userImage.setOnClickListener(this);
        // The layout params must hold fixed pixel sizes. MATCH_PARENT and WRAP_CONTENT are
        // negative, and Picasso's resize rejects negative values.
        Picasso.with(getActivity())
                .load(mUser.image().link())
                .resize(userImage.getLayoutParams().width,
                        userImage.getLayoutParams().height)
                .into(userImage);
        ((AnActivity) getActivity()).pushImageView(userImage);
    }

    private void initUsername() {
        TextView usernameTextView = (TextView) getView().findViewById(R.id.text_username);
        usernameTextView.setText(mUser.username());
    }

    /**
     * The only place the accept and close buttons get listeners.
     */
    private void initButtons() {
        Button close = (Button) getView().findViewById(R.id.button_close);
        Button accept = (Button) getView().findViewById(R.id.button_accept);
        close.setOnClickListener(this);
        accept.setOnClickListener(this);
    }
}
