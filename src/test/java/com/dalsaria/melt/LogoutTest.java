/*
 * Logs out from settings by confirming the dialog, then checks that the lander is started, the
 * match and settings screens are both finishing, and the session is cleared. A fresh launch of the
 * entry activity must route to the lander again.
 */
package com.dalsaria.melt;

import android.app.AlertDialog;
import android.content.Intent;

import com.dalsaria.melt.services.AuthService;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LogoutTest extends Harness {

    @Test
    public void logsOutClosingEveryScreen() throws Exception {
        signup("ivy", "+15551230009");
        MatchActivity match = login("ivy");
        SettingsActivity settings = launch(SettingsActivity.class, new Intent());
        click(settings, R.id.button_logout);
        AlertDialog confirm = dialog();
        assertEquals(text(R.string.alert_logout_confirm), message(confirm));
        press(confirm, AlertDialog.BUTTON_POSITIVE);

        assertEquals(LanderActivity.class.getName(), next(settings).getComponent().getClassName());
        // The match screen was opened before settings, so its finishing shows that logout closes
        // screens beyond the one that triggered it.
        assertTrue(match.isFinishing() && settings.isFinishing());
        assertFalse(AuthService.isLoggedIn());
        assertNull(AuthService.session);
        follow(launch(MainActivity.class, new Intent()), LanderActivity.class);
    }
}
