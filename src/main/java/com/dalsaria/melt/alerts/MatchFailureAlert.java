/*
 * Shows a retry-or-cancel dialog at construction and reports to the activity that created it when
 * that activity implements listener; any other activity hears nothing.
 */
package com.dalsaria.melt.alerts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dalsaria.melt.R;

/**
 * Shows on construction and reports to the activity. Dismissing it counts as cancel, so the match
 * screen always leaves its matching state.
 */
public class MatchFailureAlert {

    public interface listener {
        public void onMatchFailureAlertCancel();
        public void onMatchFailureAlertRetry();
    }

    public MatchFailureAlert(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.alert_match_failure)
            .setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (activity instanceof listener) {
                        ((listener)activity).onMatchFailureAlertRetry();
                    }
                }
            })
            .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Cancelling the dialog fires the cancel listener below, so both the Cancel
                    // button and Back reach onMatchFailureAlertCancel through that one listener.
                    dialog.cancel();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // Retry dismisses rather than cancels, so a retry never also triggers
                    // onMatchFailureAlertCancel.
                    if (activity instanceof listener) {
                        ((listener)activity).onMatchFailureAlertCancel();
                    }
                }
            })
            .setCancelable(true)
            .show();
    }

}
