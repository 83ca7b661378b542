/*
 * Shows a message in a cancelable alert dialog over the activity that
 * ActiveActivityService.getActive() returns.
 */
package com.dalsaria.melt.libs;

import android.app.AlertDialog;

import com.dalsaria.melt.services.ActiveActivityService;

public class LogLib {
    public static void alert(String log) {
        new AlertDialog.Builder(ActiveActivityService.getActive()).setMessage(log)
                .setCancelable(true)
                .show();
    }
}
