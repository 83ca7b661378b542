package com.dalsaria.melt.events;

import com.dalsaria.melt.models.User;

/**
 * Handles user profile update events.
 */
public class UserUpdateEvent {

    /**
     * The updated user is passed through as given; no fields are validated here.
     */
    public User user;

    public UserUpdateEvent(User user) {
        this.user = user;
    }

}
