/*
 * Requests and releases audio focus through one AudioManager kept in a static field. The
 * constructor fills that field from the given Context, so an instance must be built before
 * requestFocus, which uses the field with no null check; abandonFocus skips its call when the
 * field is unset. requestFocus picks the focus API by platform level, logs the outcome and returns
 * true only when focus was granted.
 */
package app.imaging;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import com.solvavo.android.KonyApplication;

/**
 * Audio focus acquisition/abandonment wrapper.
 */
public final class AudioFocusManager {

    /**
     * Shared by every instance and both static methods; each new instance overwrites it.
     */
    private static AudioManager audioManager;

    public AudioFocusManager(Context appContext) {
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public static boolean requestFocus(
            AudioManager.OnAudioFocusChangeListener listener,
            int streamType, int duration,
            AudioAttributes attrs) {

        int result;
        // API 26 and later request focus through AudioFocusRequest with the given attributes;
        // older releases use the stream-based call on the given stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On this path streamType is unused, and duration is passed as the builder's
            // focus-gain argument.
            AudioFocusRequest req = new AudioFocusRequest.Builder(
                    duration)
                    .setAudioAttributes(attrs)
                    .setOnAudioFocusChangeListener(listener)
                    .build();
            result = audioManager.requestAudioFocus(req);
        } else {
            result = audioManager.requestAudioFocus(listener,
                    streamType,
                    duration);
        }

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            KonyApplication.getKonyLoggerInstance()
                    .log(0, "AudioFocus", "AudioFocus Audio focus received");
            return true;
        } else {
            KonyApplication.getKonyLoggerInstance()
                    .log(0, "AudioFocus", "AudioFocus Audio focus not received");
            return false;
        }
    }

    /**
     * Releases through the listener-based call on every platform level, so the listener must be
     * the one given to requestFocus.
     */
    public static void abandonFocus(AudioManager.OnAudioFocusChangeListener listener) {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(listener);
        }
    }
}
