/*
 * Polls the server for the logged-in user's notifications on the main looper and posts one bus
 * event per recognised notification. start registers the single instance on the bus and, if
 * someone is logged in, begins the loop; login and signup events start it and logout stops it.
 * Each poll runs sPoll, which calls the client, and the reply, success or failure, schedules the
 * next poll after POLL_INTERVAL while streaming is on.
 */
package com.dalsaria.melt.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.events.ActivityNotificationEvent;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.FriendAcceptanceNotificationEvent;
import com.dalsaria.melt.events.FriendRequestNotificationEvent;
import com.dalsaria.melt.events.LiveMessageNotificationEvent;
import com.dalsaria.melt.events.LiveMessageViewedNotificationEvent;
import com.dalsaria.melt.events.LoginEvent;
import com.dalsaria.melt.events.LogoutEvent;
import com.dalsaria.melt.events.MeltLocalGemsNotificationEvent;
import com.dalsaria.melt.events.MessageNotificationEvent;
import com.dalsaria.melt.events.SignupEvent;
import com.dalsaria.melt.models.Message;
import com.dalsaria.melt.objects.AnJSONObject;
import com.squareup.otto.Subscribe;

/**
 * Streams the logged-in user's new notifications while the app runs: it polls the server and
 * posts the event of each notification by its type. While it streams, a push plays no sound.
 */
public class NotificationService {
    /**
     * Milliseconds between a reply and the next request, so polls come every 3 s plus the
     * request's own time.
     */
    private static final int POLL_INTERVAL = 3000;

    /**
     * Volatile so the flag written by the login and logout handlers is seen by the client
     * callbacks; it gates both rescheduling and posting.
     */
    private static volatile boolean sIsStreaming;
    private static Context sContext;
    private static Handler sHandler;
    private static NotificationService sInstance;

    private static final Runnable sPoll = new Runnable() {
        @Override
        public void run() {
            handleGetNotificationsApi();
        }
    };

    public static void start(Context context) {
        // Later calls are ignored, so the first context is the one every poll uses.
        if (sInstance == null) {
            sInstance = new NotificationService();
            sContext = context;
            sHandler = new Handler(Looper.getMainLooper());
            // The bus handlers are registered only after sHandler exists, so onLogin and onLogout
            // never see it null.
            EventBus.getInstance().register(sInstance);

            if (AuthService.isLoggedIn()) {
                startStreaming();
            }
        }
    }

    public static boolean isStreaming() {
        return sIsStreaming;
    }

    @Subscribe
    public static void onLogin(LoginEvent event) {
        startStreaming();
    }

    @Subscribe
    public static void onSignup(SignupEvent event) {
        startStreaming();
    }

    @Subscribe
    public static void onLogout(LogoutEvent event) {
        sIsStreaming = false;
        // Clearing the flag stops an in-flight reply from rescheduling; removing the queued poll
        // stops one that is waiting.
        sHandler.removeCallbacks(sPoll);
    }

    private static void startStreaming() {
        sIsStreaming = true;
        // Dropping a queued poll first keeps a repeated login or signup from adding a second
        // queued one.
        sHandler.removeCallbacks(sPoll);
        sHandler.post(sPoll);
    }

    private static void handleGetNotificationsApi() {
        Client.user_getNotifications(sContext, new ClientHandler() {
            @Override
            public void onSuccess(AnJSONObject result) {
                for (Message message : result.getMessages("data")) {
                    // Checked per message, so a logout during a batch stops posting the rest of
                    // it.
                    if (sIsStreaming) {
                        postNotification(message);
                    }
                }
                scheduleNext();
            }

            @Override
            public HandlerType onFailure(int errorCode) {
                // Failures are retried on the next tick with the error kept quiet.
                scheduleNext();
                return HandlerType.SUPPRESS_ERROR;
            }
        });
    }

    private static void scheduleNext() {
        if (sIsStreaming) {
            sHandler.postDelayed(sPoll, POLL_INTERVAL);
        }
    }

    /**
     * The first matching type wins; a post, repost or join all become ActivityNotificationEvent,
     * and a type none of the checks match posts nothing.
     */
    private static void postNotification(Message message) {
        Object event = null;
        if (message.isTypeMessage()) {
            event = new MessageNotificationEvent(message);
        } else if (message.isTypeLiveMessage()) {
            event = new LiveMessageNotificationEvent(message);
        } else if (message.isTypeLiveMessageViewed()) {
            event = new LiveMessageViewedNotificationEvent(message);
        } else if (message.isTypeFriendRequest()) {
            event = new FriendRequestNotificationEvent(message);
        } else if (message.isTypeFriendAcceptance()) {
            event = new FriendAcceptanceNotificationEvent(message);
        } else if (message.isTypeFriendPost() || message.isTypeFriendRepost() || message.isTypeFriendJoin()) {
            event = new ActivityNotificationEvent(message);
        } else if (message.isTypeMeltLocalGems()) {
            event = new MeltLocalGemsNotificationEvent(message);
        }
        if (event != null) {
            EventBus.getInstance().post(event);
        }
    }
}
