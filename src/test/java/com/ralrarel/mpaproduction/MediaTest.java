/*
 * Robolectric tests of voltmx.media playback and recording, driven from script while the test
 * advances time on the main looper. startApp writes two short WAV files into the cache directory
 * and defines the script global log and the cb helper, which appends a callback's name and
 * argument to log. idle advances the looper clock and returns and empties log, so each assertion
 * sees only the callbacks fired during that span.
 */
package com.ralrarel.mpaproduction;

import static com.ralrarel.mpaproduction.Launcher.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Looper;

import com.solvavo.android.KonyMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

import app.imaging.AudioFocusManager;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private String dir;

    @Before
    public void startApp() throws Exception {
        Launcher.start();
        // Cache directory holding the WAV files and the recordings; the scripts build their paths
        // from it.
        dir = KonyMain.getAppContext().getCacheDir().getPath();
        for (String name : new String[]{"a.wav", "b.wav"}) {
            // 3 s of 8 kHz 8-bit mono silence
            ByteBuffer wav = ByteBuffer.allocate(44 + 24000).order(ByteOrder.LITTLE_ENDIAN);
            // Header fields: RIFF size 36 plus the data length, fmt chunk of 16 bytes, format 1,
            // one channel, 8000 Hz, byte rate 8000, block align 1, 8 bits; the data length 24000
            // is 8000 bytes a second for 3 seconds.
            wav.put("RIFF".getBytes()).putInt(36 + 24000).put("WAVEfmt ".getBytes()).putInt(16)
                    .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
                    .putShort((short) 8).put("data".getBytes()).putInt(24000);
            Files.write(new File(dir, name).toPath(), wav.array());
        }
        // cb(name) logs the name alone when the callback gets no argument, else the name and the
        // argument; callbacks bundles the completion and failure loggers for reuse.
        run("var log = []; function cb(name) { return function(a) { log.push(name + (a === undefined ? '' : ' ' + a)); }; }"
                + " var callbacks = {onMediaCompleted: cb('done'), onMediaFailed: cb('failed')};");
    }

    private static String idle(int seconds) throws Exception {
        // Runs every main-looper task due within the given number of seconds before collecting the
        // log.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        return (String) run("var l = log.join(); log = []; l");
    }

    @Test
    public void mediaPlaysTheRepeatCountWithProgressAndAudioFocus() throws Exception {
        // play(2) plays the 3-second file twice, so 7 seconds cover both passes.
        run("var m = voltmx.media.createFromUri('file://" + dir + "/a.wav');"
                + " m.setCallbacks({onProgressCallBack: cb('at'), onMediaCompleted: cb('done')}); m.play(2);");
        // Progress is reported at seconds 0, 1 and 2 of each pass and completion once at the end;
        // the regex strips fractions so 2.5 reads as 2.
        assertEquals("at 0,at 1,at 2,at 0,at 1,at 2,done", idle(7).replaceAll("\\.\\d+", ""));
        AudioManager audio = (AudioManager) KonyMain.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        // Playback requested audio focus from the AudioManager.
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());
        // A direct request with transient gain reaches the shadow with that duration hint.
        AudioFocusManager.requestFocus(change -> { }, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
                new AudioAttributes.Builder().build());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio).getLastAudioFocusRequest().durationHint);
    }

    @Test
    public void pauseSeekAndStopOfAFileObjectsMedia() throws Exception {
        run("var f = voltmx.media.createFromFile(new voltmx.io.File('" + dir + "/b.wav'));"
                + " f.setCallbacks(callbacks); f.play(); f.pause(); f.seek(2);");
        assertEquals("", idle(4));
        run("f.play()");
        // Resuming from second 2 finishes within 2 seconds.
        assertEquals("done", idle(2));
        // Stopping right after play suppresses the completion callback.
        run("f.play(); f.stop();");
        assertEquals("", idle(4));
        // A missing file fails on play with a message starting "Can't open".
        run("var bad = voltmx.media.createFromUri('file:///missing.mp3'); bad.setCallbacks(callbacks); bad.play();");
        assertTrue(idle(1).startsWith("failed Can't open"));
    }

    @Test
    public void mediaArgumentChecks() throws Exception {
        // Creating media for a path that does not exist does not throw; each of the five bad
        // arguments then throws 100.
        assertEquals("100 100 100 100 100", run("var codes = []; var m = voltmx.media.createFromUri('file:///a.mp3');"
                + " [function() { voltmx.media.createFromUri(5); },"
                + "  function() { voltmx.media.createFromFile('x'); },"
                + "  function() { m.seek(); },"
                + "  function() { m.play('abc'); },"
                + "  function() { m.setCallbacks({onMediaCompleted: 1}); }]"
                + ".forEach(function(f) { try { f(); } catch (e) { codes.push(e.code); } }); codes.join(' ')"));
    }

    @Test
    public void recorderWritesTheFileAndReportsSuccessOrFailure() throws Exception {
        run("var r = voltmx.media.record(new voltmx.io.File('" + dir + "/rec.m4a'),"
                + " {onSuccess: function(f) { log.push('saved ' + f.name); }, onFailure: cb('failed')});"
                + " r.startRecording(); r.stopRecording(); r.releaseMedia();"
                + " var bad = voltmx.media.record(new voltmx.io.File('" + dir + "/none/rec.m4a'),"
                + " {onFailure: cb('failed')}); bad.startRecording();");
        // The failure argument is the path followed by "(No such file or directory)", which the
        // regex removes to leave just "failed"; idle(0) runs only tasks already due.
        assertEquals("saved rec.m4a,failed", idle(0).replaceAll(" \\S+ \\(No such file or directory\\)", ""));
        assertTrue(new File(dir, "rec.m4a").exists());
        // A non-file target and a non-function onSuccess both throw 100.
        assertEquals("100 100", run("var codes = [];"
                + " try { voltmx.media.record('x'); } catch (e) { codes.push(e.code); }"
                + " try { voltmx.media.record(new voltmx.io.File('a'), {onSuccess: 1}); } catch (e) { codes.push(e.code); }"
                + " codes.join(' ')"));
    }
}
