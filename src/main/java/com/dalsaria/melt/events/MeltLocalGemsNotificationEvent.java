/*
 * Wraps one Message in a public field assigned by the constructor; there is no other logic.
 */
package com.dalsaria.melt.events;

import com.dalsaria.melt.models.Message;

/**
 * Handles local gems notification events.
 */
public class MeltLocalGemsNotificationEvent {

    public Message message;

    public MeltLocalGemsNotificationEvent(Message message) {
        this.message = message;
    }

}
