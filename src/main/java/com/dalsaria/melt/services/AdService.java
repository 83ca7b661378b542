/*
 * Decides when an ad may be shown, using a rate from the server. canShowAd counts calls and allows
 * an ad once the count reaches the rate, and adShown resets the count. Rate, count and keywords
 * are static and saved through PrefService. They are refreshed from the server on start, login and
 * signup, and removed from storage on logout.
 */
package com.dalsaria.melt.services;

import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.LoginEvent;
import com.dalsaria.melt.events.LogoutEvent;
import com.dalsaria.melt.events.SignupEvent;
import com.dalsaria.melt.objects.AnJSONObject;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class AdService {

    /**
     * Zero disables ads, since canShowAd only counts while the rate is positive.
     */
    private static int sRate = 0;
    private static int sCount = 0;
    private static ArrayList<String> sKeywords = new ArrayList<>();

    private static AdService sInstance;

    public static void start() {
        if (sInstance==null) {
            sInstance = new AdService();
            EventBus.getInstance().register(sInstance);

            // isLoggedIn sees a stored user only after AuthService.start has loaded it.
            if (AuthService.isLoggedIn()) {
                loadFromDisk();
                handleGetAdInfoApi();
            }
        }
    }

    @Subscribe public static void onSignup(SignupEvent event) {
        handleGetAdInfoApi();
    }

    @Subscribe public static void onLogin(LoginEvent event) {
        handleGetAdInfoApi();
    }

    @Subscribe public static void onLogout(LogoutEvent event) {
        clear();
    }

    public static boolean canShowAd() {
        boolean show = false;

        // With rate 3, the first two calls return false and the third returns true. The count
        // keeps rising, so later calls also return true until adShown resets it.
        if (sRate>0) {
            sCount++;
            saveToDisk();

            if (sCount>=sRate) {
                show = true;
            }
        }

        return show;
    }

    public static void adShown() {
        sCount = 0;
        saveToDisk();
    }

    public static ArrayList<String> getKeywords() {
        return sKeywords;
    }

    private static void handleGetAdInfoApi() {
        Client.user_getAdInfo(null, new ClientHandler() {
            @Override
            public void onSuccess(AnJSONObject result) {
                AnJSONObject data = result.getJSONObject("data");
                sRate = data.getInt("rate");
                sKeywords = data.getStrings("keywords");
                saveToDisk();
            }

            @Override
            public HandlerType onFailure(int errorCode) {
                // Falls back to a rate of 50, leaves the keywords as they were and suppresses the
                // error. The new rate reaches storage on the next canShowAd.
                sRate = 50;
                return HandlerType.SUPPRESS_ERROR;
            }
        });
    }

    private static void loadFromDisk() {
        sRate = PrefService.getInt("ad_service_rate", 50);
        sCount = PrefService.getInt("ad_service_count", 0);
        sKeywords = PrefService.getStrings("ad_service_keywords");
    }

    private static void saveToDisk() {
        PrefService.putInt("ad_service_rate", sRate);
        PrefService.putInt("ad_service_count", sCount);
        PrefService.putStrings("ad_service_keywords", sKeywords);
    }

    /**
     * Removes only the stored keys; the in-memory rate, count and keywords keep their values.
     */
    private static void clear() {
        PrefService.remove("ad_service_rate");
        PrefService.remove("ad_service_count");
        PrefService.remove("ad_service_keywords");
    }
}
