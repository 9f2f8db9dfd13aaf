/*
 * Callback receiving any error text after joining or leaving an event.
 */
package com.cyrotia.tasks;

public interface JoinUnjoinEventListener {
    void onAfterJoinUnjoinToEvent(String error);
}
