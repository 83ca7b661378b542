package com.dalsaria.melt.events;

/**
 * Handles logout events.
 */
public class LogoutEvent {

    /**
     * No payload; the event itself signals that logout happened.
     */
    public LogoutEvent() {}

}
