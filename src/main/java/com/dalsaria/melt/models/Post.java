/*
 * Reads a post's JSON fields along with a nested user and image. A parent_id above 0 marks a
 * repost, and an empty title or tag means there is none. thread_notification is the one field
 * written back, through setThreadNotification.
 */
package com.dalsaria.melt.models;

import com.dalsaria.melt.objects.AnJSONObject;

import org.json.JSONObject;

public class Post extends AnObject {
    public Post(String jsonString) {
        super(jsonString);
    }

    public Post(JSONObject jsonObject) {
        super(jsonObject);
    }

    public Post(AnJSONObject jsonObject) {
        super(jsonObject);
    }

    public int date() {
        return mData.getInt("date");
    }

    public int id() {
        return mData.getInt("id");
    }

    public String title() {
        return mData.getString("title");
    }

    public String tag() {
        return mData.getString("tag");
    }

    public String caption() {
        return mData.getString("caption");
    }

    public int parentId() {
        return mData.getInt("parent_id");
    }

    public User user() {
        return mData.getUser("user");
    }

    public Image image() {
        return mData.getImage("image");
    }

    public int threadId() {
        return mData.getInt("thread_id");
    }

    public boolean threadNotification() {
        return mData.getBoolean("thread_notification");
    }

    public boolean hasTitle() {
        // Only the exact empty string counts as no title, so a title of spaces still counts as
        // one.
        return !title().equals("");
    }

    public boolean hasTag() {
        return !tag().equals("");
    }

    public boolean isRepost() {
        // A parent id of 0 or less means an original post. A value of 17 means a repost of post
        // 17.
        return parentId() > 0;
    }

    public void setThreadNotification(boolean value) {
        mData.put("thread_notification", value);
    }
}
