/*
 * Wraps an org.json JSONArray in index-based getters that never throw. Scalars fall back to the
 * opt defaults, and nested arrays come back as wrappers around an empty array. Elements are
 * wrapped as objects and handed to the model constructors; AnJSONObject uses these getters to
 * build its lists.
 */
package com.dalsaria.melt.objects;

import com.dalsaria.melt.models.Item;
import com.dalsaria.melt.models.Message;
import com.dalsaria.melt.models.Post;
import com.dalsaria.melt.models.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class AnJSONArray {

    public JSONArray mData;

    public AnJSONArray(JSONArray data) {
        // A missing or mistyped array reads as an empty one.
        mData = data == null ? new JSONArray() : data;
    }

    public int getInt(int key) {
        return mData.optInt(key);
    }

    public boolean getBoolean(int key) {
        return mData.optBoolean(key);
    }

    public String getString(int key) {
        return mData.optString(key);
    }

    /**
     * Always returns a wrapper, even when the element is missing or is not an object. In that case
     * the wrapped JSONObject is null, whereas AnJSONObject.getJSONObject returns null itself.
     */
    public AnJSONObject getJSONObject(int key) {
        return new AnJSONObject(mData.optJSONObject(key));
    }

    public AnJSONArray getJSONArray(int key) {
        return new AnJSONArray(mData.optJSONArray(key));
    }

    public User getUser(int key) {
        return new User(getJSONObject(key));
    }

    public Post getPost(int key) {
        return new Post(getJSONObject(key));
    }

    public Message getMessage(int key) {
        return new Message(getJSONObject(key));
    }

    public Item getItem(int key) {
        return new Item(getJSONObject(key));
    }

    /**
     * Reads the element at key as a nested array of ints, so a missing or non-array element gives
     * an empty list.
     */
    public ArrayList<Integer> getInts(int key) {
        AnJSONArray array = getJSONArray(key);
        ArrayList<Integer> result = new ArrayList<>();
        int l = array.mData.length();

        for (int i = 0; i < l; i++) {
            result.add(array.getInt(i));
        }

        return result;
    }

    public void put(int key, AnJSONObject value) {
        try {
            // An index past the end pads the array with nulls. A negative index throws
            // JSONException, which is swallowed, so the call then changes nothing.
            mData.put(key, value.mData);
        } catch (JSONException e) {
        }
    }
}
