/*
 * Bundles a User and a Message, both set by the constructor, user argument first.
 */
package com.dalsaria.melt.events;

import com.dalsaria.melt.models.Message;
import com.dalsaria.melt.models.User;

public class FriendLikedEvent {

    public Message message;
    public User friend;

    public FriendLikedEvent(User friend, Message message) {
        this.message = message;
        this.friend = friend;
    }

}
