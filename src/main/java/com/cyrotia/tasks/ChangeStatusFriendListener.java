/*
 * Callback receiving the string returned by a friend-status change.
 */
package com.cyrotia.tasks;

public interface ChangeStatusFriendListener {
    void onAfterChangeStatusFriend(String error);
}
