/*
 * Holds one User reference in a public field set by the constructor.
 */
package com.dalsaria.melt.events;

import com.dalsaria.melt.models.User;

/**
 * Handles unfriend events.
 */
public class UnfriendEvent {

    public User friend;

    public UnfriendEvent(User friend) {
        this.friend = friend;
    }

}
