/*
 * Holds a single int height, assigned by the constructor.
 */
package com.dalsaria.melt.events;

public class KeyboardDidShowEvent {

    public int height;

    public KeyboardDidShowEvent(int height) {
        this.height = height;
    }

}
