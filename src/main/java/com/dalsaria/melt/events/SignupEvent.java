package com.dalsaria.melt.events;

import com.dalsaria.melt.models.User;

/**
 * Handles when a user signup successfully.
 */
public class SignupEvent {

    /**
     * The session string accompanies the signed-up user; both are stored as given.
     */
    public User user;
    public String session;

    public SignupEvent(User user, String session) {
        this.user = user;
        this.session = session;
    }

}
