/*
 * Wraps one private SharedPreferences file named melt behind static getters and setters; start
 * caches it, and every method but getStringFromContext reads that cache, so start must run first.
 * Lists go in as JSON arrays and models as their string form, read back through their String
 * constructors.
 */
package com.dalsaria.melt.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalsaria.melt.models.Post;
import com.dalsaria.melt.models.User;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Key/value store on SharedPreferences. Models are kept as their JSON text.
 */
public class PrefService {
    private static final String PREFS_NAME = "melt";

    private static SharedPreferences sPrefs;

    public static void start(Context context) {
        if (sPrefs==null) {
            sPrefs = prefs(context);
        }
    }

    /**
     * Reads the same store from a process where start never ran, e.g. one started by a push.
     */
    public static String getStringFromContext(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    private static SharedPreferences prefs(Context context) {
        // Going through the application context makes the store the same whatever context the
        // caller passes.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // sees the new value.
        sPrefs.edit().putString(key, value).apply();
    }

    public static String getString(String key) {
        return sPrefs.getString(key, null);
    }

    public static void putInt(String key, int value) {
        sPrefs.edit().putInt(key, value).apply();
    }

    public static int getInt(String key, int defaultValue) {
        return sPrefs.getInt(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        sPrefs.edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return sPrefs.getBoolean(key, defaultValue);
    }

    public static void putStrings(String key, ArrayList<String> values) {
        // For example ["a", "b"] is stored as the text ["a","b"].
        putString(key, new JSONArray(values).toString());
    }

    public static ArrayList<String> getStrings(String key) {
        ArrayList<String> values = new ArrayList<String>();
        String json = getString(key);
        if (json!=null) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    values.add(array.getString(i));
                }
            } catch (JSONException e) {
                // A damaged value reads as empty.
            }
        }
        // Never null: a missing key or unparsable text gives an empty list.
        return values;
    }

    /**
     * A null user removes the key.
     */
    public static void putUser(String key, User user) {
        putObject(key, user);
    }

    public static User getUser(String key) {
        String json = getString(key);
        User user = json==null ? null : new User(json);
        // Absent text and text whose parsed mData is null both read as null.
        return user==null || user.mData==null ? null : user;
    }

    public static void putPost(String key, Post post) {
        putObject(key, post);
    }

    public static Post getPost(String key) {
        String json = getString(key);
        Post post = json==null ? null : new Post(json);
        return post==null || post.mData==null ? null : post;
    }

    private static void putObject(String key, Object object) {
        if (object==null) {
            remove(key);
        } else {
            // Storing toString means a model round-trips only if that text is what its String
            // constructor accepts.
            putString(key, object.toString());
        }
    }

    public static boolean contains(String key) {
        return sPrefs.contains(key);
    }

    public static void remove(String key) {
        sPrefs.edit().remove(key).apply();
    }
}
