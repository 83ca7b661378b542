/*
 * Holds a Post and an optional Bitmap. The one-argument constructor leaves bitmap null, so
 * receivers must handle its absence.
 */
package com.dalsaria.melt.events;

import android.graphics.Bitmap;

import com.dalsaria.melt.models.Post;

public class PostedEvent {

    public Post post;
    public Bitmap bitmap;

    public PostedEvent(Post post) {
        this.post = post;
        this.bitmap = null;
    }

    public PostedEvent(Post post, Bitmap bitmap)
    {
        this.post = post;
        this.bitmap = bitmap;
    }

}
