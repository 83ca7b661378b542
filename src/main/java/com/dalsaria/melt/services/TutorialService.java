package com.dalsaria.melt.services;

import android.content.Context;
import android.content.Intent;

import com.dalsaria.melt.PostReplyTutorialActivity;
import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.MatchApiFinishEvent;
import com.dalsaria.melt.events.StarterTutorialShowEvent;
import com.dalsaria.melt.objects.AnJSONObject;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

/**
 * Remembers which tutorials were shown. The starter tutorial is handed, once, to the first screen
 * that subscribes to it; the post-reply tutorial opens after the first match.
 */
public class TutorialService {
    public static boolean hasShownStarterTutorial;
    public static boolean hasShownPostReplyTutorial;
    public static boolean hasShownLiveTutorial;
    public static boolean hasShownLiveMissedTutorial;

    private static TutorialService sInstance;
    private static Context sContext;

    public static void start(Context context) {
        if (sInstance == null) {
            sInstance = new TutorialService();
            sContext = context.getApplicationContext();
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

    @Subscribe
    public static void onMatchApiFinish(MatchApiFinishEvent event) {
        if (!hasShownPostReplyTutorial) {
            handleGetPostReplyTutorialApi();
        }
    }

    private static void handleGetPostReplyTutorialApi() {
        Client.public_getPostReplyTutorial(null, new ClientHandler() {
            @Override
            public void onSuccess(AnJSONObject result) {
                Intent intent = new Intent(sContext, PostReplyTutorialActivity.class);
                intent.putExtra("image", result.getJSONObject("data").getImage("image").toString());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sContext.startActivity(intent);
            }
        });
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
