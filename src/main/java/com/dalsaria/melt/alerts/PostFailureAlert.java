package com.dalsaria.melt.alerts;

import android.app.Activity;
import android.app.AlertDialog;

import com.dalsaria.melt.R;

/**
 * Shows on construction that a post could not be sent; pressing Done again retries.
 */
public class PostFailureAlert {

    public PostFailureAlert(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.alert_post_failure)
            .setPositiveButton(R.string.button_ok, null)
            .setCancelable(true)
            .show();
    }

}
