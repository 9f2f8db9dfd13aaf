/*
 * Callback receiving the server's response after feedback text is sent.
 */
package com.cyrotia.tasks;

public interface SendFeedbackListener {
    void onSent(String response);
}
