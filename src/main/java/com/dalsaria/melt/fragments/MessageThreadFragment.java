/*
 * Shows one conversation with the user from the "user" argument in a ListView backed by
 * MessageThreadAdapter. Messages are fetched a page at a time through Client.user_getMessages with
 * a server cursor; each page is reversed and placed in front of the messages already held. The
 * first load scrolls to the bottom, reports the commentable and Live flags to the activity, and
 * fetches the block status. Later "more" loads keep the reader's scroll place. Event bus events
 * for notified, posted or liked messages in this thread are appended. Each resume posts a read
 * event and sets activeInstance until the next pause.
 */
package com.dalsaria.melt.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalsaria.melt.R;
import com.dalsaria.melt.adapters.MessageThreadAdapter;
import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.FriendLikedEvent;
import com.dalsaria.melt.events.KeyboardDidShowEvent;
import com.dalsaria.melt.events.MessageNotificationEvent;
import com.dalsaria.melt.events.MessagePostedEvent;
import com.dalsaria.melt.events.MessageThreadReadEvent;
import com.dalsaria.melt.libs.LoadingLib;
import com.dalsaria.melt.models.Message;
import com.dalsaria.melt.models.Post;
import com.dalsaria.melt.models.User;
import com.dalsaria.melt.objects.AnJSONObject;
import com.dalsaria.melt.services.AuthService;
import com.dalsaria.melt.services.MessagesService;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class MessageThreadFragment extends AnFragment implements View.OnClickListener {
    /**
     * Set to the instance in onResume and set back to null in its onPause.
     */
    public static MessageThreadFragment activeInstance;

    public interface listener {
        void onMessageThreadFragmentUsernameClick(String username);
        void onMessageThreadFragmentMessageImageClick(ArrayList<Message> messages, int position);
        void onMessageThreadFragmentPostImageClick(Post post);
        void onMessageThreadFragmentSetIsLiveSupported();
        void onMessageThreadFragmentSetCommentable();
        void onMessageThreadFragmentUserProfileClick(User user);
    }

    /**
     * Records which load is running. NONE means idle, INITIAL is the first page with a spinner,
     * and MORE is an older page with a sign. The success handler branches on it, and
     * handleNewMessage skips scrolling unless it is NONE.
     */
    private enum LoadingMode {
        NONE,
        INITIAL,
        MORE
    }

    public User user;
    private ListView mListView;
    private ArrayList<Message> mMessages = new ArrayList<Message>();
    private MessageThreadAdapter mAdapter;
    /**
     * mScrollPosition, mScrollOffset and mScrollPreMessagesLength are captured by getScrollOffset
     * before a MORE load and consumed by setScrollOffset after it.
     */
    private int mScrollPosition;
    private int mScrollOffset;
    private int mScrollPreMessagesLength;
    private boolean mHasMore = false;
    /**
     * One field shared by MORE loads and by block and unblock calls. Each hides it and sets it to
     * null when done.
     */
    private ProgressDialog mLoading;
    /**
     * Empty for the first page, then replaced by the server's cursor after each successful load.
     */
    private String mCursor = "";
    private LoadingMode mLoadingMode = LoadingMode.NONE;
    private boolean mIsBlocked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // user is set before registering on the bus, because every event handler compares message
        // ids against user.id().
        user = new User(getArguments().getString("user"));
        EventBus.getInstance().register(this);
        return inflater.inflate(R.layout.fragment_message_thread, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        setTitle();
        setListView();
        addAdapter();
        handleGetMessagesApi(LoadingMode.INITIAL);
        // Paired with popErrorContext in onDestroyView.
        MessagesService.pushErrorContext(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        activeInstance = this;
        // Posted on every resume, not only the first.
        EventBus.getInstance().post(new MessageThreadReadEvent(user.id()));
    }

    @Override
    public void onPause() {
        super.onPause();
        activeInstance = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getInstance().unregister(this);
        MessagesService.popErrorContext();
    }

    @Subscribe
    public void onMessageNotification(MessageNotificationEvent event) {
        Message message = event.message;
        // Notifications match on the sender's id, while posted and liked messages match on
        // friendId.
        if (message.user().id() != user.id()) return;
        handleNewMessage(event.message);
    }

    @Subscribe
    public void onMessagePosted(MessagePostedEvent event) {
        Message message = event.message;
        if (message.friendId() != user.id()) return;
        handleNewMessage(event.message);
    }

    @Subscribe
    public void onFriendLiked(FriendLikedEvent event) {
        Message message = event.message;
        if (message.friendId() != user.id()) return;
        handleNewMessage(event.message);
    }

    @Subscribe
    public void onKeyboardDidShow(KeyboardDidShowEvent event) {
        scrollToBottom();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_more:
                handleMoreClick();
                break;
            case R.id.message_image:
                // Image views carry their message id as an Integer tag; the case below reuses the
                // same variable.
                int messageId = (Integer)v.getTag();
                handleMessageImageClick(messageId);
                break;
            case R.id.post_image:
                messageId = (Integer)v.getTag();
                handlePostImageClick(messageId);
                break;
            case R.id.button_block:
                handleBlockClick();
                break;
            case R.id.button_view_profile:
                handleViewProfileClick();
                break;
        }
    }

    private void handleGetMessagesApi(LoadingMode loadingMode) {
        // Stored so the asynchronous callbacks know which mode started them;
        // handleGetMessagesApiDone resets it to NONE.
        mLoadingMode = loadingMode;

        switch (mLoadingMode) {
            case INITIAL:
                LoadingLib.showSpinner(this);
                break;
            case MORE:
                // Captured before the list changes, so the position can be restored afterwards.
                getScrollOffset();
                mLoading = LoadingLib.showSign(this);
                break;
        }

        Client.user_getMessages(user.id(), mCursor, getActivity(), new ClientHandler(getActivity()) {
            public void onSuccess(AnJSONObject response) {
                AnJSONObject data = response.getJSONObject("data");

                ArrayList<Message> newMessages = data.getMessages("messages");

                // Example: held [m5, m6] and a page arriving as [m4, m3] become [m3, m4, m5, m6].
                Collections.reverse(newMessages);
                newMessages.addAll(mMessages);

                // Replaces the list object; updateAdapter passes the new reference to the adapter.
                mMessages = newMessages;
                mHasMore = data.getBoolean("has_more");
                mCursor = data.getString("cursor");

                updateAdapter();

                if (mLoadingMode == LoadingMode.INITIAL) {
                    scrollToBottom();
                }
                else if (mLoadingMode == LoadingMode.MORE) {
                    setScrollOffset();
                }

                // Only the first load reports the flags and fetches the block status.
                if (mLoadingMode == LoadingMode.INITIAL) {
                    if (data.getBoolean("commentable")) {
                        ((listener)getActivity()).onMessageThreadFragmentSetCommentable();
                    }

                    if (data.getBoolean("is_live_supported")) {
                        ((listener)getActivity()).onMessageThreadFragmentSetIsLiveSupported();
                    }

                    handleGetBlockStatusApi();
                }

                // Runs on failure too, so the spinner or sign is always removed and the mode
                // returns to NONE.
                handleGetMessagesApiDone();
            }

            public ClientHandler.HandlerType onFailure(int statusCode) {
                handleGetMessagesApiDone();
                return ClientHandler.HandlerType.SHOW_ERROR;
            }
        });
    }

    private void handleGetMessagesApiDone() {
        switch (mLoadingMode) {
            case INITIAL:
                LoadingLib.hideSpinner(this);
                break;
            case MORE:
                LoadingLib.hideSign(mLoading);
                mLoading = null;
                break;
        }

        mLoadingMode = LoadingMode.NONE;
    }

    private void handleGetBlockStatusApi() {
        Client.user_getBlockStatus(user.id(), getActivity(), new ClientHandler(getActivity()) {
            public void onSuccess(AnJSONObject response) {
                AnJSONObject data = response.getJSONObject("data");
                // Uses the server's flag; the adapter redraws the block state.
                mIsBlocked = data.getBoolean("blocked");
                updateAdapter();
            }
        });
    }

    private void handleBlockApi() {
        mLoading = LoadingLib.showSign(this);

        Client.user_blockUser(user.id(), getActivity(), new ClientHandler(getActivity()) {
            public void onSuccess(AnJSONObject response) {
                LoadingLib.hideSign(mLoading);
                mLoading = null;

                mIsBlocked = true;
                updateAdapter();
            }

            public ClientHandler.HandlerType onFailure(int statusCode) {
                LoadingLib.hideSign(mLoading);
                mLoading = null;

                return ClientHandler.HandlerType.SHOW_ERROR;
            }
        });
    }

    private void handleUnblockApi() {
        mLoading = LoadingLib.showSign(this);

        Client.user_unblockUser(user.id(), getActivity(), new ClientHandler(getActivity()) {
            public void onSuccess(AnJSONObject response) {
                LoadingLib.hideSign(mLoading);
                mLoading = null;

                mIsBlocked = false;
                updateAdapter();
            }

            public ClientHandler.HandlerType onFailure(int statusCode) {
                LoadingLib.hideSign(mLoading);
                mLoading = null;

                return ClientHandler.HandlerType.SHOW_ERROR;
            }
        });
    }

    private void handleBlockClick() {
        // Toggles based on the last known state; that state changes only when the call succeeds.
        if (mIsBlocked) {
            handleUnblockApi();
        }
        else {
            handleBlockApi();
        }
    }

    private void handleViewProfileClick() {
        ((listener)getActivity()).onMessageThreadFragmentUserProfileClick(user);
    }

    private void handleMoreClick() {
        handleGetMessagesApi(LoadingMode.MORE);
    }

    private void handleMessageImageClick(int messageId) {
        ArrayList<Message> messages = new ArrayList<Message>();

        // Collects the image messages in list order, then finds the clicked one's index. If no id
        // matches, the index stays 0. Example: images with ids 7, 9 and 12 and a click on 9 give
        // position 1.
        for (int i = 0;i < mMessages.size(); i++) {
            Message message = mMessages.get(i);
            if (message.hasImage()) messages.add(message);
        }

        int position = 0;

        for (int i = 0; i < messages.size(); i++) {
            Message message = messages.get(i);
            if (message.id() == messageId) position = i;
        }

        ((listener)getActivity()).onMessageThreadFragmentMessageImageClick(messages, position);
    }

    private void handlePostImageClick(int messageId) {
        // Looks up the message by id in the current list.
        Message message = getMessage(messageId);
        ((listener)getActivity()).onMessageThreadFragmentPostImageClick(message.post());
    }

    private void handleNewMessage(Message message) {
        // Checks the scroll before adding, because the added row would make the last visible row
        // no longer the last.
        boolean scrollToBottom = isScrollAtBottom();

        // Ignores ids already in the list, such as an event that repeats a loaded message.
        if (getMessagePosition(message.id()) != -1) return;

        mMessages.add(message);
        // The adapter shares mMessages, so the list hears of every change.
        updateAdapter();

        // During a load the list is not scrolled; the load's success handler prepends to the
        // current mMessages and refreshes.
        if (mLoadingMode != LoadingMode.NONE) return;

        // Follows the new message if the reader was already at the bottom, or if the signed-in
        // user sent it.
        if (scrollToBottom || message.user().id() == AuthService.user.id()) {
            scrollToBottom();
        }
    }

    private void setTitle() {
        getActivity().setTitle(user.username());
    }

    private void setListView() {
        mListView = (ListView) getView().findViewById(R.id.messages);
    }

    private void addAdapter() {
        // clickListener routes row clicks, including the more, image, block and profile buttons,
        // to onClick.
        mAdapter = new MessageThreadAdapter(getActivity());
        mAdapter.user = user;
        mAdapter.messages = mMessages;
        mAdapter.hasMore = mHasMore;
        mAdapter.isBlocked = mIsBlocked;
        mAdapter.clickListener = this;
        mListView.setAdapter(mAdapter);
    }

    private void updateAdapter() {
        mAdapter.user = user;
        mAdapter.messages = mMessages;
        mAdapter.hasMore = mHasMore;
        mAdapter.isBlocked = mIsBlocked;
        mAdapter.notifyDataSetChanged();
    }

    private void getScrollOffset() {
        int firstPosition = mListView.getFirstVisiblePosition();
        mScrollPosition = mListView.getLastVisiblePosition();
        View v = mListView.getChildAt(mScrollPosition - firstPosition);
        // Keeps the top offset of the last visible row, or 0 if its child view is missing, along
        // with the message count before the load.
        mScrollOffset = (v == null) ? 0 : v.getTop();
        mScrollPreMessagesLength=mMessages.size();
    }

    private void setScrollOffset() {
        // Example: 20 messages grow to 30 with has_more true, giving a delta of 10. With has_more
        // false the delta is 9. The saved row moves down by the delta and keeps its top offset.
        int delta = mMessages.size() - mScrollPreMessagesLength - (mHasMore ? 0 : 1);
        mListView.setSelectionFromTop(mScrollPosition + delta, mScrollOffset);
    }

    private Message getMessage(int id) {
        Message message = null;

        // message is set back to null after each miss, so null is returned when no id matches.
        for (Iterator<Message>itr = mMessages.iterator();itr.hasNext();) {
            message = itr.next();
            if (message.id() == id) break;
            message = null;
        }

        return message;
    }

    /**
     * Linear scan that returns the index, or -1 when the id is absent.
     */
    private int getMessagePosition(int id) {
        for (int i = 0, l = mMessages.size(); i < l; i++) {
            Message message =  mMessages.get(i);
            if (message.id() == id) return i;
        }

        return -1;
    }

    private boolean isScrollAtBottom() {
        // Compares against the adapter's count, so the bottom means the adapter's last row.
        return mListView.getLastVisiblePosition() == mAdapter.getCount() - 1;
    }

    private void scrollToBottom() {
        mListView.setSelection(mAdapter.getCount() - 1);
    }
}
