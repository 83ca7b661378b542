/*
 * Holds one Message reference in a public field.
 */
package com.dalsaria.melt.events;

import com.dalsaria.melt.models.Message;

public class LiveMessageNotificationEvent {

    public Message message;

    public LiveMessageNotificationEvent(Message message) {
        this.message = message;
    }

}
