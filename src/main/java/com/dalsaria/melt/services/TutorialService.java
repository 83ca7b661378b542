package com.dalsaria.melt.services;

import android.content.Context;

import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.StarterTutorialShowEvent;
import com.squareup.otto.Produce;

/**
 * Remembers which tutorials were shown. The starter tutorial is handed, once, to the first screen
 * that subscribes to it.
 */
public class TutorialService {
    public static boolean hasShownStarterTutorial;
    public static boolean hasShownPostReplyTutorial;
    public static boolean hasShownLiveTutorial;
    public static boolean hasShownLiveMissedTutorial;

    private static TutorialService sInstance;

    public static void start(Context context) {
        if (sInstance == null) {
            sInstance = new TutorialService();
            hasShownStarterTutorial = PrefService.getBoolean("tutorial_starter", false);
            hasShownPostReplyTutorial = PrefService.getBoolean("tutorial_post_reply", false);
            hasShownLiveTutorial = PrefService.getBoolean("tutorial_live", false);
            hasShownLiveMissedTutorial = PrefService.getBoolean("tutorial_live_missed", false);
            EventBus.getInstance().register(sInstance);
        }
    }

    @Produce
    public StarterTutorialShowEvent produceStarterTutorialShow() {
        if (hasShownStarterTutorial || !AuthService.isLoggedIn()) {
            return null;
        }
        hasShownStarterTutorial = true;
        PrefService.putBoolean("tutorial_starter", true);
        return new StarterTutorialShowEvent();
    }

    public static void setPostReplyTutorialDidShow() {
        hasShownPostReplyTutorial = true;
        PrefService.putBoolean("tutorial_post_reply", true);
    }

    public static void setLiveTutorialDidShow() {
        hasShownLiveTutorial = true;
        PrefService.putBoolean("tutorial_live", true);
    }

    public static void setLiveMissedTutorialDidShow() {
        hasShownLiveMissedTutorial = true;
        PrefService.putBoolean("tutorial_live_missed", true);
    }
}
