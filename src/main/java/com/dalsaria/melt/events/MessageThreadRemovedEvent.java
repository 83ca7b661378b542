/*
 * Holds a single int user id, assigned by the constructor.
 */
package com.dalsaria.melt.events;

public class MessageThreadRemovedEvent {

    public int userId;

    public MessageThreadRemovedEvent(int userId) {
        this.userId = userId;
    }

}
