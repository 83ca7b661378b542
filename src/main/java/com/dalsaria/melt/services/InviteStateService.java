/*
 * Keeps the flag in a public static field and mirrors it in preferences under one key. Signup sets
 * it to false, and InviteDoneEvent sets it to true, each saving the value; login, or start with a
 * user already logged in, reads it back. Because the read defaults to true, an account with
 * nothing stored counts as having seen the screen. Logout resets the field and removes the key.
 */
package com.dalsaria.melt.services;

import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.InviteDoneEvent;
import com.dalsaria.melt.events.LoginEvent;
import com.dalsaria.melt.events.LogoutEvent;
import com.dalsaria.melt.events.SignupEvent;
import com.squareup.otto.Subscribe;

/**
 * Tracks if the user has been on the invite screen
 */
public class InviteStateService {

    private static InviteStateService sInstance;

    /**
     * Read directly by other code, and only meaningful once start or a login has loaded it.
     */
    public static boolean hasSeenInviteScreen;

    public static void start() {
        if (sInstance == null) {
            sInstance = new InviteStateService();

            EventBus.getInstance().register(sInstance);

            if (AuthService.isLoggedIn()) {
                loadFromDisk();
            }
        }
    }

    @Subscribe
    public static void onSignup(SignupEvent event) {
        hasSeenInviteScreen = false;

        saveToDisk();
    }

    @Subscribe
    public static void onLogin(LoginEvent event) {
        loadFromDisk();
    }

    @Subscribe
    public static void onLogout(LogoutEvent event) {
        clear();
    }

    @Subscribe
    public static void onInviteDone(InviteDoneEvent event) {
        hasSeenInviteScreen = true;

        saveToDisk();
    }

    private static void loadFromDisk() {
        hasSeenInviteScreen = PrefService.getBoolean("invite_screen_seen", true);
    }

    private static void saveToDisk() {
        PrefService.putBoolean("invite_screen_seen", hasSeenInviteScreen);
    }

    private static void clear() {
        hasSeenInviteScreen = false;
        PrefService.remove("invite_screen_seen");
    }

}
