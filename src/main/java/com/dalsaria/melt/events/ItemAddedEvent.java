/*
 * Bundles a category string, an Item and a Bitmap. The constructor stores each reference without
 * checks.
 */
package com.dalsaria.melt.events;

import android.graphics.Bitmap;

import com.dalsaria.melt.models.Item;

public class ItemAddedEvent {

    public String category;
    public Item item;
    public Bitmap bitmap;

    public ItemAddedEvent(String category, Item item, Bitmap bitmap) {
        this.category = category;
        this.item = item;
        this.bitmap = bitmap;
    }

}
