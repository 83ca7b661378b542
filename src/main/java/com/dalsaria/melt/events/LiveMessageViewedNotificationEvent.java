/*
 * Wraps a single Message, assigned by the constructor, in a public field.
 */
package com.dalsaria.melt.events;

import com.dalsaria.melt.models.Message;

public class LiveMessageViewedNotificationEvent {

    public Message message;

    public LiveMessageViewedNotificationEvent(Message message) {
        this.message = message;
    }

}
