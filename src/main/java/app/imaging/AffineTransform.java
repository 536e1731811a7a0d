package app.imaging;

import android.graphics.Matrix;

import com.solvavo.api.util.CommonUtil;
import com.solvavo.js.api.KonyJSObject;

/**
 * The peer of voltmx.ui.AnimationTransform: a 2D transform matrix, plus the 3D rotation and
 * perspective that rotate3D and setPerspective set.
 */
public final class AffineTransform extends KonyJSObject {
    public final transient Matrix matrix = new Matrix();
    public float perspective;
    public boolean is3D;
    public float rotateX;
    public float rotateY;
    public float rotateZ;

    public AffineTransform(long refId) {
        nativeHandle = refId;
    }

    /** Rotates by the angle in degrees. */
    public void rotate(Object angle) {
        matrix.postRotate(toFloat(angle));
    }

    public void scale(Object x, Object y) {
        matrix.postScale(toFloat(x), toFloat(y));
    }

    public void translate(Object x, Object y) {
        matrix.postTranslate(toFloat(x), toFloat(y));
    }

    private static float toFloat(Object value) {
        return ((Double) CommonUtil.convertToType(value, 1)).floatValue();
    }
}
