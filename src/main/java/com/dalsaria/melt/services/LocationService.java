/*
 * Keeps one cached device fix in sLocation and reports it to the server. start creates the single
 * listener, registers it on the event bus, and begins updates if a session already exists; login
 * and signup also begin updates, and logout stops them. Each start seeds sLocation from a last
 * known fix. The first live fix then replaces it only if more accurate, the cached fix is sent to
 * the server, and updates are removed.
 */
package com.dalsaria.melt.services;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.LoginEvent;
import com.dalsaria.melt.events.LogoutEvent;
import com.dalsaria.melt.events.SignupEvent;
import com.squareup.otto.Subscribe;

public class LocationService implements LocationListener {
    private static LocationService sInstance;
    private static LocationManager sManager;

    public static Location sLocation;

    /**
     * Only the first call has an effect; later calls, with any context, keep the manager taken
     * from the first.
     */
    public static void start(Context context) {
        if (sInstance == null) {
            sManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            sInstance = new LocationService();
            EventBus.getInstance().register(sInstance);

            if (AuthService.isLoggedIn()) {
                startUpdate();
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // When the new fix is rejected, the existing cached fix is still sent.
        sLocation = isMoreAccurate(location) ? location : sLocation;

        if (sLocation != null) {
            handleUpdateLocationApi();
        }

        // Removing updates after the first callback makes each startUpdate a one-shot request.
        stopUpdate();
    }

    @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
    @Override public void onProviderEnabled(String provider) { }
    @Override public void onProviderDisabled(String provider) { }

    @Subscribe
    public static void onLogin(LoginEvent event) {
        startUpdate();
    }

    @Subscribe
    public static void onSignup(SignupEvent event) {
        startUpdate();
    }

    @Subscribe
    public static void onLogout(LogoutEvent event) {
        stopUpdate();
    }

    // API methods
    private static void handleUpdateLocationApi() {
        ClientHandler handler = new ClientHandler() { };

        Client.user_updateLocation(sLocation.getLongitude(), sLocation.getLatitude(), null, handler);
    }

    // Location listener
    private static void startUpdate() {
        if (sManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            sManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, sInstance);
        }

        sManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, sInstance);

        // Seeding from the last known fix gives isMoreAccurate a baseline, so a live fix must beat
        // the cached one to replace it.
        sLocation = sManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        if (sLocation == null && sManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            sLocation = sManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
    }

    private static void stopUpdate() {
        sManager.removeUpdates(sInstance);
    }

    // Helpers
    protected static boolean isMoreAccurate(Location location) {
        if (sLocation == null) {
            return true;
        }

        // Accuracy is a radius in meters, so smaller is better; the difference is cast to int, so
        // 10.5 against 11.0 gives -0.5, truncated to 0, and the new fix is rejected.
        int delta = (int)(location.getAccuracy() - sLocation.getAccuracy());
        return (delta < 0);
    }
}
