/*
 * Holds the message feed as two parallel lists, friends and messages, where index i of each
 * belongs to one thread, ordered with the newest activity first. startLoad resets all state and
 * fetches the first page; loadMore and reload fetch by cursor, and bus subscribers move a thread
 * to the front whenever a message arrives or is sent. Outgoing messages are queued and sent one at
 * a time, with a progress value posted on the bus and errors shown in the most recently pushed
 * context.
 */
package com.dalsaria.melt.services;

import android.content.Context;

import com.dalsaria.melt.R;
import com.dalsaria.melt.alerts.SimpleAlert;
import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.events.ComplimentEvent;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.FriendAcceptanceNotificationEvent;
import com.dalsaria.melt.events.FriendAddedEvent;
import com.dalsaria.melt.events.FriendLikedEvent;
import com.dalsaria.melt.events.FriendRequestNotificationEvent;
import com.dalsaria.melt.events.FriendRequestSentEvent;
import com.dalsaria.melt.events.LiveDidPostEvent;
import com.dalsaria.melt.events.LoginEvent;
import com.dalsaria.melt.events.MessageFeedDidLoadEvent;
import com.dalsaria.melt.events.MessageFeedDidLoadFailureEvent;
import com.dalsaria.melt.events.MessageFeedDidUpdateEvent;
import com.dalsaria.melt.events.MessageNotificationEvent;
import com.dalsaria.melt.events.MessagePostRequestEvent;
import com.dalsaria.melt.events.MessagePostedEvent;
import com.dalsaria.melt.events.MessageProgressEvent;
import com.dalsaria.melt.events.MessageThreadReadEvent;
import com.dalsaria.melt.events.MessageThreadRemovedEvent;
import com.dalsaria.melt.events.SignupEvent;
import com.dalsaria.melt.fragments.MessageThreadFragment;
import com.dalsaria.melt.models.Message;
import com.dalsaria.melt.models.User;
import com.dalsaria.melt.objects.AnJSONObject;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class MessagesService {
    /**
     * Turns true once a feed response arrives, failure included.
     */
    public static boolean isLoaded;

    public static ArrayList<User> friends;
    public static ArrayList<Message> messages;

    public static boolean hasMore;

    private static String sCursor;

    /**
     * The queue, progress and error contexts are created only in startLoad; sProgress stays
     * between 30 and 99 while sends are pending and is 100 when idle.
     */
    private static ArrayList<MessagePostRequestEvent> sRequests;
    private static boolean sIsProcessing;
    private static int sProgress;
    private static ArrayList<Context> sErrorContexts;

    private static MessagesService sInstance;

    public static void start() {
        if (sInstance == null) {
            sInstance = new MessagesService();
            EventBus.getInstance().register(sInstance);

            if (AuthService.isLoggedIn()) {
                startLoad();
            }
        }
    }

    @Subscribe
    public static void onSignup(SignupEvent event) {
        startLoad();
    }

    @Subscribe
    public static void onLogin(LoginEvent event) {
        startLoad();
    }

    @Subscribe
    public static void onMessageNotification(MessageNotificationEvent event) {
        Message message = event.message;
        User user = message.user();

        // A message counts as unread when no thread is open or the open thread is with another
        // user; that result is passed on as isUnread.
        boolean isActive = (MessageThreadFragment.activeInstance == null) || (MessageThreadFragment.activeInstance.user.id() != user.id());

        handleNewMessage(message, user, isActive);
    }

    @Subscribe
    public static void onFriendRequestNotification(FriendRequestNotificationEvent event) {
        handleNewMessage(event.message, event.message.user(), false);
    }

    @Subscribe
    public static void onFriendAcceptanceNotification(FriendAcceptanceNotificationEvent event) {
        handleNewMessage(event.message, event.message.user(), false);
    }

    @Subscribe
    public static void onMessagePosted(MessagePostedEvent event) {
        // This also receives the event handleMessageApiSuccess posts for each sent message, which
        // is how a sent message moves its thread to the front.
        handleNewMessage(event.message, event.friend, false);
    }

    @Subscribe
    public static void onFriendAdded(FriendAddedEvent event) {
        handleNewMessage(event.message, event.friend, false);
    }

    @Subscribe
    public static void onFriendRequestSent(FriendRequestSentEvent event) {
        handleNewMessage(event.message, event.friend, false);
    }

    @Subscribe
    public static void onFriendLiked(FriendLikedEvent event) {
        handleNewMessage(event.message, event.friend, false);
    }

    @Subscribe
    public static void onCompliment(ComplimentEvent event) {
        handleNewMessage(event.message, event.post.user(), false);
    }

    @Subscribe
    public void onLiveDidPost(LiveDidPostEvent event) { handleNewMessage(event.message, event.friend, false); }

    @Subscribe
    public static void onMessageThreadRead(MessageThreadReadEvent event) {
        handleMarkMessageThreadReadApi(event.userId);
    }

    @Subscribe
    public static void onMessagePostRequest(MessagePostRequestEvent event) {
        sRequests.add(event);
        handleEvents();
    }

    private static void startLoad() {
        isLoaded = false;
        hasMore = false;

        // An empty cursor marks a first-page load; the success handler clears both lists only in
        // that case.
        sCursor = "";

        friends = new ArrayList<>();
        messages = new ArrayList<>();

        sRequests = new ArrayList<>();
        sIsProcessing = false;
        sProgress = 100;
        sErrorContexts = new ArrayList<>();

        handleGetMessageFeedApi();
    }

    public static void loadMore() {
        handleGetMessageFeedApi();
    }

    /**
     * Unlike startLoad, the lists are kept until the response arrives, so the current feed stays
     * visible during a reload.
     */
    public static void reload() {
        isLoaded = false;
        hasMore = false;

        sCursor = "";

        handleGetMessageFeedApi();
    }

    /**
     * Linear search by id; the returned index is valid in messages too, and -1 means absent.
     */
    public static int getFriendPosition(int friendId) {
        for (User friend : friends) {
            if (friend.id() == friendId) {
                return friends.indexOf(friend);
            }
        }

        return -1;
    }

    public static void deleteFriend(int position) {
        User friend = friends.get(position);
        int friendId = friend.id();

        // The server call is only started here; the local lists change regardless of its outcome,
        // after the removal event is posted, so synchronous subscribers still see the friend at
        // position.
        handleRemoveMessageFeedApi(friendId);

        MessageThreadRemovedEvent event = new MessageThreadRemovedEvent(friendId);
        EventBus.getInstance().post(event);

        friends.remove(position);
        messages.remove(position);
    }

    public static int getProgress() {
        return sProgress;
    }

    /**
     * Contexts form a stack with the newest at index 0; each push needs a matching pop, and
     * popping an empty stack throws.
     */
    public static void pushErrorContext(Context context) {
        sErrorContexts.add(0, context);
    }

    public static void popErrorContext() {
        sErrorContexts.remove(0);
    }

    private static void handleGetMessageFeedApi() {
        ClientHandler handler = new ClientHandler() {
            @Override
            public void onSuccess(AnJSONObject json) {
                isLoaded = true;

                if (sCursor.equals("")) {
                    friends.clear();
                    messages.clear();
                }

                AnJSONObject data = json.getJSONObject("data");

                ArrayList<User> newFriends = data.getUsers("friends");
                ArrayList<Message> newMessages = data.getMessages("messages");
                hasMore = data.getBoolean("has_more");
                sCursor = data.getString("cursor");

                // Friends already present, such as overlap between pages, are not added again, yet
                // their missed data is still set; every data array is indexed by the friend's
                // position in this page.
                for (User friend : newFriends) {
                    int position = newFriends.indexOf(friend);
                    int friendId = friend.id();

                    if (getFriendPosition(friendId) == -1) {
                        Message message = newMessages.get(position);

                        friends.add(friend);
                        messages.add(message);
                    }

                    LiveService.setMissedMisDateForRecipient(friendId, data.getJSONArray("missed_mis_for_recipient").getInts(position), data.getInts("missed_date_for_recipient").get(position));
                    LiveService.setMissedMisDateForSender(friendId, data.getJSONArray("missed_mis_for_sender").getInts(position), data.getInts("missed_date_for_sender").get(position));
                }

                MessageFeedDidLoadEvent event = new MessageFeedDidLoadEvent();
                EventBus.getInstance().post(event);
            }

            @Override
            public HandlerType onFailure(int errorCode) {
                // Failure still sets isLoaded so a loading view can end; the lists are left
                // unchanged.
                isLoaded = true;

                MessageFeedDidLoadFailureEvent event = new MessageFeedDidLoadFailureEvent();
                EventBus.getInstance().post(event);

                return HandlerType.SUPPRESS_ERROR;
            }
        };

        Client.user_getMessageFeed(sCursor, null, handler);
    }

    /**
     * An image message takes two calls: the upload returns a filename, which handleMessageImageApi
     * then sends to the friend; failure at either step takes the shared failure path.
     */
    private static void handleUploadImageApi(final User friend, byte[] data) {
        ClientHandler handler = new ClientHandler() {
            @Override
            public void onSuccess(AnJSONObject json) {
                AnJSONObject data = json.getJSONObject("data");

                String filename = data.getString("filename");

                handleMessageImageApi(friend, filename);
            }

            @Override
            public HandlerType onFailure(int errorCode) {
                return handleMessageApiFailure(errorCode);
            }
        };

        Client.user_uploadImage(data, null, handler);
    }

    private static void handleMessageTextApi(final User friend, String content) {
        ClientHandler handler = new ClientHandler() {
            @Override
            public void onSuccess(AnJSONObject json) {
                handleMessageApiSuccess(friend, json);
            }

            @Override
            public HandlerType onFailure(int errorCode) {
                return handleMessageApiFailure(errorCode);
            }
        };

        Client.user_messageText(friend.id(), content, null, handler);
    }

    private static void handleMessageImageApi(final User friend, String filename) {
        ClientHandler handler = new ClientHandler() {
            @Override
            public void onSuccess(AnJSONObject json) {
                handleMessageApiSuccess(friend, json);
            }

            @Override
            public HandlerType onFailure(int errorCode) {
                return handleMessageApiFailure(errorCode);
            }
        };

        Client.user_messageImage(friend.id(), filename, null, handler);
    }

    private static void handleMarkMessageThreadReadApi(int friendId) {
        ClientHandler handler = new ClientHandler() {};

        Client.user_markMessageThreadRead(friendId, null, handler);
    }

    private static void handleRemoveMessageFeedApi(int friendId) {
        ClientHandler handler = new ClientHandler() {};

        Client.user_removeMessageFeed(friendId, null, handler);
    }

    // Helpers
    private static void handleNewMessage(Message message, User friend, boolean isUnread) {
        // Removing any existing entry first keeps one entry per friend; the pair is then inserted
        // at index 0 so the thread leads the feed.
        int friendPosition = MessagesService.getFriendPosition(friend.id());

        if (friendPosition >= 0) {
            friends.remove(friendPosition);
            messages.remove(friendPosition);
        }

        friends.add(0, friend);
        messages.add(0, message);

        MessageFeedDidUpdateEvent event = new MessageFeedDidUpdateEvent();
        EventBus.getInstance().post(event);
    }

    private static void handleEvents() {
        // Only one request is in flight; requests arriving meanwhile just join the queue and are
        // picked up when the current one ends.
        if (sIsProcessing) {
            return;
        }

        int count = sRequests.size();

        // Progress is computed before the next request is removed. One request from idle sets 30;
        // if two more were queued meanwhile, its completion gives 30 + 70/3 = 53 with integer
        // division, the next 53 + 47/2 = 76, and an empty queue resets to 100.
        if (count != 0) {
            if (sProgress == 100) {
                sProgress = 30;
            } else {
                sProgress = sProgress + (100 - sProgress) / (count + 1);
            }
        } else {
            sProgress = 100;
        }

        MessageProgressEvent event = new MessageProgressEvent(sProgress);
        EventBus.getInstance().post(event);

        if (count != 0) {
            sIsProcessing = true;

            // The oldest request is taken first, so messages arrive in the order they were sent.
            MessagePostRequestEvent request = sRequests.remove(0);

            User friend = request.friend;
            String content = request.content;
            byte[] image = request.image;

            // A request with null content is an image message.
            if (content == null) {
                handleUploadImageApi(friend, image);
            } else {
                handleMessageTextApi(friend, content);
            }
        }
    }

    private static void handleMessageApiSuccess(User friend, AnJSONObject json) {
        Message message = json.getMessage("data");

        MessagePostedEvent event = new MessagePostedEvent(friend, message);
        EventBus.getInstance().post(event);

        // Clearing the flag and calling handleEvents sends the next queued request, or posts
        // progress 100 if none remain.
        sIsProcessing = false;
        handleEvents();
    }

    private static ClientHandler.HandlerType handleMessageApiFailure(int errorCode) {
        // The queue advances before any alert, so a failed request is dropped, not retried.
        sIsProcessing = false;
        handleEvents();

        // For 2008 only the banned alert is shown, for any other code the generic one. With no
        // pushed context, no alert is shown.
        if (sErrorContexts.size() > 0) {
            switch (errorCode) {
                case 2008:
                    new SimpleAlert(sErrorContexts.get(0), R.string.alert_messages_create_banned);
                    return ClientHandler.HandlerType.SUPPRESS_ERROR;
            }

            new SimpleAlert(sErrorContexts.get(0), R.string.alert_messages_create);
        }

        return ClientHandler.HandlerType.SUPPRESS_ERROR;
    }
}
