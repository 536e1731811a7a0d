/*
 * Opens one device camera by the "cameraSource" facing, saves still pictures and recorded videos
 * into the app's cache, and reports each saved file to the script's "onCapture" callback. The
 * fields camera, recorder and videoFile are the shared state: takePicture and startVideoCapture
 * open the camera on demand, and stopVideoCapture finishes what startVideoCapture began. A
 * recording borrows the camera by unlocking it for MediaRecorder and locks it again when it ends.
 * closeCamera ends any recording before it releases the camera.
 */
package com.solvavo.api.ui;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.api.io.RawBytes;
import com.solvavo.api.util.CommonUtil;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The peer of a voltmx.ui.Camera widget, built from its properties: the device camera of the
 * "cameraSource" (0 back, 1 front) it opens, the pictures it takes into the cache folder (a thumbnail
 * "&lt;name&gt;Thumb.jpg" beside each) and the videos it records into the cache's video folder. Each capture
 * reaches the "onCapture" callback as RawBytes of the file's Uri.
 */
public class CameraSourceWidget {

    private static final String TAG = "CameraSourceWidget";

    protected final LuaTable props;

    /**
     * Null until openCamera finds a camera with the wanted facing; while set, its preview is
     * running.
     */
    protected Camera camera;

    /**
     * Set only while a recording runs; startVideoCapture and stopVideoCapture use it as their
     * guard.
     */
    private MediaRecorder recorder;

    private File videoFile;

    public CameraSourceWidget(LuaTable props) {
        this.props = props;
    }

    /** The sources (camera facings) the device has, one per camera. */
    public static Object getSupportedCameraSources() {
        LuaTable sources = new LuaTable();
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Two cameras with the same facing add the same value twice, so the list can repeat.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            sources.add((double) info.facing);
        }
        return sources;
    }

    public void openCamera() {
        if (camera != null) {
            return;
        }
        Object source = CommonUtil.convertToType(props.getTable("cameraSource"), 1);
        // When the property converts to null, the back camera (0) is used; a property of 1 gives
        // 1.0 and opens the front camera.
        int facing = source == null ? Camera.CameraInfo.CAMERA_FACING_BACK : ((Double) source).intValue();
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The first camera with a matching facing is opened; if none matches, camera stays null
        // and callers return quietly.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                camera = Camera.open(i);
                camera.startPreview();
                return;
            }
        }
        KonyApplication.getKonyLoggerInstance().log(2, TAG, "No camera for source " + facing);
    }

    public void closeCamera() {
        // The recording goes first, because it holds the unlocked camera and must lock it again
        // before release.
        stopVideoCapture();
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void takePicture() {
        openCamera();
        if (camera == null) {
            return;
        }
        camera.takePicture(null, null, (data, cam) -> {
            File dir = KonyMain.getAppContext().getCacheDir();
            String name = "IMG_" + System.currentTimeMillis();
            File file = new File(dir, name + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            } catch (IOException e) {
                KonyApplication.getKonyLoggerInstance().log(2, TAG, "takePicture: " + e);
                // If writing the file fails, there is no thumbnail and no callback, and the
                // preview is not restarted.
                return;
            }
            android.graphics.Bitmap full = android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length);
            if (full != null) {
                try (FileOutputStream out = new FileOutputStream(new File(dir, name + "Thumb.jpg"))) {
                    // The thumbnail is a quarter of each side and at least 1 pixel: 4000x3000
                    // gives 1000x750, and 3x2 gives 1x1.
                    android.graphics.Bitmap.createScaledBitmap(full, Math.max(1, full.getWidth() / 4),
                            Math.max(1, full.getHeight() / 4), true)
                            .compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, out);
                } catch (IOException e) {
                    KonyApplication.getKonyLoggerInstance().log(2, TAG, "thumbnail: " + e);
                }
            }
            // Taking a picture stops the preview, so it is restarted here before the file is
            // reported.
            cam.startPreview();
            capture(Uri.fromFile(file));
        });
    }

    public void startVideoCapture() {
        openCamera();
        if (camera == null || recorder != null) {
            return;
        }
        File dir = new File(KonyMain.getAppContext().getCacheDir(), "video");
        dir.mkdirs();
        videoFile = new File(dir, "VID_" + System.currentTimeMillis() + ".mp4");
        // MediaRecorder can use the camera only while it is unlocked; the setters follow the order
        // MediaRecorder's state machine requires.
        camera.unlock();
        recorder = new MediaRecorder();
        recorder.setCamera(camera);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setOutputFile(videoFile.getPath());
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            KonyApplication.getKonyLoggerInstance().log(2, TAG, "startVideoCapture: " + e);
            // A failed start frees the recorder and locks the camera again, so a later start can
            // try again; nothing is reported.
            recorder.release();
            recorder = null;
            camera.lock();
        }
    }

    public void stopVideoCapture() {
        if (recorder == null) {
            return;
        }
        recorder.stop();
        recorder.release();
        recorder = null;
        camera.lock();
        // The file is reported only after stop, once the recording is complete.
        capture(Uri.fromFile(videoFile));
    }

    /** Hands the captured file to the onCapture callback. */
    private void capture(Uri uri) {
        Object onCapture = props.getTable("onCapture");
        if (onCapture instanceof Function) {
            ((Function) onCapture).execute(new Object[]{new RawBytes(uri, 0)});
        }
    }
}
