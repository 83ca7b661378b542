/*
 * Records which app version ran before the current one and reports the installed version code to
 * the server. On start, updatePrevVersion must read the stored curr_version before
 * updateCurrVersion overwrites it. Login and signup resend the version code. start must run first,
 * because the version getters use the stored context.
 */
package com.dalsaria.melt.services;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.LoginEvent;
import com.dalsaria.melt.events.SignupEvent;
import com.squareup.otto.Subscribe;

public class AppVersionService {

    private static Context sContext;
    private static AppVersionService sInstance;

    public static void start(Context context) {
        if (sInstance==null) {
            sContext = context;
            sInstance = new AppVersionService();
            EventBus.getInstance().register(sInstance);

            updatePrevVersion();
            updateCurrVersion();

            if (AuthService.isLoggedIn()) {
                handleSetAppVersionApi();
            }
        }
    }

    @Subscribe public static void onLogin(LoginEvent event) {
        handleSetAppVersionApi();
    }

    @Subscribe public static void onSignup(SignupEvent event) {
        handleSetAppVersionApi();
    }

    public static boolean hasPrevVersion() {
        return PrefService.contains("prev_version");
    }

    public static int getPrevVersionCode() {
        return PrefService.getInt("prev_version", 0);
    }

    public static int getAppVersionCode() {
        // Stays 0 when the package lookup throws.
        int appVersion = 0;

        try {
            appVersion = sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return appVersion;
    }

    public static String getAppVersionName() {
        String appVersion = "";

        try {
            appVersion = sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return appVersion;
    }

    private static void updatePrevVersion() {
        // Detects an upgrade by comparing version codes. For example, stored 12 with installed 14
        // sets prev_version to 12, while an equal or lower installed code leaves prev_version as
        // it was.
        if (PrefService.contains("curr_version")) {
            int currVersion = getAppVersionCode();
            int recordedCurrVersion = PrefService.getInt("curr_version", 0);

            if (recordedCurrVersion < currVersion) {
                PrefService.putInt("prev_version", recordedCurrVersion);
            }
        }

        else if (AuthService.isLoggedIn()) {
            // With no stored curr_version but a logged-in user, prev_version becomes 0, which
            // makes hasPrevVersion true. A logged-out run with nothing stored records no previous
            // version.
            PrefService.putInt("prev_version", 0);
        }
    }

    private static void updateCurrVersion() {
        int appVersion = getAppVersionCode();
        PrefService.putInt("curr_version", appVersion);
    }

    private static void handleSetAppVersionApi() {
        int appVersion = getAppVersionCode();

        // The empty anonymous handler relies on ClientHandler's default callbacks.
        Client.user_setAppVersion(appVersion, null, new ClientHandler() {});
    }
}
