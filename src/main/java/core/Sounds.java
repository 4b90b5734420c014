/*
 * Plays short raw resources through one SoundPool of at most two streams with notification usage.
 * Each resource is loaded once and its sound ID cached by resource ID, and play loads on demand
 * before playing.
 */
package core;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseIntArray;

/** Short sounds from res/raw, loaded once each and played on demand. */
public class Sounds {
    private final Context context;
    private final SoundPool pool = new SoundPool.Builder().setMaxStreams(2)
            .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
            .build();
    private final SparseIntArray loaded = new SparseIntArray();

    public Sounds(Context context) {
        this.context = context;
    }

    public void load(int rawId) {
        // indexOfKey is negative when the resource has no cached ID, so repeated loads of the same
        // resource are skipped.
        if (loaded.indexOfKey(rawId) < 0) {
            loaded.put(rawId, pool.load(context, rawId, 1));
        }
    }

    public void play(int rawId) {
        load(rawId);
        // The arguments are full volume on both channels, priority 1, no loop (0) and normal rate
        // (1); when both streams are busy, a third play makes the pool stop one of them.
        pool.play(loaded.get(rawId), 1, 1, 1, 0, 1);
    }
}
