/*
 * Records microphone audio as AAC in an MPEG-4 container into the file of a script file object. It
 * uses one android.media.MediaRecorder that exists only from startRecording until stopRecording or
 * releaseMedia. The callbacks come from an optional table and run only when they are functions.
 * startRecording while recording and stopRecording while idle do nothing.
 */
package app.imaging;

import android.media.MediaRecorder.AudioEncoder;
import android.media.MediaRecorder.AudioSource;
import android.media.MediaRecorder.OutputFormat;

import com.solvavo.android.KonyApplication;
import com.solvavo.api.io.KonyFile;
import com.solvavo.js.api.KonyJSObject;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaTable;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The peer of voltmx.media.Record: records the microphone into a file object's file on
 * android.media.MediaRecorder. onSuccess gets the file object once the recording is stopped; onFailure gets the
 * message of a failure.
 */
public final class MediaRecorder extends KonyJSObject {

    private static final String TAG = "MediaRecorder";

    private final Object fileObject;

    private final File file;

    private final Object onSuccess;

    private final Object onFailure;

    private android.media.MediaRecorder recorder;

    private FileOutputStream output;

    public MediaRecorder(Object[] args, long handle) {
        nativeHandle = handle;
        fileObject = args[0];
        // args[0] must be a file object; otherwise this cast fails.
        file = ((KonyFile) fileObject).getFile();
        LuaTable callbacks = args.length > 1 && args[1] instanceof LuaTable ? (LuaTable) args[1] : new LuaTable();
        onSuccess = callbacks.getTable("onSuccess");
        onFailure = callbacks.getTable("onFailure");
    }

    public void startRecording() {
        if (recorder != null) {
            return;
        }
        try {
            // Opening the stream creates or truncates the file, and its descriptor becomes the
            // recorder's output.
            output = new FileOutputStream(file);
            recorder = new android.media.MediaRecorder();
            // MediaRecorder needs this order: source, then format, then encoder and output, then
            // prepare and start. Out of order, a call throws and ends up in the catch, which
            // releases everything.
            recorder.setAudioSource(AudioSource.MIC);
            recorder.setOutputFormat(OutputFormat.MPEG_4);
            recorder.setAudioEncoder(AudioEncoder.AAC);
            recorder.setOutputFile(output.getFD());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            KonyApplication.getKonyLoggerInstance().log(2, TAG, "startRecording failed: " + e);
            releaseMedia();
            call(onFailure, String.valueOf(e.getMessage()));
        }
    }

    public void stopRecording() {
        if (recorder == null) {
            return;
        }
        try {
            // stop() throws when nothing valid was recorded, for example right after start. The
            // recorder is released either way, and on that failure onFailure gets the message.
            recorder.stop();
            releaseMedia();
            // The file object goes to onSuccess only after releaseMedia has closed the stream.
            call(onSuccess, fileObject);
        } catch (RuntimeException e) {
            releaseMedia();
            call(onFailure, String.valueOf(e.getMessage()));
        }
    }

    public void releaseMedia() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (output != null) {
            com.solvavo.api.util.CommonUtil.closeQuietly(output);
            output = null;
        }
    }

    private static void call(Object callback, Object value) {
        if (callback instanceof Function) {
            ((Function) callback).execute(new Object[]{value});
        }
    }
}
