/*
 * Wraps a feed item's JSON. Each accessor reads one key through AnJSONObject, and the user and
 * image fields come back as nested models.
 */
package com.dalsaria.melt.models;

import com.dalsaria.melt.objects.AnJSONObject;

import org.json.JSONObject;

/**
 * This class is for getting feed objects client side
 */
public class Item extends AnObject {
    public Item(String jsonString) {
        super(jsonString);
    }

    public Item(JSONObject jsonObject) {
        super(jsonObject);
    }

    public Item(AnJSONObject jsonObject) {
        super(jsonObject);
    }

    public String caption() {
        return mData.getString("caption");
    }

    /**
     * Returns the category_id key; no key named content is read.
     */
    public int content() {
        return mData.getInt("category_id");
    }

    public int date() {
        return mData.getInt("date");
    }

    public int id() {
        return mData.getInt("id");
    }

    public User user() {
        return mData.getUser("user");
    }

    public Image image() {
        return mData.getImage("image");
    }
}
