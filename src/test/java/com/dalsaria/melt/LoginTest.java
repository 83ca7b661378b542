/*
 * Reaches the login screen from the entry activity through the lander. A wrong password brings up
 * the login alert and leaves the user logged out. The right password opens the match screen
 * without auto-match, stores the user, and finishes both the login and lander screens.
 */
package com.dalsaria.melt;

import android.content.Intent;

import com.dalsaria.melt.services.AuthService;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LoginTest extends Harness {

    @Test
    public void logsInAndRefusesAWrongPassword() throws Exception {
        signup("dave", "+15551230004");
        LanderActivity lander = follow(launch(MainActivity.class, new Intent()), LanderActivity.class);
        click(lander, R.id.button_login);
        LoginActivity login = follow(lander, LoginActivity.class);

        type(login, R.id.edit_username, "dave");
        type(login, R.id.edit_password, "wrong-one");
        click(login, R.id.button_login);
        // The failed attempt must raise the alert and set no session.
        assertEquals(text(R.string.alert_login), message(dialog()));
        assertFalse(AuthService.isLoggedIn());

        dialog().dismiss();
        type(login, R.id.edit_password, "secret1");
        click(login, R.id.button_login);
        MatchActivity match = follow(login, MatchActivity.class);
        // With a default of true, this passes only if the extra is present and set to false.
        assertFalse(match.getIntent().getBooleanExtra("auto_match", true));
        assertEquals("dave", AuthService.user.username());
        assertTrue(login.isFinishing() && lander.isFinishing());
    }
}
