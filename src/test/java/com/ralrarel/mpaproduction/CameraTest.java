/*
 * Checks the camera script APIs against Robolectric's shadow camera. The Camera widget has to
 * capture files and release them. An ML camera and an image classifier label images with a small
 * model written in @Before. An AR renderer hosts anchors and reports detected images. Setup
 * defines config and the got array in the runtime, and the classifier callback pushes "label
 * count" for the first result, so each test reads its events back from got in order.
 */
package com.ralrarel.mpaproduction;

import static com.ralrarel.mpaproduction.Launcher.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import com.solvavo.android.KonyMain;
import com.solvavo.api.ui.CameraSourceWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import app.imaging.ArSession;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * The app's cache directory, where setup writes the model and labels and where the captured
     * picture is looked up.
     */
    private File dir;

    @Before
    public void startApp() throws Exception {
        Launcher.start();
        dir = KonyMain.getAppContext().getCacheDir();
        // A model that tells red from blue images by their mean colour.
        Files.write(new File(dir, "model.txt").toPath(), Arrays.asList("2 2", "10 0 0 0", "0 0 10 0"));
        Files.write(new File(dir, "labels.txt").toPath(), Arrays.asList("red", "blue"));
        // The paths are spliced into the script as string literals. The callback records the first
        // result's label and the number of results.
        run("var got = []; var config = {modelPath: '" + dir + "/model.txt', labelsPath: '" + dir + "/labels.txt',"
                + " callback: function(r) { got.push(r[0].label + ' ' + r.length); }};");
    }

    @Test
    public void picturesAndVideosAreCapturedAndReleased() throws Exception {
        // The camera reports sources 0 and 1.
        assertEquals("0,1", run("var shots = []; var cam = new voltmx.ui.Camera({cameraSource: 1,"
                + " onCapture: function(rb) { shots.push(rb); }}); cam.getSupportedCameraSources().join()"));
        // Each capture calls onCapture with a RawBytes, so shots[0] is the picture and shots[1]
        // the video.
        run("cam.openCamera(); cam.takePicture(); cam.startVideoCapture(); cam.stopVideoCapture();");
        String picture = (String) run("shots[0].getResourcePath()");
        String video = (String) run("shots[1].getResourcePath()");
        // Only the file name of the picture path is kept and looked up in dir.
        File pictureFile = new File(dir, picture.substring(picture.lastIndexOf('/') + 1));
        // The thumbnail is named after the picture, so a.jpg gives aThumb.jpg.
        File thumb = new File(pictureFile.getPath().replace(".jpg", "Thumb.jpg"));
        File videoFile = new File(video.substring("file://".length()));
        assertTrue(pictureFile.exists() && video.contains("/video/"));
        // The shadow camera's picture has no bytes to make a thumbnail of, and its recorder writes none.
        Files.write(thumb.toPath(), new byte[]{1});
        Files.write(videoFile.toPath(), new byte[]{1});
        // Releasing through the voltmx.camera function and through the widget method both have to
        // delete their files, including the thumbnail.
        run("voltmx.camera.releaseRawBytes(shots[0]); cam.releaseRawBytes(shots[1]); cam.closeCamera();");
        assertFalse(pictureFile.exists() || thumb.exists() || videoFile.exists());
        // A released RawBytes no longer has a path.
        assertEquals(true, run("shots[0].getResourcePath() == null"));
        assertEquals("108 Camera widget has no such smethod",
                run("try { cam.zoom(); } catch (e) { e.code + ' ' + e.message }"));
    }

    @Test
    public void mlCameraClassifiesPreviewFramesWhileDetecting() throws Exception {
        // The script returns the widget itself, which is a CameraSourceWidget on the Java side.
        CameraSourceWidget ml = (CameraSourceWidget) run("var ml = new voltmx.ui.ml.MLCamera({});"
                + " ml.setImageClassifier(new voltmx.ml.ImageClassifier(config)); ml.startDetection(); ml");
        // camera is a private field, read by reflection so its shadow can push preview frames.
        Field field = CameraSourceWidget.class.getDeclaredField("camera");
        field.setAccessible(true);
        ShadowCamera camera = shadowOf((Camera) field.get(ml));
        Camera.Size size = ((Camera) field.get(ml)).getParameters().getPreviewSize();
        // The frame is w*h*3/2 bytes: a full-size luma plane followed by interleaved chroma pairs.
        // For a 4x2 preview that is 12 bytes, with luma in the first 8 and two pairs in the last
        // 4.
        byte[] red = new byte[size.width * size.height * 3 / 2];
        int luma = red.length * 2 / 3;
        Arrays.fill(red, 0, luma, (byte) 76);
        // Every pair gets the same two values, so the whole frame is one colour.
        for (int i = luma; i < red.length; i += 2) {
            red[i] = (byte) 255;
            red[i + 1] = (byte) 85;
        }
        // The first frame arrives while detecting and is classified; the second comes after
        // stopDetection and adds nothing, so got holds one entry.
        camera.invokePreviewCallback(red);
        run("ml.stopDetection()");
        camera.invokePreviewCallback(red);
        assertEquals("red 2", run("got.join()"));
        // A non-classifier argument is rejected with code 101.
        assertEquals("101", run("try { ml.setImageClassifier('x'); } catch (e) { '' + e.code }"));
    }

    @Test
    public void imageClassifierRecognizesImagesOfBothModelTypes() throws Exception {
        // An 8x8 image of one colour is enough for a model that goes by mean colour.
        Bitmap blue = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "blue.png"))) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The same config builds one classifier with the default model type and, after modelType
        // is set to 1, a second one; both classify the image, then floats is released.
        run("var image = new voltmx.types.RawBytes('" + dir + "/blue.png');"
                + " var quantized = new voltmx.ml.ImageClassifier(config); quantized.recognizeImage(image);"
                + " config.modelType = 1; var floats = new voltmx.ml.ImageClassifier(config);"
                + " floats.recognizeImage(image); floats.releaseResource();");
        // Both model types report blue, with two results each.
        assertEquals("blue 2,blue 2", run("got.join()"));
        // Codes follow the order of the functions: no modelPath, modelType 5 and a string
        // modelType give 101; recognizeImage with no image and on the released floats give 100; a
        // model file that does not exist gives 101. config keeps the modelType set inside these
        // functions.
        assertEquals("101 101 101 100 100 101", run("var codes = [];"
                + " [function() { new voltmx.ml.ImageClassifier({}); },"
                + "  function() { config.modelType = 5; new voltmx.ml.ImageClassifier(config); },"
                + "  function() { config.modelType = 'abc'; new voltmx.ml.ImageClassifier(config); },"
                + "  function() { quantized.recognizeImage(); },"
                + "  function() { floats.recognizeImage(image); },"
                + "  function() { new voltmx.ml.ImageClassifier({modelPath: '/none'}); }]"
                + ".forEach(function(f) { try { f(); } catch (e) { codes.push(e.code); } }); codes.join(' ')"));
    }

    @Test
    public void arRendererKeepsNodesDetectsImagesAndHostsAnchors() throws Exception {
        // n1 has a position and n2 has none. Hosting n1 succeeds and its anchor id is resolved at
        // once, pushing 1,2,3 before any image is shown.
        run("var ar = new voltmx.ui.ARRenderer({}); function fail(m) { got.push(m); }"
                + " ar.add([{id: 'n1', position: [1, 2, 3]}]); ar.add([{id: 'n2'}]); ar.startRendering();"
                + " ar.startARImageDetection([{name: 'poster'}], function(n) { got.push('seen ' + n); });"
                + " ar.hostCloudAnchor([{nodeId: 'n1', onFailure: fail, onSuccess: function(id) {"
                + "   ar.resolveCloudAnchor([{cloudAnchorId: id, onSuccess: function(a) {"
                + "     got.push(a.position.join()); }}]); }}]);");
        // Only poster is registered for detection, so the first call logs seen poster and the
        // second logs nothing.
        ArSession.showImage("poster");
        ArSession.showImage("other");
        // After n1 is removed, hosting it fails with No node n1. Hosting n2 while rendering
        // records nothing. After stopRendering, hosting n2 fails with the not-rendering message.
        run("ar.stopARImageDetection(); ar.remove(['n1']);"
                + " ar.hostCloudAnchor([{nodeId: 'n1', onFailure: fail}]); ar.hostCloudAnchor([{nodeId: 'n2'}]);"
                + " ar.stopRendering(); ar.hostCloudAnchor([{nodeId: 'n2', onFailure: fail}]);");
        // Detection has stopped, so poster is not reported again.
        ArSession.showImage("poster");
        assertEquals("1,2,3|seen poster|No node n1|The renderer is not rendering", run("got.join('|')"));
        // add with a non-array gives 100; calling startRendering on the constructor instead of an
        // instance gives 101.
        assertEquals("100 101", run("var codes = [];"
                + " try { ar.add({}); } catch (e) { codes.push(e.code); }"
                + " try { voltmx.ui.ARRenderer.startRendering(); } catch (e) { codes.push(e.code); } codes.join(' ')"));
    }
}
