package com.dalsaria.melt.events;

/**
 * Handles auth user profile update events.
 */
public class AuthUserUpdatedEvent {

    /**
     * Carries no payload; the updated profile is not included in the event.
     */
    public AuthUserUpdatedEvent() {}

}
