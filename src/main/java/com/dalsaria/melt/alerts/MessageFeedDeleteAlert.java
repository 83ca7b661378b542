/*
 * Shows a titled list with a single delete item for one message feed entry. Choosing the item
 * passes the constructor's position back through onMessageFeedDeleteAlertDelete, provided the
 * fragment implements listener.
 */
package com.dalsaria.melt.alerts;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;

import com.dalsaria.melt.R;

public class MessageFeedDeleteAlert {

    public interface listener {
        public void onMessageFeedDeleteAlertDelete(int position);
    }

    public MessageFeedDeleteAlert(Fragment fragment, final int position) {
        CharSequence[] items = {fragment.getActivity().getString(R.string.alert_message_feed_delete)};
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(R.string.alert_message_feed_title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    // There is only one item, so which is ignored and the caller's position
                    // identifies the entry.
                    public void onClick(DialogInterface dialog, int which) {
                        if (fragment instanceof listener) {
                            ((listener)fragment).onMessageFeedDeleteAlertDelete(position);
                        }
                    }
                })
                .setCancelable(true)
                .show();
    }

}
