/*
 * Holds a User and a Message. The constructor argument order is user then message, the reverse of
 * the field order.
 */
package com.dalsaria.melt.events;

import com.dalsaria.melt.models.Message;
import com.dalsaria.melt.models.User;

public class FriendRequestSentEvent {

    public Message message;
    public User friend;

    public FriendRequestSentEvent(User friend, Message message) {
        this.message = message;
        this.friend = friend;
    }

}
