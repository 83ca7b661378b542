package com.dalsaria.melt;

import android.content.Intent;

import com.dalsaria.melt.services.AuthService;
import com.digits.sdk.android.Digits;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DigitsSignupTest extends Harness {

    @Test
    public void signsUpWithThePhoneThatDigitsVerified() throws Exception {
        server.authMethod = "fabric";
        signup("erin", "+15551230005");
        LanderActivity lander = follow(launch(MainActivity.class, new Intent()), LanderActivity.class);
        waitFor(() -> AuthService.method == AuthService.Method.FABRIC);

        Digits.verifiedPhoneNumber = "+15551230005";
        click(lander, R.id.button_get_started);
        SignupInfoActivity used = follow(lander, SignupInfoActivity.class);
        assertEquals(text(R.string.alert_thrash_phone), message(dialog()));

        Digits.verifiedPhoneNumber = "+15551230006";
        click(lander, R.id.button_get_started);
        SignupInfoActivity info = follow(lander, SignupInfoActivity.class);
        type(info, R.id.edit_username, "frank");
        type(info, R.id.edit_password, "secret1");
        type(info, R.id.edit_age, "40");
        click(info, R.id.button_signup);
        follow(info, SignupInviteActivity.class);
        assertEquals("+15551230006", AuthService.user.phone());
    }
}
