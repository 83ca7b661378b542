/*
 * Shows a dialog with a masked text field at construction and hands the typed password to the
 * creating fragment when Next is pressed.
 */
package com.dalsaria.melt.alerts;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.dalsaria.melt.R;

/**
 * Shows on construction and asks for the password before the account is deleted.
 */
public class DeleteAccountPasswordAlert {

    public interface listener {
        public void onDeleteAccountPasswordAlertConfirm(String password);
    }

    public DeleteAccountPasswordAlert(Fragment fragment) {
        final EditText input = new EditText(fragment.getActivity());
        // Text class plus password variation masks the characters as they are typed.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setMessage(R.string.alert_delete_account_password)
                .setView(input)
                .setPositiveButton(R.string.button_next, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The text is read at click time and passed as typed, so an empty field
                        // arrives as an empty string; Cancel and Back report nothing.
                        if (fragment instanceof listener) {
                            ((listener)fragment).onDeleteAccountPasswordAlertConfirm(input.getText().toString());
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .setCancelable(true)
                .show();
    }

}
