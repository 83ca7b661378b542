/*
 * Drives the whole sign-up path as one user would: from the main screen through the lander to the
 * phone form, a check that fails while the server is down, a wrong and then a right SMS code, the
 * account form, the invite screen, a taken picture and the profile details. It ends on the match
 * screen, which is asked to match at once, with the signed-in user initialized.
 */
package com.dalsaria.melt;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SignupTest extends Harness {

    @Test
    public void signsUpWithTheSmsCodeThenInvitesAndCompletesTheProfile() throws Exception {
        // A device set to a language with no country opens the form too.
        Locale.setDefault(new Locale("en"));
        launch(SignupActivity.class, new Intent());
        // The default goes back to US before the real run, whose number 2015550123 is expected
        // below as +12015550123.
        Locale.setDefault(Locale.US);

        LanderActivity lander = follow(launch(MainActivity.class, new Intent()), LanderActivity.class);
        click(lander, R.id.button_get_started);
        SignupActivity signup = follow(lander, SignupActivity.class);

        type(signup, R.id.edit_phone, "2015550123");
        // A check that can't reach the server is told of.
        server.stop();
        click(signup, R.id.button_next);
        AlertDialog unreached = dialog();
        assertEquals(text(R.string.alert_api), message(unreached));
        // Dismissing the dialog and restarting the server lets the same Next press be tried again.
        press(unreached, AlertDialog.BUTTON_POSITIVE);
        server.start();
        click(signup, R.id.button_next);
        waitFor(() -> signup.findViewById(R.id.edit_verify_code) != null);
        // Picks a code sure to differ from the one the server sent (1111 if it sent 0000, else
        // 0000), so this check must fail.
        type(signup, R.id.edit_verify_code, server.lastPhoneCode.equals("0000") ? "1111" : "0000");
        assertEquals(text(R.string.alert_sign_up_invalid_phone_token), message(dialog()));
        // Typing the right code is enough to move on; no button press follows.
        type(signup, R.id.edit_verify_code, server.lastPhoneCode);

        SignupInfoActivity info = follow(signup, SignupInfoActivity.class);
        // The ten digits typed come through with the +1 country code added.
        assertEquals("+12015550123", info.getIntent().getStringExtra("phone"));
        type(info, R.id.edit_username, "carol");
        type(info, R.id.edit_password, "secret1");
        type(info, R.id.edit_age, "31");
        click(info, R.id.button_signup);

        SignupInviteActivity invite = follow(info, SignupInviteActivity.class);
        // By the invite screen, the earlier lander and phone screens must both be finishing.
        assertTrue(lander.isFinishing() && signup.isFinishing());
        click(invite, R.id.next_button);
        SignupDetailsActivity details = follow(invite, SignupDetailsActivity.class);

        click(details, R.id.button_picture);
        UserCameraActivity camera = follow(details, UserCameraActivity.class);
        View capture = camera.findViewById(R.id.button_capture);
        // Only a down event reaches the capture button; the done button appearing afterwards is
        // what shows a picture was taken.
        long now = SystemClock.uptimeMillis();
        capture.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        waitFor(() -> camera.findViewById(R.id.button_done) != null);
        click(camera, R.id.button_done);
        assertTrue(camera.isFinishing());

        ((android.widget.RadioButton) details.findViewById(R.id.radio_female)).setChecked(true);
        type(details, R.id.edit_location, "Lyon");
        click(details, R.id.button_done);
        MatchActivity matchScreen = follow(details, MatchActivity.class);
        assertTrue(matchScreen.getIntent().getBooleanExtra("auto_match", false));
        assertTrue(com.dalsaria.melt.services.AuthService.user.isInitialized());
    }
}
