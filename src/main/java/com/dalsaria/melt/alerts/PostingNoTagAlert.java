package com.dalsaria.melt.alerts;

import android.app.Activity;
import android.app.AlertDialog;

import com.dalsaria.melt.R;

/**
 * Shows on construction that a tag needs #hashtags in the user's bio.
 */
public class PostingNoTagAlert {

    public PostingNoTagAlert(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.alert_posting_no_tag)
            .setPositiveButton(R.string.button_ok, null)
            .setCancelable(true)
            .show();
    }

}
