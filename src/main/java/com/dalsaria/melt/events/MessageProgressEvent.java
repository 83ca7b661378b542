/*
 * Holds a single int progress value, set by the constructor.
 */
package com.dalsaria.melt.events;

public class MessageProgressEvent {

    public int progress;

    public MessageProgressEvent(int progress) {
        this.progress = progress;
    }

}
