/*
 * Holds the user's most recent post in a public static field, mirrored in preferences under one
 * key. start registers once and, when logged in, loads the cached post before asking the server,
 * so readers see the disk copy until the reply arrives. A PostedEvent replaces the post at once, a
 * successful fetch replaces it and announces it with UserLastPostLoadedEvent, and logout clears
 * both the field and the stored copy.
 */
package com.dalsaria.melt.services;

import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.LoginEvent;
import com.dalsaria.melt.events.LogoutEvent;
import com.dalsaria.melt.events.PostedEvent;
import com.dalsaria.melt.events.UserLastPostLoadedEvent;
import com.dalsaria.melt.models.Post;
import com.dalsaria.melt.objects.AnJSONObject;
import com.squareup.otto.Subscribe;

public class LastPostService {

    public static Post post;

    private static LastPostService sInstance;

    public static void start() {
        if (sInstance == null) {
            sInstance = new LastPostService();

            EventBus.getInstance().register(sInstance);

            if (AuthService.isLoggedIn()) {
                loadFromDisk();
                handleGetLastPostApi();
            }
        }
    }

    @Subscribe
    public static void onLogin(LoginEvent event) {
        // Login only asks the server, so after logout's clear the field stays null until the reply
        // arrives.
        handleGetLastPostApi();
    }

    @Subscribe
    public static void onLogout(LogoutEvent event) {
        clear();
    }

    @Subscribe
    public static void onPosted(PostedEvent event) {
        post = event.post;

        saveToDisk();
    }

    private static void handleGetLastPostApi() {
        Client.user_getLastPost(null, new ClientHandler(){
            @Override
            public void onSuccess(AnJSONObject data) {
                // The field is assigned even when the reply has no post, which leaves it null
                // while the disk copy stays and no event is sent.
                post = data.getPost("data");

                if (post != null) {
                    saveToDisk();

                    EventBus.getInstance().post(new UserLastPostLoadedEvent(post));
                }
            }
        });
    }

    private static void loadFromDisk() {
        post = PrefService.getPost("user_last_post");
    }

    private static void saveToDisk() {
        PrefService.putPost("user_last_post", post);
    }

    private static void clear() {
        post = null;
        PrefService.remove("user_last_post");
    }

}
