/*
 * Carries a friend id and a boxed Boolean flag, which, unlike a primitive boolean, may be null.
 */
package com.dalsaria.melt.events;

public class FriendNotificationChangedEvent {

    public int friendId;
    public Boolean isNotificationOn;

    public FriendNotificationChangedEvent(int friendId, Boolean isNotificationOn) {
        this.friendId = friendId;
        this.isNotificationOn = isNotificationOn;
    }

}
