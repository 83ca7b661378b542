/*
 * Shows a three-action menu for a post: a repost item naming the given username, a thread
 * notification toggle whose label follows the threadNotification argument, and report. The chosen
 * item goes to the listener passed in, not to the activity, which only supplies strings and the
 * dialog context.
 */
package com.dalsaria.melt.alerts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dalsaria.melt.R;

public class PostActionsAlert {

    public interface listener {
        public void onPostActionsAlertRepost();
        public void onPostActionsAlertReport();
        public void onPostActionsAlertChangeThreadNotification();
    }

    public PostActionsAlert (PostActionsAlert.listener listener, Activity activity, String username,
                             boolean threadNotification) {
        // Array order fixes the indices used in onClick: 0 is repost, 1 is the notification toggle
        // and 2 is report.
        CharSequence[] items =
                {
                        activity.getString(R.string.button_repost, username),
                        (threadNotification) ? activity.getString(R.string.button_turn_thread_notification_off):
                                activity.getString(R.string.button_turn_thread_notification_on),
                        activity.getString(R.string.button_report)
                };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The parameter is already typed as the interface, so this check fails only when
                // listener is null, and then taps do nothing.
                if (listener instanceof PostActionsAlert.listener) {
                    switch (which) {
                        case 0:
                            listener.onPostActionsAlertRepost();
                            break;
                        case 1:
                            listener.onPostActionsAlertChangeThreadNotification();
                            break;
                        default:
                            listener.onPostActionsAlertReport();
                            break;
                    }
                }
            }
        })
                .setCancelable(true)
                .show();
    }

}
