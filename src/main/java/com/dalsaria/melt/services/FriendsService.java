/*
 * Keeps a local friend list, stored through FriendsDataSource, in step with the server and with
 * events on the app's event bus. start creates the single instance once, registers it for Otto
 * events and, when a user is already logged in, pulls the whole list; signup and login do the
 * same, and logout empties the store. The list is fetched page by page, with the static cursor and
 * has-more flag carrying state from one response to the next request, so reset must run before a
 * fresh fetch. A newly added or accepted friend is stored only after the server reports that
 * friend's notification setting. All reads go straight to the data source, so start must have run
 * first.
 */
package com.dalsaria.melt.services;

import android.content.Context;

import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.datasource.FriendsDataSource;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.FriendAcceptanceNotificationEvent;
import com.dalsaria.melt.events.FriendAddedEvent;
import com.dalsaria.melt.events.FriendNotificationChangedEvent;
import com.dalsaria.melt.events.LoginEvent;
import com.dalsaria.melt.events.LogoutEvent;
import com.dalsaria.melt.events.SignupEvent;
import com.dalsaria.melt.events.UnfriendEvent;
import com.dalsaria.melt.models.User;
import com.dalsaria.melt.objects.AnJSONObject;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class FriendsService {

    /**
     * Guards start: only the first call sets the context, the data source and the bus
     * registration, and later calls do nothing even with another context.
     */
    private static FriendsService sInstance;

    private static Context sContext;
    private static FriendsDataSource sFriendDataSource;

    private static boolean sHasMore = false;
    /**
     * Holds the cursor the last page returned, which is sent back to get the next page; reset puts
     * it and sHasMore back to their starting values.
     */
    private static String sCursor = "";

    public static void start(Context context) {
        if (sInstance == null) {
            sInstance = new FriendsService();

            sContext = context;

            sFriendDataSource = new FriendsDataSource(sContext);

            EventBus.getInstance().register(sInstance);

            if (AuthService.isLoggedIn()) {
                // Paging is reset before the first request so it starts from the beginning and
                // does not continue an old cursor.
                reset();
                handleGetFriendsApi();
            }
        }
    }

    @Subscribe
    public static void onSignup(SignupEvent event) {
        // Signup and login both restart paging and refetch the list, as start does for an existing
        // session.
        reset();
        handleGetFriendsApi();
    }

    @Subscribe
    public static void onLogin(LoginEvent event) {
        reset();
        handleGetFriendsApi();
    }

    @Subscribe
    public static void onLogout(LogoutEvent event) {
        clearFriends();
    }

    @Subscribe
    public static void onUnfriend(UnfriendEvent event) {
        User friend = event.friend;

        // Only the local row is removed here; no server call is made.
        sFriendDataSource.deleteFriend(friend.id());
    }

    @Subscribe
    public static void onFriendAdded(FriendAddedEvent event) {
        final User friend = event.friend;

        // The friend is stored once the notification lookup returns, whether it succeeds or fails.
        handleGetActivityNotificationInfoApi(friend);
    }

    @Subscribe
    public static void onFriendAcceptanceNotification(FriendAcceptanceNotificationEvent event) {
        User friend = event.message.user();

        handleGetActivityNotificationInfoApi(friend);
    }

    @Subscribe
    public static void onFriendNotificationChanged(FriendNotificationChangedEvent event) {
        int friendId = event.friendId;
        Boolean isNotificationOn = event.isNotificationOn;

        sFriendDataSource.updateNotification(friendId, isNotificationOn);
    }

    /**
     * Filtering and sorting happen in the data source; this only passes the arguments through.
     */
    public static FriendsDataSource.Friends getFriendsSortByUsername(String filter, String username) {
        return sFriendDataSource.getFriendListSortByUsername(filter, username);
    }

    public static FriendsDataSource.Friends getFriendsSortByNotification(Boolean isNotificationOn, String username) {
        return sFriendDataSource.getFriendListSortByNotification(isNotificationOn, username);
    }

    public static int getFriendsCount() {
        return sFriendDataSource.getFriendsCount();
    }

    /**
     * Each successful page is added to the store, and while the server reports more, the method
     * calls itself with the new cursor, so pages are requested one after another and never in
     * parallel. Failures use the default ClientHandler behaviour, and no retry starts from here.
     */
    private static void handleGetFriendsApi() {
        Client.user_getFriendFeedWithoutSorting(sCursor, null, new ClientHandler(){
            @Override
            public void onSuccess(AnJSONObject data) {
                AnJSONObject jsonObject = data.getJSONObject("data");

                ArrayList<User> friendList = new ArrayList<User>();
                ArrayList<Boolean> isNotificationOnList = new ArrayList<Boolean>();

                // The friends and their notification flags arrive as two separate arrays and are
                // passed side by side to addFriends.
                friendList = jsonObject.getUsers("friends");
                isNotificationOnList = jsonObject.getBooleans("is_activity_notification_on");

                sHasMore = jsonObject.getBoolean("has_more");
                // The cursor is updated before the recursive call below reads it.
                sCursor = jsonObject.getString("cursor");

                // sHasMore is passed along so the data source knows whether more pages will
                // follow.
                sFriendDataSource.addFriends(friendList, isNotificationOnList, sHasMore);

                if (sHasMore) {
                    handleGetFriendsApi();
                }
            }
        });
    }

    private static void handleGetActivityNotificationInfoApi(final User friend) {
        Client.user_getActivityNotificationInfo(friend.id(), null, new ClientHandler() {
            @Override
            public void onSuccess(AnJSONObject data) {
                AnJSONObject jsonObject = data.getJSONObject("data");

                // The server reports whether the friend's activity is hidden, and notification is
                // its negation: hidden false stores the friend with notifications on.
                insertFriend(friend, !jsonObject.getBoolean("hidden"));
            }

            @Override
            public HandlerType onFailure(int errorCode) {
                // Even on failure the friend is still stored, with notifications off.
                insertFriend(friend, false);

                return HandlerType.SHOW_ERROR;
            }
        });
    }

    /**
     * The local flags for every friend change only after the server accepts the new state, and the
     * caller's Execute hears onSuccess after that update or onFailed on error.
     */
    public static void handleSetActivitiesNotificationApi(final boolean state, final Execute execute) {
        Client.setActivitiesNotificationInfo(state, null, new ClientHandler() {
            @Override
            public void onSuccess(AnJSONObject data) {
                sFriendDataSource.updateNotifications(state);

                execute.onSuccess();
            }

            @Override
            public HandlerType onFailure(int errorCode) {
                execute.onFailed();

                return HandlerType.SHOW_ERROR;
            }
        });
    }

    private static void reset() {
        sHasMore = false;
        sCursor = "";
    }

    private static void clearFriends() {
        sFriendDataSource.clearFriends();
    }

    private static void insertFriend(User friend, Boolean isNotificationOn) {
        // friend.image() is dereferenced, so a friend without an image throws here.
        sFriendDataSource.addFriend(friend.id(), friend.username(), friend.hasGem(), friend.location(), friend.isVerified(), friend.image().link(), isNotificationOn);
    }

    /**
     * Callback a caller passes to handleSetActivitiesNotificationApi to learn how the server call
     * ended.
     */
    public interface Execute {
        void onSuccess();

        void onFailed();
    }

}
