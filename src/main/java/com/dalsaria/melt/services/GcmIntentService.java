/*
 * Turns Google Cloud Messaging pushes, handed over by GcmBroadcastReceiver, into a status-bar
 * notification, running on the IntentService worker thread. Only intents of the plain message type
 * with extras reach sendNotification; send-error and deleted types are accepted but do nothing. A
 * notification appears only when no activity is active and the logged-in user saved in preferences
 * matches the push's recipient id, and tapping it opens the main activity as a launcher tap would.
 * Sound and vibration depend on the streaming state and on whether the sender's message thread is
 * open. Every notification uses one fixed id, so each new one replaces the last and
 * cancelNotifications removes it.
 */
package com.dalsaria.melt.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.dalsaria.melt.MainActivity;
import com.dalsaria.melt.R;
import com.dalsaria.melt.fragments.MessageThreadFragment;
import com.dalsaria.melt.models.User;
import com.dalsaria.melt.receivers.GcmBroadcastReceiver;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
    /**
     * Posting again with this same id replaces the earlier notification instead of adding another.
     */
    public static final int NOTIFICATION_ID = 1;

    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        // The name given to IntentService labels its worker thread.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {


            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                sendNotification(extras);
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(Bundle extras) {
        // While ActiveActivityService reports an active activity, nothing is shown or played.
        if (!ActiveActivityService.hasActive()) {
            String recipientId = extras.getString("recipient_id");

            String userJson = PrefService.getStringFromContext(getApplicationContext(), "user");
            if (userJson != null) {
                User user = new User(userJson);
                // Comparing ids keeps a push addressed to another account from showing for the
                // user now saved; recipient_id must be a decimal integer string, or parseInt
                // throws.
                if (user.id() == Integer.parseInt(recipientId)) {
                    mNotificationManager = (NotificationManager)
                            this.getSystemService(Context.NOTIFICATION_SERVICE);

                    int count = Integer.parseInt(extras.getString("count"));
                    String type = extras.getString("type");
                    extras.getString("content");

                    Intent launchIntent = new Intent(this, MainActivity.class);
                    launchIntent.setAction(Intent.ACTION_MAIN);
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // The pending intent starts the main activity the same way a launcher tap
                    // does, not a particular screen.
                    // Android 12 and later require the mutability flag.
                    PendingIntent intent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);

                    String notificationText;
                    // The count chooses the wording: 1 gives the single-notification text, and any
                    // other value such as 3 gives the multi-notification string built with that
                    // count.
                    if (count == 1) {
                        notificationText = getString(R.string.text_one_notification);
                    } else {
                        notificationText = String.format(getString(R.string.text_multi_notifications, count));
                    }

                    // Auto-cancel removes the notification when it is tapped, and the big-text
                    // style shows the full text when it is expanded.
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(this)
                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
                                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_launcher))
                                    .setSmallIcon(R.drawable.icon_launcher_small_white)
                                    .setContentTitle(getString(R.string.app_name))
                                    .setContentText(notificationText)
                                    .setAutoCancel(true)
                                    .setContentIntent(intent);

                    // Play sound if streaming is not activated
                    if (!NotificationService.isStreaming()) {
                        // The alert defaults to on; only a message whose sender is the user of the
                        // open MessageThreadFragment turns it off, so sender 42 with the thread
                        // for 42 open gives no sound, but the notification is still posted. Other
                        // types, including unlisted ones, keep the alert, and type must be present
                        // because equals is called on it.
                        boolean playAlert = true;
                        if (type.equals("message")) {
                            int senderId = Integer.parseInt(extras.getString("user_id"));
                            if (MessageThreadFragment.activeInstance != null && MessageThreadFragment.activeInstance.user.id() == senderId) {
                                playAlert = false;
                            } else {
                                playAlert = true;
                            }
                        } else if (type.equals("friend_join") || type.equals("friend_post")) {
                            playAlert = true;
                        } else if (type.equals("melt_local_gems")) {
                            playAlert = true;
                        }

                        if (playAlert) {
                            playAlert(this);
                        }
                    }

                    // The notification is posted whether or not the alert played.
                    mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
                }
            }
        }
    }

    /**
     * Vibrates for 100 ms when the device has a vibrator, then plays the default notification
     * ringtone. Any exception from the ringtone lookup or playback is printed and swallowed, so a
     * missing ringtone does not stop the caller.
     */
    public static void playAlert(Context context) {
        Vibrator v = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
        if (v.hasVibrator()) {
            v.vibrate(100);
        }

        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context, notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void cancelNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        // Only the one shared id is cancelled, which clears whatever notification this service
        // last posted.
        notificationManager.cancel(NOTIFICATION_ID);
    }

}
