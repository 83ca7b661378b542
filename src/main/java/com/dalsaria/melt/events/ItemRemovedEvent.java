package com.dalsaria.melt.events;

/**
 * Handles when an item is removed from a list.
 */
public class ItemRemovedEvent {

    /**
     * The category and item id together identify which list entry was removed.
     */
    public String category;
    public int itemId;

    public ItemRemovedEvent(String category, int itemId) {
        this.category = category;
        this.itemId = itemId;
    }

}
