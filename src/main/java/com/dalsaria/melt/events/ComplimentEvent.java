/*
 * Pairs a Post with a Message. The constructor takes the post first, the reverse of the field
 * order.
 */
package com.dalsaria.melt.events;

import com.dalsaria.melt.models.Message;
import com.dalsaria.melt.models.Post;

public class ComplimentEvent {

    public Message message;
    public Post post;

    public ComplimentEvent(Post post, Message message) {
        this.message = message;
        this.post = post;
    }

}
