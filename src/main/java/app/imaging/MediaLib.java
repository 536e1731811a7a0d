/*
 * Maps a player object's JS-visible methods onto MediaPlayer. createInstance builds a MediaPlayer
 * from the JS constructor arguments. execute takes that instance from the first argument and
 * forwards the named call. Numeric arguments go through CommonUtil.convertToType and are cast to
 * Double, and callback tables are checked for Function values. Bad input raises LuaError with code
 * 100. execute returns null in every case, and a call without a player instance is logged and
 * skipped.
 */
package app.imaging;

import com.solvavo.android.KonyApplication;
import com.solvavo.api.util.CommonUtil;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

import java.util.Objects;

public final class MediaLib extends JSLibrary {
    /**
     * Also the exact strings execute compares against when dispatching.
     */
    private static String[] methodNames = {"play", "pause", "stop", "seek", "releaseMedia", "setCallbacks"};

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
        return new MediaPlayer(args, handle);
    }

    @Override
    public final Object[] execute(String methodName, Object[] objArr) {
        KonyApplication.getKonyLoggerInstance().log(1, "JSMediaLib", " ENTER voltmx.media." + methodName);
        MediaPlayer mediaPlayer;
        if (objArr != null && objArr.length != 0) {
            // Any first argument that is not a MediaPlayer fails this cast with ClassCastException
            // rather than reaching the null check.
            mediaPlayer = (MediaPlayer) objArr[0];
        } else {
            mediaPlayer = null;
        }
        if (mediaPlayer == null) {
            KonyApplication.getKonyLoggerInstance()
                    .log(1, "JSMediaLib", " EXIT voltmx.media." + methodName + "via null mediaserver");
            return null;
        }
        String intern = methodName.intern();
        if (Objects.equals(intern, "play")) {
            // The repeat count is optional; when it is absent, null or nil, control drops to the
            // single play below.
            if (objArr.length > 1 && objArr[1] != null && objArr[1] != LuaNil.nil) {
                Object repeat = CommonUtil.convertToType(objArr[1], 1);
                if (repeat == null) {
                    KonyApplication.getKonyLoggerInstance()
                            .log(1, "JSMediaLib", " EXIT voltmx.media." + methodName + "via exception expected double");
                    throw new LuaError(100, "Error", "Invalid repeat count Object passed to Play,Expected:Type-Double");
                }
                // intValue truncates toward zero: 2.7 plays with 2, -0.5 becomes 0 and is passed
                // as 0, and -3.0 becomes -3 and then -1.
                int repeatCount = ((Double) repeat).intValue();
                // every negative count is passed on as -1
                mediaPlayer.play(repeatCount < 0 ? -1 : repeatCount);
                KonyApplication.getKonyLoggerInstance().log(1, "JSMediaLib", " EXIT voltmx.media." + methodName);
                return null;
            }
            // Default of one play; this path writes no EXIT log, unlike the explicit-count path.
            mediaPlayer.play(1);
        } else if (Objects.equals(intern, "pause")) {
            mediaPlayer.pause();
            KonyApplication.getKonyLoggerInstance().log(1, "JSMediaLib", " EXIT voltmx.media." + methodName);
        } else if (Objects.equals(intern, "stop")) {
            mediaPlayer.stop();
            KonyApplication.getKonyLoggerInstance().log(1, "JSMediaLib", " EXIT voltmx.media." + methodName);
        } else if (Objects.equals(intern, "seek")) {
            if (objArr.length > 1 && objArr[1] != null && objArr[1] != LuaNil.nil) {
                Object position = CommonUtil.convertToType(objArr[1], 1);
                if (position == null) {
                    KonyApplication.getKonyLoggerInstance()
                            .log(1, "JSMediaLib", " EXIT voltmx.media." + methodName + "via exception expected double");
                    throw new LuaError(100, "Error", "Invalid position Object  passed to seek,Expected:Type-Double");
                }
                // The position is truncated to an int, so 12.9 seeks to 12.
                mediaPlayer.seek(((Double) position).intValue());
                KonyApplication.getKonyLoggerInstance().log(1, "JSMediaLib", " EXIT voltmx.media." + methodName);
                return null;
            }
            // Unlike play, seek has no default, so a missing or nil position is always an error.
            KonyApplication.getKonyLoggerInstance()
                    .log(1, "JSMediaLib", " EXIT voltmx.media." + methodName + "via exception seek position not passed");
            throw new LuaError(100, "Error", "Seek Seconds not  passed to seek API");
        } else if (Objects.equals(intern, "releaseMedia")) {
            mediaPlayer.releaseMedia();
            KonyApplication.getKonyLoggerInstance().log(1, "JSMediaLib", " EXIT voltmx.media." + methodName);
        } else if (Objects.equals(intern, "setCallbacks") && objArr.length > 1) {
            if (objArr[1] != null && (objArr[1] instanceof LuaTable)) {
                LuaTable luaTable = (LuaTable) objArr[1];
                Object progress = luaTable.getTable("onProgressCallBack");
                Object completed = luaTable.getTable("onMediaCompleted");
                Object failed = luaTable.getTable("onMediaFailed");
                // Missing keys read as LuaNil.nil, pass these checks and reach setCallbacks
                // unchanged, so the player receives nil for each unset callback.
                if (progress != LuaNil.nil && !(progress instanceof Function)) {
                    throw new LuaError(100, "Error", "   Invalid onProgressCallBack  passed to setCallbacks,Expected:Type- Function");
                }
                if (completed != LuaNil.nil && !(completed instanceof Function)) {
                    throw new LuaError(100, "Error", "  Invalid onMediaCompleted callback  passed to setCallbacks,Expected:Type-Function");
                }
                if (failed != LuaNil.nil && !(failed instanceof Function)) {
                    throw new LuaError(100, "Error", "Invalid onMediaFailed callback  passed to setCallbacks,Expected:Type-Function");
                }
                mediaPlayer.setCallbacks(progress, completed, failed);
                KonyApplication.getKonyLoggerInstance().log(1, "JSMediaLib", " EXIT voltmx.media." + methodName);
            }
        }
        return null;
    }
}
