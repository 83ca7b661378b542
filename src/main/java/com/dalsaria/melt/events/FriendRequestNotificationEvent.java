/*
 * Wraps a single Message reference in a public field set by the constructor.
 */
package com.dalsaria.melt.events;

import com.dalsaria.melt.models.Message;

/**
 * Handles friend request events.
 */
public class FriendRequestNotificationEvent {

    public Message message;

    public FriendRequestNotificationEvent(Message message) {
        this.message = message;
    }

}
