package com.cyrotia.custom;

/**
 * Listener for EditText back and IME events.
 * @see EditTextBackEvent
 */
public interface EditTextImeBackListener {
    /**
     * Receives the view that raised the event together with a text string.
     */
    public abstract void onImeBack(EditTextBackEvent editText, String text);
}
