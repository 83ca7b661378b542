/*
 * Wraps one Message in a public field that the constructor assigns.
 */
package com.dalsaria.melt.events;

import com.dalsaria.melt.models.Message;

public class LiveDidMissReceivedMessageEvent {

    public Message message;

    public LiveDidMissReceivedMessageEvent(Message message) {
        this.message = message;
    }

}
