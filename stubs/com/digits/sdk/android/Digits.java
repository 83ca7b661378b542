// Stand-in for Digits (a phone sign-in service not served by any registry). There is no Digits UI
// here: the phone number that the user gives is set in verifiedPhoneNumber by the run, and
// authenticate hands it to the callback with a new session, or fails when there is none.
package com.digits.sdk.android;

import io.fabric.sdk.android.Kit;

public class Digits extends Kit {
    public static String verifiedPhoneNumber;

    private static final SessionManager sSessionManager = new SessionManager();

    public static SessionManager getSessionManager() {
        return sSessionManager;
    }

    public static void authenticate(DigitsAuthConfig config) {
        if (verifiedPhoneNumber == null) {
            config.callback.failure(new DigitsException("no phone number"));
        } else {
            sSessionManager.session = new DigitsSession(verifiedPhoneNumber);
            config.callback.success(sSessionManager.session, verifiedPhoneNumber);
        }
    }

    public static class SessionManager {
        DigitsSession session;

        public void clearActiveSession() {
            session = null;
        }
    }
}
