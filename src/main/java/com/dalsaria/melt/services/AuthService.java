/*
 * Holds the signed-in user, the session string and the auth method, saved through PrefService.
 * start loads them, fetches the method from the server and refreshes a stored user. After that,
 * bus events keep them current. Login and signup set user and session, and a user update replaces
 * only the user. Logout clears everything, and friend changes refetch the user. Other services
 * read user and isLoggedIn, so they depend on start having run.
 */
package com.dalsaria.melt.services;

import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.events.AuthUserUpdatedEvent;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.FriendAcceptanceNotificationEvent;
import com.dalsaria.melt.events.FriendAddedEvent;
import com.dalsaria.melt.events.LoginEvent;
import com.dalsaria.melt.events.LogoutEvent;
import com.dalsaria.melt.events.SignupEvent;
import com.dalsaria.melt.events.UnfriendEvent;
import com.dalsaria.melt.events.UserUpdateEvent;
import com.dalsaria.melt.models.User;
import com.dalsaria.melt.objects.AnJSONObject;
import com.digits.sdk.android.Digits;
import com.squareup.otto.Subscribe;

public class AuthService {

    public enum Method {
        FABRIC,
        MELT,
    }

    /**
     * FABRIC only when the stored or fetched string is exactly "fabric"; anything else gives MELT.
     */
    public static Method method;
    public static User user;

    public static String session;
    private static AuthService sInstance;

    public static void start() {
        if (sInstance==null) {
            sInstance = new AuthService();
            EventBus.getInstance().register(sInstance);

            // Load
            loadFromDisk();

            // Handle
            handleGetAuthMethodApi();

            if (isLoggedIn()) {
                handleGetUserApi();
            }
        }
    }

    @Subscribe public static void onLogin(LoginEvent event) {
        setSession(event.user, event.session);
    }

    @Subscribe public static void onSignup(SignupEvent event) {
        setSession(event.user, event.session);
    }

    @Subscribe public static void onLogout(LogoutEvent event) {
        clearSession();
    }

    @Subscribe public static void onUserUpdate(UserUpdateEvent event) {
        setSession(event.user);
    }

    @Subscribe public static void onFriendAdded(FriendAddedEvent event) {
        handleGetUserApi();
    }

    @Subscribe public static void onUnfriend(UnfriendEvent event) {
        handleGetUserApi();
    }

    @Subscribe public static void onFriendAcceptanceNotification(FriendAcceptanceNotificationEvent event) {
        handleGetUserApi();
    }

    private static void handleGetUserApi() {
        // Reads user.id(), so it assumes a user is set. On success the fresh user is stored, and
        // AuthUserUpdatedEvent tells listeners to read it again.
        Client.user_getUser(user.id(), null, new ClientHandler() {
            @Override
            public void onSuccess(AnJSONObject result) {
                user = result.getUser("data");
                setSession(user);

                EventBus.getInstance().post(new AuthUserUpdatedEvent());
            }
        });
    }

    private static void handleGetAuthMethodApi() {
        Client.auth_method(null, new ClientHandler() {
            @Override
            public void onSuccess(AnJSONObject result) {
                AnJSONObject data = result.getJSONObject("data");
                String methodStr = data.getString("method");

                // Stores the raw string, which start maps again on later launches. A missing
                // "method" field reads as an empty string and maps to MELT.
                saveMethodToDisk(methodStr);
            }
        });
    }

    public static boolean isLoggedIn() {
        // Depends only on user, not on session, so a stored user with no session still counts as
        // logged in.
        return user!=null;
    }

    /**
     * Keeps the current session and replaces only the user, both in memory and in storage.
     */
    private static void setSession(User newUser) {
        user = newUser;
        PrefService.putUser("user", user);
    }

    private static void setSession(User newUser, String newSession) {
        user = newUser;
        session = newSession;

        PrefService.putString("session", session);
        PrefService.putUser("user", user);
    }

    private static void clearSession() {
        user = null;
        session = null;

        PrefService.remove("session");
        PrefService.remove("user");

        // Clear the Digits session on logout
        Digits.getSessionManager().clearActiveSession();
    }

    private static void loadFromDisk() {
        session = PrefService.getString("session");
        user = PrefService.getUser("user");

        String methodStr = PrefService.getString("auth_service_mode");
        // A missing stored mode defaults to MELT.
        method = methodStr==null ? Method.MELT : methodEnumFromString(methodStr);
    }

    private static void saveMethodToDisk(String methodStr) {
        method = methodEnumFromString(methodStr);
        PrefService.putString("auth_service_mode", methodStr);
    }

    private static Method methodEnumFromString(String methodStr) {
        return methodStr.equals("fabric") ? Method.FABRIC : Method.MELT;
    }
}
