/*
 * Drives the login screen's forgot-password button twice: with default settings it must open the
 * reset-password URL in a view intent, then with AuthService set to FABRIC and
 * Digits.verifiedPhoneNumber set to a signed-up user's phone it must open the change-password URL
 * with a token filled in.
 */
package com.dalsaria.melt;

import android.content.Intent;

import com.dalsaria.melt.services.AuthService;
import com.digits.sdk.android.Digits;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ForgotPasswordTest extends Harness {

    @Test
    public void opensTheResetLinkAndWithDigitsTheServersToken() throws Exception {
        LanderActivity lander = follow(launch(MainActivity.class, new Intent()), LanderActivity.class);
        click(lander, R.id.button_login);
        LoginActivity login = follow(lander, LoginActivity.class);
        click(login, R.id.button_forgot_password);
        Intent browser = next(login);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(text(R.string.url_reset_password), browser.getDataString());

        signup("gina", "+15551230007");
        AuthService.method = AuthService.Method.FABRIC;
        Digits.verifiedPhoneNumber = "+15551230007";
        click(login, R.id.button_forgot_password);
        String link = next(login).getDataString();
        // Removing %s leaves the template's fixed prefix, and the length check shows that
        // something non-empty replaced the placeholder.
        String prefix = text(R.string.url_change_password).replace("%s", "");
        assertTrue(link, link.startsWith(prefix) && link.length() > prefix.length());
    }
}
