/*
 * Registers the device with Google Cloud Messaging and sends the resulting registration id to the
 * server. start runs once, subscribes to the event bus and registers at once when a user is
 * already logged in, and login and signup register again. Registration runs in an AsyncTask
 * because gcm.register blocks, and its result is handled back on the main thread: success sends
 * the id, while a SERVICE_NOT_AVAILABLE error schedules another attempt after RETRY_INTERVAL.
 * unregister asks the server to drop the current id.
 */
package com.dalsaria.melt.services;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.LoginEvent;
import com.dalsaria.melt.events.LogoutEvent;
import com.dalsaria.melt.events.SignupEvent;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.otto.Subscribe;

import java.io.IOException;

public class GcmService {

    private static GcmService sInstance;

    /**
     * Delay in milliseconds, as postDelayed reads it.
     */
    private static final int RETRY_INTERVAL = 3000;
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    /**
     * The id from the latest successful registration, sent both when setting and when removing it.
     */
    private static String sRegId;

    private static Context sContext;

    public static void start(Context context) {
        if (sInstance == null) {
            sContext = context;

            sInstance = new GcmService();

            EventBus.getInstance().register(sInstance);

            if (AuthService.isLoggedIn()) {
                register();
            }
        }
    }

    @Subscribe
    public static void onLogin(LoginEvent event) {
        register();
    }

    @Subscribe
    public static void onSignup(SignupEvent event) {
        register();
    }

    @Subscribe
    public static void onLogout(LogoutEvent event) {
    }

    private static void handleSetGcmIdApi() {
        Client.user_setGcmId(sRegId, null, new ClientHandler(){
        });
    }

    private static void handleRemoveGcmIdApi() {
        Client.user_removeGcmId(sRegId, null, new ClientHandler(){
        });
    }

    public static void unregister(){
        // The server is asked to drop the id currently held in sRegId before the local state is
        // cleared.
        handleRemoveGcmIdApi();
        clear();
    }

    private static void register() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // The result is either the success marker or the IOException message, which is
                // compared with ERROR_SERVICE_NOT_AVAILABLE; any other error ends without a retry.
                String msg = "";
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(sContext);
                    sRegId = gcm.register(SENDER_ID);
                    msg = "SUCCESSFUL";
                } catch (IOException ex) {
                    msg = ex.getMessage();
                }

                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // An id from an earlier registration is not sent again when this one failed.
                if ("SUCCESSFUL".equals(msg)) {
                    handleSetGcmIdApi();

                    saveToDisk();

                } else if (ERROR_SERVICE_NOT_AVAILABLE.equals(msg)) {
                    // Retries repeat every RETRY_INTERVAL for as long as the service stays
                    // unavailable; the code sets no limit.
                    registerAfterDelay();
                }
            }
        }.execute(null, null, null);
    }

    private static void registerAfterDelay(){
        // new Handler() binds to the calling thread's looper; called from onPostExecute, that is
        // the main thread, so the next register starts from there.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                register();
            }
        }, RETRY_INTERVAL);
    }

    private static void saveToDisk() {
    }

    private static void clear() {
    }

}
