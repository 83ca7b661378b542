/*
 * Carries no fields or methods; usable only as a distinct type.
 */
package com.dalsaria.melt.events;

public class ActivityFeedViewedEvent {
    public ActivityFeedViewedEvent() {}
}
