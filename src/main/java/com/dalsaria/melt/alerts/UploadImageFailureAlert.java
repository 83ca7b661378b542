/*
 * Shows a retry-or-cancel dialog at construction and passes the choice to the creating fragment
 * when it implements listener.
 */
package com.dalsaria.melt.alerts;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;

import com.dalsaria.melt.R;

/**
 * Shows on construction that the picture could not be uploaded, offering a retry.
 */
public class UploadImageFailureAlert {

    public interface listener {
        public void onUploadImageFailureAlertRetry();
        public void onUploadImageFailureAlertCancel();
    }

    public UploadImageFailureAlert(Fragment fragment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        // Back cancels the dialog without calling either button listener, so neither
        // onUploadImageFailureAlertRetry nor onUploadImageFailureAlertCancel runs then, and the
        // fragment is left as it was.
        builder.setMessage(R.string.alert_upload_image_failure)
                .setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // A fragment not implementing listener hears nothing from either button.
                        if (fragment instanceof UploadImageFailureAlert.listener) {
                            ((UploadImageFailureAlert.listener)fragment).onUploadImageFailureAlertRetry();
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (fragment instanceof UploadImageFailureAlert.listener) {
                            ((UploadImageFailureAlert.listener)fragment).onUploadImageFailureAlertCancel();
                        }
                    }
                })
                .setCancelable(true)
                .show();
    }

}
