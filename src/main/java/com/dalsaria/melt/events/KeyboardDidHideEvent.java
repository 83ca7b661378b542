/*
 * Holds a single int height, assigned by the constructor.
 */
package com.dalsaria.melt.events;

public class KeyboardDidHideEvent {

    public int height;

    public KeyboardDidHideEvent(int height) {
        this.height = height;
    }

}
