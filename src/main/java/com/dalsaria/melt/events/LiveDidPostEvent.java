/*
 * Pairs a User and a Message. Constructor arguments follow the field order, friend then message.
 */
package com.dalsaria.melt.events;

import com.dalsaria.melt.models.Message;
import com.dalsaria.melt.models.User;

public class LiveDidPostEvent {

    public User friend;
    public Message message;

    public LiveDidPostEvent(User friend, Message message) {
        this.friend = friend;
        this.message = message;
    }

}
