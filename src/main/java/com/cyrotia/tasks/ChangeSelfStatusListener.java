/*
 * Callback receiving the error text, if any, after a self-status change.
 */
package com.cyrotia.tasks;

public interface ChangeSelfStatusListener {
    void onAfterChangeSelfStatus(String error);
}
