package com.dalsaria.melt.events;

import com.dalsaria.melt.models.Message;

/**
 * Handles when friend accepted with your request or you accepted somebody else's request.
 */
public class FriendAcceptanceNotificationEvent {

    /**
     * Message describing the accepted friend request, assigned without validation.
     */
    public Message message;

    public FriendAcceptanceNotificationEvent(Message message) {
        this.message = message;
    }

}
