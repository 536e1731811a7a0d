/*
 * Runs live image classification on a camera preview. Once a classifier is set, startDetection
 * opens the camera and installs a preview callback that turns each NV21 frame into an ARGB bitmap
 * and hands it to the classifier. stopDetection removes that callback but leaves the camera open.
 * setImageClassifier must come before startDetection, which otherwise only logs.
 */
package app.imaging;

import android.graphics.Bitmap;
import android.hardware.Camera;

import com.solvavo.android.KonyApplication;
import com.solvavo.api.io.RawBytes;
import com.solvavo.api.ui.CameraSourceWidget;
import com.solvavo.vm.LuaTable;

/**
 * The peer of a voltmx.ui.ml.MLCamera widget: a camera whose preview frames, while detection runs, go to its
 * image classifier, which hands each result to its callback.
 */
public final class MLCameraWidget extends CameraSourceWidget {

    private ImageClassifier classifier;

    public MLCameraWidget(LuaTable props) {
        super(props);
    }

    public final void setImageClassifier(ImageClassifier classifier) {
        this.classifier = classifier;
    }

    public final void startDetection() {
        if (classifier == null) {
            KonyApplication.getKonyLoggerInstance().log(2, "MLCameraWidget", "startDetection: no image classifier");
            return;
        }
        openCamera();
        if (camera != null) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            // The preview size is read once here and used for every frame, so width * height must
            // match the frames the camera delivers.
            camera.setPreviewCallback((frame, cam) -> classifier.recognizeImage(
                    new RawBytes(toBitmap(frame, size.width, size.height), 0)));
        }
    }

    public final void stopDetection() {
        if (camera != null) {
            camera.setPreviewCallback(null);
        }
    }

    /** An NV21 preview frame as a bitmap. */
    private static Bitmap toBitmap(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int lum = nv21[y * width + x] & 0xFF;
                // NV21 holds width * height luma bytes, then V,U pairs that each 2x2 block shares.
                // For width 4, pixel (3, 1) reads V at 8 + 0 * 4 + 2 = 10 and U at 11.
                int uv = width * height + (y >> 1) * width + (x & ~1);
                int v = (nv21[uv] & 0xFF) - 128;
                int u = (nv21[uv + 1] & 0xFF) - 128;
                argb[y * width + x] = 0xFF000000 | clamp(lum + 1.402f * v) << 16
                        | clamp(lum - 0.344f * u - 0.714f * v) << 8 | clamp(lum + 1.772f * u);
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        // Rounds a channel and limits it to 0..255. For example, lum 250 with v 20 gives 278 for
        // red, which is kept as 255.
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
