/*
 * Wraps a single Message reference in a public field set by the constructor.
 */
package com.dalsaria.melt.events;

import com.dalsaria.melt.models.Message;

/**
 * Handles new message notification.
 */
public class MessageNotificationEvent {

    public Message message;

    public MessageNotificationEvent(Message message) {
        this.message = message;
    }

}
