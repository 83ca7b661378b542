/*
 * Shows a message resource with one OK button, built from either a context or a fragment. Both
 * constructors call showAlert, which builds the dialog from the context but checks ref separately
 * for listener. In the fragment case, the fragment rather than its activity receives
 * onSimpleAlertOk.
 */
package com.dalsaria.melt.alerts;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;

import com.dalsaria.melt.R;

public class SimpleAlert {

    public interface listener {
        public void onSimpleAlertOk();
    }

    public SimpleAlert(Context context, int message) {
        showAlert(context, context, message);
    }

    public SimpleAlert(Fragment fragment, int message) {
        showAlert(fragment.getActivity(), fragment, message);
    }

    public void showAlert(Context context, Object ref, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (ref instanceof listener) {
                            ((listener)ref).onSimpleAlertOk();
                        }
                    }
                })
                .setCancelable(true)
                .show();
    }
}
