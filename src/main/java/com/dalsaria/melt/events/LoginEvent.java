package com.dalsaria.melt.events;

import com.dalsaria.melt.models.User;

/**
 * Handles when a user login successfully.
 */
public class LoginEvent {

    /**
     * The session string accompanies the logged-in user; both are stored as given.
     */
    public User user;
    public String session;

    public LoginEvent(User user, String session) {
        this.user = user;
        this.session = session;
    }

}
