/*
 * Builds and shows a two-button confirmation dialog as soon as it is constructed, reporting the
 * choice to the fragment that created it when that fragment implements listener.
 */
package com.dalsaria.melt.alerts;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;

import com.dalsaria.melt.R;

/**
 * Shows on construction and asks to confirm deleting the account.
 */
public class DeleteAccountConfirmAlert {

    public interface listener {
        public void onDeleteAccountConfirmAlertDelete();
        public void onDeleteAccountConfirmAlertCancel();
    }

    public DeleteAccountConfirmAlert(Fragment fragment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        // Being cancelable with no cancel listener, dismissing by Back reaches neither callback,
        // so a fragment waiting on onDeleteAccountConfirmAlertCancel gets nothing then.
        builder.setMessage(R.string.alert_delete_account_confirm)
                .setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // A fragment that doesn't implement listener gets no callback; the dialog
                        // just closes.
                        if (fragment instanceof DeleteAccountConfirmAlert.listener) {
                            ((DeleteAccountConfirmAlert.listener)fragment).onDeleteAccountConfirmAlertDelete();
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (fragment instanceof DeleteAccountConfirmAlert.listener) {
                            ((DeleteAccountConfirmAlert.listener)fragment).onDeleteAccountConfirmAlertCancel();
                        }
                    }
                })
                .setCancelable(true)
                .show();
    }

}
