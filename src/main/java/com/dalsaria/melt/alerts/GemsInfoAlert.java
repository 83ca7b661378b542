/*
 * Shows an information dialog as soon as it is constructed; there are no callbacks.
 */
package com.dalsaria.melt.alerts;

import android.app.Activity;
import android.app.AlertDialog;

import com.dalsaria.melt.R;

/**
 * Shows on construction what gems are.
 */
public class GemsInfoAlert {

    public GemsInfoAlert(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // OK has a null listener, so it only dismisses.
        builder.setMessage(R.string.alert_gems_info)
            .setPositiveButton(R.string.button_ok, null)
            .setCancelable(true)
            .show();
    }

}
