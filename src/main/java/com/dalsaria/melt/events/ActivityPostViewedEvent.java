/*
 * Holds a single int message id, assigned once by the constructor.
 */
package com.dalsaria.melt.events;

public class ActivityPostViewedEvent {

    public int messageId;

    public ActivityPostViewedEvent(int messageId) {
        this.messageId = messageId;
    }

}
