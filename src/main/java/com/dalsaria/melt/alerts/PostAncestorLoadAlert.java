/*
 * Shows a dialog at construction offering to retry the failed load, calling back the creating
 * fragment only on Retry.
 */
package com.dalsaria.melt.alerts;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;

import com.dalsaria.melt.R;

/**
 * Shows on construction that the earlier posts of a thread could not be loaded.
 */
public class PostAncestorLoadAlert {

    public interface listener {
        public void onPostAncestorLoadAlertRetry();
    }

    public PostAncestorLoadAlert(Fragment fragment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setMessage(R.string.alert_post_ancestor_load)
                .setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only Retry calls back, and only if the fragment implements listener;
                        // Cancel, Back and other dismissals just close the dialog with nothing
                        // reported.
                        if (fragment instanceof listener) {
                            ((listener)fragment).onPostAncestorLoadAlertRetry();
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .setCancelable(true)
                .show();
    }

}
