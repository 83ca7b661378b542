/*
 * Pairs a User with a Message. The constructor takes the user first, then the message, and stores
 * both unchecked.
 */
package com.dalsaria.melt.events;

import com.dalsaria.melt.models.Message;
import com.dalsaria.melt.models.User;

/**
 * Handles message posted events.
 */
public class MessagePostedEvent {

    public Message message;
    public User friend;

    public MessagePostedEvent(User friend, Message message) {
        this.message = message;
        this.friend = friend;
    }

}
