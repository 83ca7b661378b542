/*
 * Carries a User plus either text content or image bytes. Each constructor sets the payload field
 * it does not take to null, so a receiver can tell the two kinds of request apart by which field
 * is non-null.
 */
package com.dalsaria.melt.events;

import com.dalsaria.melt.models.User;

public class MessagePostRequestEvent {

    public User friend;
    public String content;
    public byte[] image;

    public MessagePostRequestEvent(User friend, String content) {
        this.friend = friend;
        this.content = content;
        this.image = null;
    }

    public MessagePostRequestEvent(User friend, byte[] image) {
        this.friend = friend;
        this.content = null;
        this.image = image;
    }

}
