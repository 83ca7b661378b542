/*
 * Holds one Bitmap reference in a public field set by the constructor.
 */
package com.dalsaria.melt.events;

import android.graphics.Bitmap;

public class UserProfileImageSelectedEvent {
    public Bitmap bitmap;

    public UserProfileImageSelectedEvent(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
