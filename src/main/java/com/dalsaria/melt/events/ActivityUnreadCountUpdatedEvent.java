/*
 * Holds one int count, assigned by the constructor and publicly mutable.
 */
package com.dalsaria.melt.events;

public class ActivityUnreadCountUpdatedEvent {

    public int count;

    public ActivityUnreadCountUpdatedEvent(int count) {
        this.count = count;
    }

}
