/*
 * Holds a single int user id, assigned by the constructor.
 */
package com.dalsaria.melt.events;

public class MessageThreadReadEvent {

    public int userId;

    public MessageThreadReadEvent(int userId) {
        this.userId = userId;
    }

}
