/*
 * Checks how the entry activity picks the first screen from stored state. A saved session with an
 * initialized user opens the match screen. After logout the lander opens, after a fresh signup the
 * invite step, and after invites are done the details step. Each case launches the activity anew
 * and reads the intent it started.
 */
package com.dalsaria.melt;

import android.content.Context;
import android.content.Intent;

import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.InviteDoneEvent;
import com.dalsaria.melt.events.LogoutEvent;
import com.dalsaria.melt.events.SignupEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import server.Json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends Harness {

    /** Launches the app and returns the screen it routes to. */
    private Intent route() {
        MainActivity main = launch(MainActivity.class, new Intent());
        // The entry activity only routes, so it must finish itself once it has started the next
        // screen.
        assertTrue(main.isFinishing());
        return startedBy(main);
    }

    private static void assertScreen(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void routesByStoredSessionAndUserState() {
        Map<String, Object> account = signup("ann", "+15551230001");
        @SuppressWarnings("unchecked")
        Map<String, Object> stored = new HashMap<>((Map<String, Object>) account.get("user"));
        // Marking the stored user initialized, together with the invite-screen flag below, lets
        // the first route skip the signup steps.
        stored.put("is_initialized", true);
        // Writes straight into the app's "melt" preferences; commit saves synchronously, so the
        // values are there before the launch reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("melt", Context.MODE_PRIVATE).edit()
                .putString("session", (String) account.get("session_id"))
                .putString("user", Json.write(stored))
                .putBoolean("invite_screen_seen", true)
                .commit();

        Intent match = route();
        assertScreen(MatchActivity.class, match);
        assertFalse(match.getBooleanExtra("auto_match", true));

        // Each event changes what the next launch routes by: logout clears the session, signup
        // stores a new one, and invite-done moves on to details.
        EventBus.getInstance().post(new LogoutEvent());
        assertScreen(LanderActivity.class, route());

        Map<String, Object> newcomer = signup("bob", "+15551230002");
        EventBus.getInstance().post(new SignupEvent(user(newcomer), (String) newcomer.get("session_id")));
        assertScreen(SignupInviteActivity.class, route());

        EventBus.getInstance().post(new InviteDoneEvent());
        assertScreen(SignupDetailsActivity.class, route());
    }
}
