/*
 * Shows a single-item list dialog at construction and calls the given listener when that item is
 * tapped.
 */
package com.dalsaria.melt.alerts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dalsaria.melt.R;

/**
 * A one-item list offering to report. Back or an outside touch dismisses it without reporting.
 */
public class ReportAlert {

    public interface listener {
        public void onReportAlertReport();
    }

    public ReportAlert(ReportAlert.listener listener, Activity activity) {
        CharSequence[] items = {activity.getString(R.string.button_report)};
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The list has one item, so any tap means report; listener is called
                        // without a null check, so it must be non-null.
                        listener.onReportAlertReport();
                    }
                })
                .setCancelable(true)
                .show();
        dialog.setCanceledOnTouchOutside(true);
    }

}
