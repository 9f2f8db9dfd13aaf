/*
 * Groups six public int counters, each starting at zero.
 */
package com.cyrotia.model;

public class Summary {

    public int newFriends = 0;
    public int usersOnTheWay = 0;
    public int events = 0;
    public int tasksToday = 0;
    public int newMessages = 0;
    public int eventsTasks = 0;
}
