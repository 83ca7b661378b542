/*
 * Reads a message or notification from JSON: its ids, date, content, nested user, post and image,
 * an expiry time and a type string. Each isType method compares type() with one fixed string, so
 * callers can branch on the kind. isExpired compares expire with the current Unix second from
 * DateLib.
 */
package com.dalsaria.melt.models;

import com.dalsaria.melt.libs.DateLib;
import com.dalsaria.melt.objects.AnJSONObject;

import org.json.JSONObject;

public class Message extends AnObject {
    public Message(String jsonString) {
        super(jsonString);
    }

    public Message(JSONObject jsonObject) {
        super(jsonObject);
    }

    public Message(AnJSONObject jsonObject) {
        super(jsonObject);
    }

    public int id() {
        return mData.getInt("id");
    }

    public int date() {
        return mData.getInt("date");
    }

    public int userId() {
        return mData.getInt("user_id");
    }

    public int friendId() {
        return mData.getInt("friend_id");
    }

    public int messageId() {
        return mData.getInt("message_id");
    }

    public String content() {
        return mData.getString("content");
    }

    public String caption() {
        return mData.getString("caption");
    }

    public String type() {
        return mData.getString("type");
    }

    public User user() {
        return mData.getUser("user");
    }

    public Post post() {
        return mData.getPost("post");
    }

    public Image image() {
        return mData.getImage("image");
    }

    public int expire() {
        return mData.getInt("expire");
    }

    /**
     * Lets callers test for a nested post before building one with post(); hasImage does the same
     * for image().
     */
    public boolean hasPost() {
        return !mData.isNull("post");
    }

    public boolean hasImage() {
        return !mData.isNull("image");
    }

    public boolean isExpired() {
        // An expire equal to the current second already counts as expired. For example, expire
        // 1000 at time 1000 returns true.
        return expire() <= DateLib.timestamp();
    }

    /*
     * Types of notifications
     */

    public boolean isTypeMessage() {
        return type().equals("message");
    }

    public boolean isTypeLiveMessage() {
        return type().equals("live_message");
    }

    public boolean isTypeLiveMessageViewed() {
        return type().equals("live_message_viewed");
    }

    public boolean isTypeFriendJoin() {
        return type().equals("friend_join");
    }

    public boolean isTypeFriendRequest() {
        return type().equals("friend_request");
    }

    public boolean isTypeFriendAcceptance() {
        return type().equals("friend_acceptance");
    }

    public boolean isTypeFriendPost() {
        return type().equals("friend_post");
    }

    public boolean isTypeFriendRepost() {
        return type().equals("friend_repost");
    }

    public boolean isTypeAd() {
        return type().equals("ad");
    }

    public boolean isTypeFindFriendsPopup() {
        // Matches the type string invite_popup.
        return type().equals("invite_popup");
    }

    public boolean isTypeMeltLocalGems() {
        return type().equals("melt_local_gems");
    }
}
