/*
 * Maps a recorder object's JS-visible methods onto MediaRecorder. createInstance wraps the JS
 * constructor arguments in a MediaRecorder. execute takes that instance from the first argument
 * and forwards startRecording, stopRecording or releaseMedia with no further arguments. execute
 * always returns null, and it logs and skips the call when no recorder is passed.
 */
package app.imaging;

import com.solvavo.android.KonyApplication;
import com.solvavo.libintf.JSLibrary;

import java.util.Objects;

public final class RecordLib extends JSLibrary {
    private static String[] methodNames = {"startRecording", "stopRecording", "releaseMedia"};

    @Override
    public final String[] getMethods() {
        return methodNames;
    }

    @Override
    public final String getNameSpace() {
        return "voltmx.media";
    }

    @Override
    public final Object createInstance(Object[] args, long handle) {
        return new MediaRecorder(args, handle);
    }

    @Override
    public final Object[] execute(String methodName, Object[] objArr) {
        MediaRecorder mediaRecorder;
        KonyApplication.getKonyLoggerInstance().log(1, "jSRecordLIb", " ENTER voltmx.media.record" + methodName);
        if (objArr == null || objArr.length == 0) {
            mediaRecorder = null;
        } else {
            // Any first argument that is not a MediaRecorder fails this cast with
            // ClassCastException.
            mediaRecorder = (MediaRecorder) objArr[0];
        }
        if (mediaRecorder == null) {
            KonyApplication.getKonyLoggerInstance().log(1, "jSRecordLIb", " EXIT voltmx.media.record" + methodName + " via recorder object is null");
            return null;
        }
        String intern = methodName.intern();
        if (Objects.equals(intern, "startRecording")) {
            mediaRecorder.startRecording();
            KonyApplication.getKonyLoggerInstance().log(1, "jSRecordLIb", " EXIT voltmx.media.record" + methodName);
        } else if (Objects.equals(intern, "stopRecording")) {
            mediaRecorder.stopRecording();
            KonyApplication.getKonyLoggerInstance().log(1, "jSRecordLIb", " EXIT voltmx.media.record" + methodName);
        } else if (Objects.equals(intern, "releaseMedia")) {
            mediaRecorder.releaseMedia();
            KonyApplication.getKonyLoggerInstance().log(1, "jSRecordLIb", " EXIT voltmx.media.record" + methodName);
        }
        // An unmatched method name does nothing and writes no EXIT log.
        return null;
    }
}
