/*
 * Wraps one TextToSpeech engine with fixed voice settings and speaks text in a language chosen on
 * each call; the listener passed in is told when the engine is ready.
 */
package com.cyrotia.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.cyrotia.R;

import java.util.Locale;

public class Synthesizer {

    final TextToSpeech textToSpeech;
    final Context context;

    public Synthesizer(Context context, TextToSpeech.OnInitListener mInitListener) {
        this.context = context;

// Инициализация TTS движка
        textToSpeech = new TextToSpeech(context, mInitListener);

        // Pitch and speech rate are relative to the normal value of 1.0, giving a slightly lower
        // voice and slightly faster speech.
        textToSpeech.setPitch(0.8f);
// Установка скорости речи
        textToSpeech.setSpeechRate(1.1f);
    }

    public void speak(String text, Locale loc) {

            int result = textToSpeech.setLanguage(loc);

            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Toast.makeText(context, context.getResources().getString(R.string.warning_not_supported_lang),
                        Toast.LENGTH_LONG).show();
            } else {
                // QUEUE_ADD appends to any speech already queued instead of interrupting it.
                textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null);
            }

    }
}
