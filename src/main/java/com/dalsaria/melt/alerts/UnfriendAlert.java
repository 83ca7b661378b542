/*
 * Shows a dialog titled with the user's username and a single unfriend button. Pressing it calls
 * onUnfriendAlertSend on the fragment if the fragment implements listener. There is no cancel
 * button, and a back press or outside tap closes the dialog without any callback.
 */
package com.dalsaria.melt.alerts;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;

import com.dalsaria.melt.R;
import com.dalsaria.melt.models.User;

public class UnfriendAlert {

    public interface listener {
        public void onUnfriendAlertSend();
    }

    public UnfriendAlert(Fragment fragment, User user) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(user.username())
                .setPositiveButton(R.string.button_unfriend, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (fragment instanceof listener) {
                            ((listener)fragment).onUnfriendAlertSend();
                        }
                    }
                })
                .setCancelable(true)
                .show();
    }

}
