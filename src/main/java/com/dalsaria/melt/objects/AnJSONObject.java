/*
 * Wraps an org.json JSONObject so callers can read fields without handling exceptions and can
 * build app models straight from nested JSON. Scalar getters use the opt defaults. Object and
 * model getters return null when the key holds no object. List getters go through AnJSONArray, so
 * a missing array yields an empty list. The put overloads write back into the same wrapped object
 * and drop any JSONException.
 */
package com.dalsaria.melt.objects;

import com.dalsaria.melt.models.Image;
import com.dalsaria.melt.models.Item;
import com.dalsaria.melt.models.Message;
import com.dalsaria.melt.models.Post;
import com.dalsaria.melt.models.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnJSONObject {

    public JSONObject mData;

    /**
     * Stores the object as given, with no empty fallback like AnJSONArray's. Every method
     * dereferences it, so callers must pass a non-null object.
     */
    public AnJSONObject(JSONObject data) {
        mData = data;
    }

    /**
     * True both when the key is missing and when it maps to JSON null.
     */
    public boolean isNull(String key) {
        return mData.isNull(key);
    }

    public boolean getBoolean(String key) {
        return mData.optBoolean(key);
    }

    public int getInt(String key) {
        return mData.optInt(key);
    }

    public String getString(String key) {
        return mData.optString(key);
    }

    /**
     * Returns null rather than an empty wrapper when the key is missing or holds a non-object.
     * That is why each model getter below checks for null before constructing.
     */
    public AnJSONObject getJSONObject(String key) {
        JSONObject obj = mData.optJSONObject(key);
        return obj == null ? null : new AnJSONObject(obj);
    }

    public AnJSONArray getJSONArray(String key) {
        // Always returns a wrapper, around an empty array when the key holds none, unlike
        // getJSONObject.
        return new AnJSONArray(mData.optJSONArray(key));
    }

    /**
     * Each model getter passes the nested object to that model's constructor, or returns null when
     * the key has no object.
     */
    public Image getImage(String key) {
        AnJSONObject obj = getJSONObject(key);
        return obj == null ? null : new Image(obj);
    }

    public User getUser(String key) {
        AnJSONObject obj = getJSONObject(key);
        return obj == null ? null : new User(obj);
    }

    public Post getPost(String key) {
        AnJSONObject obj = getJSONObject(key);
        return obj == null ? null : new Post(obj);
    }

    public Item getItem(String key) {
        AnJSONObject obj = getJSONObject(key);
        return obj == null ? null : new Item(obj);
    }

    public Message getMessage(String key) {
        AnJSONObject obj = getJSONObject(key);
        return obj == null ? null : new Message(obj);
    }

    /**
     * The list getters share one pattern. They fetch the array wrapper, then convert each index
     * with the matching AnJSONArray getter, so mismatched elements get the opt fallbacks. A
     * non-object element in a model list still yields a model, built on a wrapper whose JSONObject
     * is null.
     */
    public ArrayList<Integer> getInts(String key) {
        AnJSONArray array = getJSONArray(key);
        ArrayList<Integer> result = new ArrayList<>();
        int l = array.mData.length();

        for (int i = 0; i < l; i++) {
            result.add(array.getInt(i));
        }

        return result;
    }

    public ArrayList<Boolean> getBooleans(String key) {
        AnJSONArray array = getJSONArray(key);
        ArrayList<Boolean> result = new ArrayList<>();
        int l = array.mData.length();

        for (int i = 0; i < l; i++) {
            result.add(array.getBoolean(i));
        }

        return result;
    }

    public ArrayList<String> getStrings(String key) {
        AnJSONArray array = getJSONArray(key);
        ArrayList<String> result = new ArrayList<>();
        int l = array.mData.length();

        for (int i = 0; i < l; i++) {
            result.add(array.getString(i));
        }

        return result;
    }

    public ArrayList<User> getUsers(String key) {
        AnJSONArray array = getJSONArray(key);
        ArrayList<User> result = new ArrayList<>();
        int l = array.mData.length();

        for (int i = 0; i < l; i++) {
            result.add(array.getUser(i));
        }

        return result;
    }

    public ArrayList<Post> getPosts(String key) {
        AnJSONArray array = getJSONArray(key);
        ArrayList<Post> result = new ArrayList<>();
        int l = array.mData.length();

        for (int i = 0; i < l; i++) {
            result.add(array.getPost(i));
        }

        return result;
    }

    public ArrayList<Message> getMessages(String key) {
        AnJSONArray array = getJSONArray(key);
        ArrayList<Message> result = new ArrayList<>();
        int l = array.mData.length();

        for (int i = 0; i < l; i++) {
            result.add(array.getMessage(i));
        }

        return result;
    }

    public ArrayList<Item> getItems(String key) {
        AnJSONArray array = getJSONArray(key);
        ArrayList<Item> result = new ArrayList<>();
        int l = array.mData.length();

        for (int i = 0; i < l; i++) {
            result.add(array.getItem(i));
        }

        return result;
    }

    /**
     * JSONException is swallowed here and in the other puts, so a failed write leaves the object
     * unchanged and gives the caller no signal.
     */
    public void put(String key, int value) {
        try {
            mData.put(key, value);
        } catch (JSONException e) {
        }
    }

    public void put(String key, boolean value) {
        try {
            mData.put(key, value);
        } catch (JSONException e) {
        }
    }

    /**
     * With org.json, a null value removes the key instead of storing JSON null.
     */
    public void put(String key, String value) {
        try {
            mData.put(key, value);
        } catch (JSONException e) {
        }
    }

    /**
     * Builds a fresh JSONArray from each item's wrapped JSONObject, reached through
     * obj.mData.mData, and stores it under key, replacing any existing value there.
     */
    public void put(String key, ArrayList<Item> value) {
        try {
            JSONArray array = new JSONArray();

            for (Item obj : value) {
                array.put(obj.mData.mData);
            }

            mData.put(key, array);
        } catch (JSONException e) {
        }
    }
}
