/*
 * Shows a report dialog with a free-text field as soon as it is constructed. When Report is
 * pressed, the typed text is handed to onReportUserAlertSend on the fragment, if the fragment
 * implements listener. The dialog is created before it is shown so the field's focus listener can
 * reach its window.
 */
package com.dalsaria.melt.alerts;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.dalsaria.melt.R;

public class ReportUserAlert {

    public interface listener {
        public void onReportUserAlertSend(String message);
    }

    public ReportUserAlert(Fragment fragment) {
        AlertDialog dialog;

        final EditText input = new EditText(fragment.getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(R.string.alert_report_user_title)
                .setMessage(R.string.alert_report_user)
                .setView(input)
                .setPositiveButton(R.string.button_report, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (fragment instanceof listener) {
                            ((listener)fragment).onReportUserAlertSend(input.getText().toString());
                        }
                    }
                })
                .setCancelable(true);
        // create instead of show, so the dialog reference exists for the focus listener below and
        // the dialog appears only after that wiring.
        dialog = builder.create();

        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus leaves the soft input mode as it was.
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        dialog.show();
    }

}
