/*
 * Shows the alert_thrash_phone message with a single OK button as soon as it is constructed.
 * Because the dialog is not cancelable, OK is the only way to close it. That button calls
 * onSignupInfoPhoneThrashAlertOk on the fragment if it implements listener.
 */
package com.dalsaria.melt.alerts;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;

import com.dalsaria.melt.R;

public class SignupInfoPhoneThrashAlert {

    public interface listener {
        public void onSignupInfoPhoneThrashAlertOk();
    }

    public SignupInfoPhoneThrashAlert(Fragment fragment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setMessage(R.string.alert_thrash_phone)
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (fragment instanceof listener) {
                        ((listener)fragment).onSignupInfoPhoneThrashAlertOk();
                    }
                }
            })
            .setCancelable(false)
            .show();
    }

}
