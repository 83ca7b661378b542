/*
 * Pairs a User with a Message in public fields. The constructor takes the user first, then the
 * message, without any checks.
 */
package com.dalsaria.melt.events;

import com.dalsaria.melt.models.Message;
import com.dalsaria.melt.models.User;

/**
 * Handles friend added events.
 */
public class FriendAddedEvent {

    public Message message;
    public User friend;

    public FriendAddedEvent(User friend, Message message) {
        this.message = message;
        this.friend = friend;
    }

}
