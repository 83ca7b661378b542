/*
 * Checks how a push message becomes a system notification. push() imitates delivery: it finds the
 * manifest receiver for the receive action, registers an instance, sends the broadcast, and then
 * runs the intent service the receiver started. The test stores a session and a user in
 * preferences as a logged-in app would. It then checks that a push for another recipient is
 * ignored, and that one for the stored user shows the single-notification text and vibrates. A
 * later push while a screen is streaming shows the count without vibrating.
 */
package com.dalsaria.melt;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Vibrator;

import com.dalsaria.melt.services.GcmIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.Json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends Harness {
    /**
     * The Robolectric application context; preferences, receivers, services and system managers
     * are all reached through it.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Delivers a push as GCM does: a broadcast, whose receiver starts the intent service. */
    private void push(int recipientId, int count) {
        // Every extra is a string, as push data arrives. The recipient_id and count are the two
        // fields this test varies.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("recipient_id", Integer.toString(recipientId))
                .putExtra("count", Integer.toString(count))
                .putExtra("type", "message")
                .putExtra("user_id", "99")
                .putExtra("content", "hello");
        // As the system delivers it: to the receiver that the manifest declares for it.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(push, 0);
        // Exactly one receiver in the app's package must handle this action; finding none or
        // several fails the test here.
        assertEquals(1, receivers.size());
        BroadcastReceiver receiver;
        try {
            // Creates the receiver by reflection from its declared class name, through its
            // no-argument constructor. Any reflection failure becomes a test failure.
            receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        app.registerReceiver(receiver, new IntentFilter(push.getAction()), Context.RECEIVER_EXPORTED);
        app.sendOrderedBroadcast(push, null);
        // Idling the main looper delivers the queued broadcast. Unregistering only afterwards lets
        // the receiver see it, and unregistering on each call keeps receivers from piling up
        // across pushes.
        shadowOf(Looper.getMainLooper()).idle();
        app.unregisterReceiver(receiver);
        // The receiver must have started the GCM intent service. The service is then built and
        // handleIntent is run on that intent synchronously.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private String shownText() {
        // Reads the main text of the first notification; the checks below expect one notification
        // at a time.
        Notification notification = notifications().getAllNotifications().get(0);
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void showsOneNotificationForTheStoredUser() throws Exception {
        Map<String, Object> account = signup("hana", "+15551230060");
        call(account, "POST", "", "gender", "f", "location", "Oslo", "filename", "default", "age", "25");
        @SuppressWarnings("unchecked")
        Map<String, Object> stored = new HashMap<>((Map<String, Object>) call(account, "GET", "/"));
        app.getSharedPreferences("melt", Context.MODE_PRIVATE).edit()
                .putString("session", (String) account.get("session_id"))
                .putString("user", Json.write(stored))
                .putBoolean("invite_screen_seen", true).commit();
        int me = user(account).id();

        // me + 1 is a different recipient, so no notification may appear.
        push(me + 1, 1);
        assertEquals(0, notifications().size());

        push(me, 1);
        assertEquals(text(R.string.text_one_notification), shownText());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // The app starts, streams its notifications, and a screen goes to the background.
        MainActivity main = launch(MainActivity.class, new Intent());
        ActivityController<MatchActivity> match = Robolectric.buildActivity(MatchActivity.class, startedBy(main)).setup();
        // Resuming a screen cancels it.
        assertEquals(0, notifications().size());
        match.pause().stop();
        // Advances the main looper by one second, so work queued by pausing and stopping runs
        // before the next push.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        push(me, 3);
        // A count above one uses the multi-notification format, here filled in with 3.
        assertEquals(String.format(text(R.string.text_multi_notifications), 3), shownText());
        // Streaming: no vibration.
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }
}
