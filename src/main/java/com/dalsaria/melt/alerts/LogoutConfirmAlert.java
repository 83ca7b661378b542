/*
 * Shows a logout confirmation dialog over the fragment's activity as soon as it is constructed. It
 * has logout and cancel buttons. Each button calls the matching listener method on the fragment,
 * but only if the fragment implements listener; otherwise a press just closes the dialog.
 */
package com.dalsaria.melt.alerts;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;

import com.dalsaria.melt.R;

public class LogoutConfirmAlert {

    public interface listener {
        public void onLogoutConfirmAlertLogout();
        public void onLogoutConfirmAlertCancel();
    }

    public LogoutConfirmAlert(Fragment fragment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setMessage(R.string.alert_logout_confirm)
                .setPositiveButton(R.string.button_logout_alert, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // A back press or outside tap closes the dialog without calling either
                        // method, because no cancel listener is set.
                        if (fragment instanceof LogoutConfirmAlert.listener) {
                            ((LogoutConfirmAlert.listener)fragment).onLogoutConfirmAlertLogout();
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (fragment instanceof LogoutConfirmAlert.listener) {
                            ((LogoutConfirmAlert.listener)fragment).onLogoutConfirmAlertCancel();
                        }
                    }
                })
                .setCancelable(true)
                .show();
    }

}
