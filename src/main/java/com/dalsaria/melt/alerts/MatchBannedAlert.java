/*
 * Shows the banned-match message with one OK button as soon as it is constructed. Pressing OK
 * calls onBannedAlertOk on the activity if it implements listener. Because the dialog is
 * cancelable, a back press or outside tap closes it without that callback.
 */
package com.dalsaria.melt.alerts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dalsaria.melt.R;

public class MatchBannedAlert {

    public interface listener {
        public void onBannedAlertOk();
    }

    public MatchBannedAlert(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.alert_match_banned)
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (activity instanceof listener) {
                        ((listener)activity).onBannedAlertOk();
                    }
                }
            })
            .setCancelable(true)
            .show();
    }

}
