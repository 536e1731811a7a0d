/*
 * Exposes instance methods on script image objects and builds the Java ImageWrapper behind each
 * new image. execute treats the first argument as the receiver image and routes the method name to
 * the matching ImageWrapper call, converting script numbers, which arrive as Double, to int or
 * float along the way. createInstance chooses an ImageWrapper constructor from the type of the
 * first argument and passes the model handle to whichever constructor it picks.
 */
package app.imaging;

import android.graphics.Bitmap;

import com.solvavo.android.KonyApplication;
import com.solvavo.api.io.RawBytes;
import com.solvavo.api.ui.LuaWidget;
import com.solvavo.api.util.CommonUtil;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

import java.util.Vector;

public final class ImageLib extends JSLibrary {
    /**
     * These are the same eight names the switch in execute handles; a name added here needs a
     * matching case there.
     */
    private static final String[] METHODS = {"getImageAsRawBytes", "getImageWidth", "getImageHeight", "cropToRect",
            "scale", "compress", "writeToMediaGallery", "rotate"};

    @Override
    public final String[] getMethods() {
        return METHODS;
    }

    @Override
    public final String getNameSpace() {
        return "voltmx.image";
    }

    @Override
    public final Object[] execute(String methodName, Object[] args) {
        ImageWrapper jsImage = null;
        KonyApplication.getKonyLoggerInstance().log(1, "JSImageLib", " ENTRY  <Image Object>." + methodName);
        if (args != null && args.length != 0) {
            // The receiver image always arrives as the first argument, so method parameters start
            // at index 1.
            jsImage = (ImageWrapper) args[0];
        }
        Object returnValue = null;
        // With no receiver, execute only logs and returns null; it raises no error.
        if (jsImage == null) {
            KonyApplication.getKonyLoggerInstance().log(1, "JSImageLib", " EXIT  <Image Object>." + methodName + " via with invalid args");
        } else {
            switch (methodName.intern()){
                case "getImageAsRawBytes":
                    // -1 is passed on when the caller gives no format; a given number is
                    // truncated, so 1.0 becomes 1.
                    int format = -1;
                    if (args.length > 1) {
                        format = ((Double) args[1]).intValue();
                    }
                    returnValue = jsImage.getImageAsRawBytes(format);
                    KonyApplication.getKonyLoggerInstance().log(1, "JSImageLib", " EXIT  <Image Object>." + methodName);
                    break;
                case "getImageWidth":
                    double width = jsImage.getImageWidth();
                    returnValue = new Double(width);
                    KonyApplication.getKonyLoggerInstance().log(1, "JSImageLib", " EXIT  <Image Object>." + methodName);
                    break;
                case "getImageHeight":
                    double height = jsImage.getImageHeight();
                    returnValue = new Double(height);
                    KonyApplication.getKonyLoggerInstance().log(1, "JSImageLib", " EXIT  <Image Object>." + methodName);
                    break;
                case "cropToRect":
                    // The rectangle is a table of four numbers in order x1, y1, x2, y2; fractional
                    // parts are dropped before cropping.
                    LuaTable rect = (LuaTable) args[1];
                    Vector<Object> rectJavaObType = rect.list;
                    int x1 = ((Double) rectJavaObType.get(0)).intValue();
                    int y1 = ((Double) rectJavaObType.get(1)).intValue();
                    int x2 = ((Double) rectJavaObType.get(2)).intValue();
                    int y2 = ((Double) rectJavaObType.get(3)).intValue();
                    jsImage.cropToRect(x1, y1, x2, y2);
                    KonyApplication.getKonyLoggerInstance().log(1, "JSImageLib", " EXIT  <Image Object>." + methodName);
                    break;
                case "scale":
                    // Like cropToRect, this and the calls below are made on the receiver and leave
                    // returnValue null, so only the raw-bytes, width and height calls hand a value
                    // back to the script.
                    jsImage.scale(((Double) args[1]).floatValue());
                    KonyApplication.getKonyLoggerInstance().log(1, "JSImageLib", " EXIT  <Image Object>." + methodName);
                    break;
                case "compress":
                    // Compression always uses the JPEG format; only the quality number, narrowed
                    // to float, comes from the script.
                    jsImage.compress(ImageWrapper.FORMAT_JPEG, ((Double) args[1]).floatValue());
                    KonyApplication.getKonyLoggerInstance().log(1, "JSImageLib", " EXIT  <Image Object>." + methodName);
                    break;
                case "writeToMediaGallery":
                    if (args.length > 1) {
                        jsImage.writeToMediaGallery(args[1]);
                    } else {
                        // Without a second argument, null is passed in its place.
                        jsImage.writeToMediaGallery(null);
                    }
                    KonyApplication.getKonyLoggerInstance().log(1, "JSImageLib", " EXIT  <Image Object>." + methodName);
                    break;
                case "rotate":
                    // rotate receives the whole argument array, with the receiver still at index
                    // 0.
                    jsImage.rotate(args);
                    KonyApplication.getKonyLoggerInstance().log(1, "JSImageLib", " EXIT  <Image Object>." + methodName);
                    break;
            }
        }

        if (returnValue != null) {
            return (new Object[]{returnValue});
        }
        return null;
    }

    @Override
    public final Object createInstance(Object[] args, long modelHandle) {
        if (args == null || args.length == 0) {
            throw new LuaError(100, "Error", "Empty parameters passed to voltmx.image.createImage()");
        } else {
            Object firstArg = args[0];
            if (firstArg instanceof RawBytes) {
                return (new ImageWrapper((RawBytes) firstArg, modelHandle));
            }
            if (firstArg instanceof String) {
                return (new ImageWrapper((String) firstArg, modelHandle));
            }
            if ((firstArg instanceof ImageWrapper)) {
                return (new ImageWrapper((ImageWrapper) firstArg, modelHandle));
            }
            if ((firstArg instanceof LuaWidget)) {
                // A second argument that is absent, null or nil selects the plain snapshot
                // constructor; otherwise it must convert to a Boolean, else error 101, and only
                // true selects the constructor with the extra byte 0. For example (widget, false)
                // and (widget) both reach the two-argument constructor.
                if (args.length > 1 && args[1] != null && args[1] != LuaNil.nil) {
                    Object bRender = CommonUtil.convertToType(args[1], 0);
                    if (bRender == null) {
                        throw new LuaError(101, "Error", "Invalid type of parameter passed to voltmx.image.CreateImageFromSnapshot(),Expected:Type-Boolean");
                    }
                    if ((Boolean) bRender) {
                        return (new ImageWrapper((LuaWidget) firstArg, modelHandle, (byte) 0));
                    }
                }
                return (new ImageWrapper((LuaWidget) firstArg, modelHandle));
            }
            if ((firstArg instanceof Bitmap)) {
                return (new ImageWrapper((Bitmap) firstArg, modelHandle));
            }
            // Any other first-argument type, numbers and tables included, ends in error 101.
            throw new LuaError(101, "Error", "Invalid types of parameters passed to voltmx.image.createImage()");

        }
    }
}
