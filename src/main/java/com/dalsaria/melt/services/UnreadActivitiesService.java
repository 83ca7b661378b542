package com.dalsaria.melt.services;

import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.events.ActivityFeedViewedEvent;
import com.dalsaria.melt.events.ActivityNotificationEvent;
import com.dalsaria.melt.events.ActivityUnreadCountUpdatedEvent;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.LoginEvent;
import com.dalsaria.melt.events.LogoutEvent;
import com.dalsaria.melt.events.SignupEvent;
import com.dalsaria.melt.objects.AnJSONObject;
import com.squareup.otto.Subscribe;

/**
 * The count of activities the user has not seen. Loaded from the server, again on each activity
 * notification, and cleared on the server when the activity feed is viewed.
 */
public class UnreadActivitiesService {
    private static int sCount;
    private static UnreadActivitiesService sInstance;

    public static void start() {
        if (sInstance == null) {
            sInstance = new UnreadActivitiesService();
            EventBus.getInstance().register(sInstance);

            if (AuthService.isLoggedIn()) {
                handleGetCountApi();
            }
        }
    }

    public static int getCount() {
        return sCount;
    }

    @Subscribe
    public static void onLogin(LoginEvent event) {
        handleGetCountApi();
    }

    @Subscribe
    public static void onSignup(SignupEvent event) {
        handleGetCountApi();
    }

    @Subscribe
    public static void onLogout(LogoutEvent event) {
        setCount(0);
    }

    /**
     * The server's count already holds the new activity, so it is read again.
     */
    @Subscribe
    public static void onActivityNotification(ActivityNotificationEvent event) {
        handleGetCountApi();
    }

    @Subscribe
    public static void onActivityFeedViewed(ActivityFeedViewedEvent event) {
        setCount(0);
        Client.user_clearUnreadActivityCount(null, new ClientHandler());
    }

    private static void handleGetCountApi() {
        Client.user_getUnreadActivityCount(null, new ClientHandler() {
            @Override
            public void onSuccess(AnJSONObject result) {
                setCount(result.getJSONObject("data").getInt("count"));
            }
        });
    }

    private static void setCount(int count) {
        if (count != sCount) {
            sCount = count;
            EventBus.getInstance().post(new ActivityUnreadCountUpdatedEvent(count));
        }
    }
}
