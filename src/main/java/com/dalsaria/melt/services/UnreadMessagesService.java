package com.dalsaria.melt.services;

import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.LoginEvent;
import com.dalsaria.melt.events.LogoutEvent;
import com.dalsaria.melt.events.MessageNotificationEvent;
import com.dalsaria.melt.events.MessageThreadReadEvent;
import com.dalsaria.melt.events.MessageThreadRemovedEvent;
import com.dalsaria.melt.events.SignupEvent;
import com.dalsaria.melt.events.UnreadMessagesDidLoadEvent;
import com.dalsaria.melt.events.UnreadMessagesDidLoadFailureEvent;
import com.dalsaria.melt.events.UnreadMessagesDidUpdateCountEvent;
import com.dalsaria.melt.fragments.MessageThreadFragment;
import com.dalsaria.melt.objects.AnJSONObject;
import com.squareup.otto.Subscribe;

import java.util.HashSet;

/**
 * The ids of the friends whose threads have unread messages. Loaded from the server, then kept
 * current from notifications and read or removed threads.
 */
public class UnreadMessagesService {
    /**
     * Set once a load has finished, successfully or not.
     */
    public static boolean isLoaded;

    private static HashSet<Integer> sUnreadFriendIds = new HashSet<Integer>();
    private static UnreadMessagesService sInstance;

    public static void start() {
        if (sInstance == null) {
            sInstance = new UnreadMessagesService();
            EventBus.getInstance().register(sInstance);

            if (AuthService.isLoggedIn()) {
                reload();
            }
        }
    }

    public static HashSet<Integer> getUnreadFriendIds() {
        return sUnreadFriendIds;
    }

    public static boolean hasUnread(int friendId) {
        return sUnreadFriendIds.contains(friendId);
    }

    public static void reload() {
        Client.user_getUnreadFriendIds(null, new ClientHandler() {
            @Override
            public void onSuccess(AnJSONObject result) {
                sUnreadFriendIds = new HashSet<Integer>(result.getInts("data"));
                isLoaded = true;
                EventBus.getInstance().post(new UnreadMessagesDidLoadEvent());
                EventBus.getInstance().post(new UnreadMessagesDidUpdateCountEvent());
            }

            @Override
            public HandlerType onFailure(int errorCode) {
                isLoaded = true;
                EventBus.getInstance().post(new UnreadMessagesDidLoadFailureEvent());
                return HandlerType.SUPPRESS_ERROR;
            }
        });
    }

    @Subscribe
    public static void onLogin(LoginEvent event) {
        reload();
    }

    @Subscribe
    public static void onSignup(SignupEvent event) {
        reload();
    }

    @Subscribe
    public static void onLogout(LogoutEvent event) {
        isLoaded = false;
        sUnreadFriendIds = new HashSet<Integer>();
    }

    @Subscribe
    public static void onMessageNotification(MessageNotificationEvent event) {
        int userId = event.message.user().id();
        // A message into the open thread is read as it arrives.
        if (MessageThreadFragment.activeInstance == null || MessageThreadFragment.activeInstance.user.id() != userId) {
            update(sUnreadFriendIds.add(userId));
        }
    }

    @Subscribe
    public static void onMessageThreadRead(MessageThreadReadEvent event) {
        update(sUnreadFriendIds.remove(event.userId));
    }

    @Subscribe
    public static void onMessageThreadRemoved(MessageThreadRemovedEvent event) {
        update(sUnreadFriendIds.remove(event.userId));
    }

    private static void update(boolean changed) {
        if (changed) {
            EventBus.getInstance().post(new UnreadMessagesDidUpdateCountEvent());
        }
    }
}
