/*
 * Wraps one Message in a public field assigned by the constructor, with no other behavior.
 */
package com.dalsaria.melt.events;

import com.dalsaria.melt.models.Message;

/**
 * Handles new activity post notifications.
 */
public class ActivityNotificationEvent {

    public Message message;

    public ActivityNotificationEvent(Message message) {
        this.message = message;
    }

}
