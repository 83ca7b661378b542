/*
 * Shows a two-item chooser for the message form, with capture first and pick second. The chosen
 * item is reported to the fragment if it implements listener. Closing the dialog without choosing
 * calls neither method.
 */
package com.dalsaria.melt.alerts;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;

import com.dalsaria.melt.R;

public class MessageFormCameraAlert {

    public interface listener {
        public void onMessageFormCameraAlertCapture();
        public void onMessageFormCameraAlertPick();
    }

    public MessageFormCameraAlert(Fragment fragment) {
        CharSequence[] items = {fragment.getActivity().getString(R.string.alert_message_form_camera_capture),
                fragment.getActivity().getString(R.string.alert_message_form_camera_pick)};
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (fragment instanceof listener) {
                            // which is the index into items: 0 means capture and any other index,
                            // here only 1, means pick. Any item appended to the array would also
                            // route to pick.
                            switch (which) {
                                case 0:
                                    ((listener)fragment).onMessageFormCameraAlertCapture();
                                    break;
                                default:
                                    ((listener)fragment).onMessageFormCameraAlertPick();
                                    break;
                            }
                        }
                    }
                })
                .setCancelable(true)
                .show();
    }

}
