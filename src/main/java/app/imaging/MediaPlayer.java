/*
 * Wraps one android.media.MediaPlayer for a script media object and creates and prepares it lazily
 * on the first play or seek. play requests audio focus before it starts, sets a countdown of plays
 * that the completion listener decrements, and starts a progress loop on the main thread. stop and
 * releaseMedia give the focus back, and stop also clears prepared so the next play prepares again.
 * Events that come before setCallbacks is called reach no callback.
 */
package app.imaging;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.solvavo.android.KonyApplication;
import com.solvavo.api.io.KonyFile;
import com.solvavo.js.api.KonyJSObject;
import com.solvavo.vm.Function;

/**
 * The peer of voltmx.media.Media: plays a file object's file or a uri on android.media.MediaPlayer, holding the
 * audio focus while it plays. play(n) plays n times (-1 without end); while it plays, onProgressCallBack gets the
 * position in seconds each second; onMediaCompleted runs after the last time and onMediaFailed gets the message
 * of a failure.
 */
public final class MediaPlayer extends KonyJSObject implements AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = "MediaPlayer";

    private final Object source;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private android.media.MediaPlayer player;

    private boolean prepared;

    /**
     * The number of plays left, including the current one. completed() decrements it and restarts
     * playback while it stays above zero.
     */
    private int remaining;

    private Function onProgress;

    private Function onCompleted;

    private Function onFailed;

    /**
     * Reposts itself every second only while the player is playing, so a pause or stop ends the
     * loop and the next play starts it again.
     */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.isPlaying()) {
                call(onProgress, player.getCurrentPosition() / 1000.0);
                handler.postDelayed(this, 1000);
            }
        }
    };

    public MediaPlayer(Object[] args, long handle) {
        nativeHandle = handle;
        // A file object is reduced to its path. Anything else is kept as it is and later parsed as
        // a uri.
        source = args[0] instanceof KonyFile ? ((KonyFile) args[0]).getFile().getPath()
                : args[0];
        new AudioFocusManager(KonyApplication.getAppContext());
    }

    public void play(int repeatCount) {
        if (!prepare()) {
            return;
        }
        if (!AudioFocusManager.requestFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN,
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())) {
            call(onFailed, "Audio focus not granted");
            return;
        }
        // A play call while already playing changes nothing, not even the repeat count.
        if (!player.isPlaying()) {
            remaining = repeatCount;
            // With -1 the player loops by itself and doesn't report completion, so completed() is
            // not reached.
            player.setLooping(repeatCount == -1);
            player.start();
            handler.post(progress);
        }
    }

    public void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public void stop() {
        if (player != null && prepared) {
            player.stop();
            // A stopped android player must be prepared again before it can start, which is why
            // prepared is cleared here.
            prepared = false;
            AudioFocusManager.abandonFocus(this);
        }
    }

    public void seek(int seconds) {
        if (prepare()) {
            player.seekTo(seconds * 1000);
        }
    }

    public void releaseMedia() {
        if (player != null) {
            player.release();
            player = null;
            prepared = false;
            AudioFocusManager.abandonFocus(this);
        }
    }

    public void setCallbacks(Object progressCallback, Object completedCallback, Object failedCallback) {
        onProgress = progressCallback instanceof Function ? (Function) progressCallback : null;
        onCompleted = completedCallback instanceof Function ? (Function) completedCallback : null;
        onFailed = failedCallback instanceof Function ? (Function) failedCallback : null;
    }

    /** Opens and prepares the source when it is not yet; false (after onMediaFailed) when it can't be. */
    private boolean prepare() {
        if (prepared) {
            return true;
        }
        try {
            if (player == null) {
                player = new android.media.MediaPlayer();
                player.setDataSource(KonyApplication.getAppContext(), Uri.parse(String.valueOf(source)));
                player.setOnCompletionListener(mp -> completed());
                player.setOnErrorListener((mp, what, extra) -> {
                    call(onFailed, "Media error " + what + " " + extra);
                    // Returning true marks the error as handled, so the completion listener does
                    // not also run.
                    return true;
                });
            }
            player.prepare();
            prepared = true;
        } catch (Exception e) {
            KonyApplication.getKonyLoggerInstance().log(2, TAG, "prepare failed: " + e);
            releaseMedia();
            call(onFailed, String.valueOf(e.getMessage()));
        }
        return prepared;
    }

    private void completed() {
        // For play(3), remaining drops from 3 to 2 and then 1, with a restart each time. At 0,
        // after the third play, focus is released and onMediaCompleted runs. play(1) and play(0)
        // both end after one play.
        if (--remaining > 0) {
            player.seekTo(0);
            player.start();
            return;
        }
        AudioFocusManager.abandonFocus(this);
        call(onCompleted, null);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only a permanent loss of focus pauses playback; a transient loss leaves it running.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            pause();
        }
    }

    private static void call(Function callback, Object value) {
        if (callback != null) {
            // A null value calls the callback with no arguments, which is how onMediaCompleted is
            // called.
            callback.execute(value == null ? new Object[0] : new Object[]{value});
        }
    }
}
