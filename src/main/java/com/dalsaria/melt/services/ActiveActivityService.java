/*
 * Tracks the activity currently in front and keeps a rolling log of the last five push and pop
 * calls. Crashlytics stores that log under "last_activities". All of the state is static and
 * shared; start only registers one instance on the event bus.
 */
package com.dalsaria.melt.services;

import android.app.Activity;
import android.text.TextUtils;

import com.dalsaria.melt.events.EventBus;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

public class ActiveActivityService {

    private static ArrayList<String> sHistory = new ArrayList<>();
    private static Activity sActivity;
    private static ActiveActivityService sInstance;

    public static void start() {
        if (sInstance==null) {
            sInstance = new ActiveActivityService();
            EventBus.getInstance().register(sInstance);
        }
    }

    public static void push(Activity activity) {
        sActivity = activity;
        String className = activity.getClass().toString();
        sHistory.add("push "+className);
        // Removing the oldest entry after each add keeps the log at five entries; a sixth entry
        // evicts the first.
        if (sHistory.size()>5) sHistory.remove(0);
        Crashlytics.setString("last_activities", TextUtils.join(", ", sHistory));
    }

    public static void pop(Activity activity) {
        // Clears the active activity only if it is the one being popped. A late pop from an older
        // activity after a newer push leaves the newer one active.
        if (sActivity == activity) sActivity = null;
        String className = activity.getClass().toString();
        sHistory.add("pop "+className);
        if (sHistory.size()>5) sHistory.remove(0);
        Crashlytics.setString("last_activities", TextUtils.join(", ", sHistory));
    }

    public static Activity getActive() {
        return sActivity;
    }

    public static boolean hasActive() {
        return getActive()!=null;
    }
}
