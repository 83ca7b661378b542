/*
 * Holds a single Post reference, assigned by the constructor.
 */
package com.dalsaria.melt.events;

import com.dalsaria.melt.models.Post;

public class UserLastPostLoadedEvent {

    public Post post;

    public UserLastPostLoadedEvent(Post post) {
        this.post = post;
    }

}
