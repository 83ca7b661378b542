package com.dalsaria.melt.events;

/**
 * Broadcast events from live-service for live activities.
 */
public class LiveDidChangeModeEvent {

    /**
     * Identifies the friend whose live mode changed; no mode value is carried.
     */
    public int friendId;

    public LiveDidChangeModeEvent(int friendId) {
        this.friendId = friendId;
    }

}
