/*
 * Holds one Message reference, set by the constructor.
 */
package com.dalsaria.melt.events;

import com.dalsaria.melt.models.Message;

public class LiveDidMissSentMessageEvent {

    public Message message;

    public LiveDidMissSentMessageEvent(Message message) {
        this.message = message;
    }

}
