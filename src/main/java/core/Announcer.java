/*
 * Wraps TextToSpeech, whose engine starts asynchronously. announce either speaks at once or keeps
 * the text in pending. The init callback speaks pending once the engine reports success, after
 * setting App.language as the locale. Only the latest waiting notice is kept. If init fails, ready
 * stays false and the notice is never said.
 */
package core;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/** Speaks short notices aloud. */
public class Announcer {
    private final Context context;
    private TextToSpeech speech;
    private boolean ready;
    private String pending;

    public Announcer(Context context) {
        this.context = context;
        speech = new TextToSpeech(context, status -> {
            ready = status == TextToSpeech.SUCCESS;
            if (ready) {
                // The language is set before any pending text, so that text is spoken in the app
                // language too.
                speech.setLanguage(new Locale(App.language));
                if (pending != null) {
                    speak(pending);
                }
            }
        });
    }

    /** Says the string; said once the engine is ready when it is not yet. */
    public void announce(int stringId) {
        String text = context.getString(stringId);
        if (ready) {
            speak(text);
        } else {
            pending = text;
        }
    }

    private void speak(String text) {
        // Cleared so a notice already spoken is not repeated by the init callback.
        pending = null;
        // QUEUE_ADD plays after whatever is speaking instead of cutting it off.
        speech.speak(text, TextToSpeech.QUEUE_ADD, null, "announce");
    }
}
