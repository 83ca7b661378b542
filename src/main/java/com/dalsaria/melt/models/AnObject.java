package com.dalsaria.melt.models;

import com.dalsaria.melt.objects.AnJSONObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the main interface for JSONObjects we receive/create on the client
 */
public class AnObject {
    /**
     * Main data object used for the base model
     */
    public AnJSONObject mData;

    public AnObject(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            mData = new AnJSONObject(jsonObject);
        } catch (JSONException e) {
            // With invalid JSON mData stays null, so toString and every accessor would then throw.
            mData = null;
        }
    }

    public AnObject(JSONObject jsonObject) {
        mData = new AnJSONObject(jsonObject);
    }

    public AnObject(AnJSONObject jsonObject) {
        // Keeps the given object, so later changes are shared with the caller.
        mData = jsonObject;
    }

    @Override
    public String toString() {
        return mData.mData.toString();
    }
}
