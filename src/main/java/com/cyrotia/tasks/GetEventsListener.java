/*
 * Callback receiving the upcoming events list and any error text.
 */
package com.cyrotia.tasks;

import com.cyrotia.model.Event;

import java.util.List;

public interface GetEventsListener {
    void onAfterGetEvents(List<Event> result, String error);
}
