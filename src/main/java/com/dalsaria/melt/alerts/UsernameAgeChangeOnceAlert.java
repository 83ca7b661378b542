/*
 * Shows a caller-supplied message resource with change-it and maybe-later buttons as soon as it is
 * constructed. Each button maps to one listener method on the fragment, called only when the
 * fragment implements listener.
 */
package com.dalsaria.melt.alerts;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;

import com.dalsaria.melt.R;

public class UsernameAgeChangeOnceAlert {

    public interface listener {
        public void onUsernameAgeChangeOnceAlertChange();
        public void onUsernameAgeChangeOnceAlertCancel();
    }

    public UsernameAgeChangeOnceAlert(Fragment fragment, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setMessage(message)
            .setPositiveButton(R.string.button_change_it, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (fragment instanceof listener) {
                        ((listener)fragment).onUsernameAgeChangeOnceAlertChange();
                    }
                }
            })
            .setNegativeButton(R.string.button_maybe_later, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Maybe-later calls the cancel method, but a back press or outside tap,
                    // allowed by setCancelable, closes the dialog without calling either method.
                    if (fragment instanceof listener) {
                        ((listener)fragment).onUsernameAgeChangeOnceAlertCancel();
                    }
                }
            })
            .setCancelable(true)
            .show();
    }

}
