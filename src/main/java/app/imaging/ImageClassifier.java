package app.imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solvavo.android.KonyApplication;
import com.solvavo.api.io.RawBytes;
import com.solvavo.js.api.KonyJSObject;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaTable;

import org.tensorflow.lite.Interpreter;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The peer of voltmx.ml.ImageClassifier: an image model run by the on-device interpreter. Its config names the
 * model file ("modelPath"), the labels file ("labelsPath", one label a line) and the "callback" that gets each
 * result: the labels with their confidence, most likely first. Subclasses write a pixel into the model's input
 * and read a label's level from its output.
 */
public abstract class ImageClassifier extends KonyJSObject {

    protected ByteBuffer inputBuffer;

    protected Interpreter interpreter;

    private final List<String> labels;

    private final Object callback;

    private final int width;

    private final int height;

    public ImageClassifier(Hashtable config, long jsHandle) {
        nativeHandle = jsHandle;
        callback = config.get("callback");
        try {
            interpreter = new Interpreter(new File(String.valueOf(config.get("modelPath"))));
            labels = Files.readAllLines(new File(String.valueOf(config.get("labelsPath"))).toPath());
        } catch (IOException | RuntimeException e) {
            throw new LuaError(101, "Error", "Invalid modelPath or labelsPath passed to voltmx.ml.ImageClassifier(): "
                    + e.getMessage());
        }
        int[] shape = interpreter.getInputTensor(0).shape();
        height = shape[1];
        width = shape[2];
        inputBuffer = ByteBuffer.allocateDirect(width * height * 3 * channelCount()).order(ByteOrder.nativeOrder());
    }

    protected int getOutputSize() {
        return labels.size();
    }

    /** Runs the model on the image and hands the labels with their levels to the callback. */
    public void recognizeImage(RawBytes image) {
        if (interpreter == null) {
            throw new LuaError(100, "Error", "recognizeImage called after releaseResource");
        }
        Bitmap bitmap = image.getContentType() == 1004 ? (Bitmap) image.getContent()
                : BitmapFactory.decodeStream(image.getInputStream());
        if (bitmap == null) {
            throw new LuaError(101, "Error", "The image passed to recognizeImage can't be decoded");
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        inputBuffer.rewind();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                writeTriplet(pixels[(y * h / height) * w + x * w / width]);
            }
        }
        runModel();
        List<LuaTable> results = new ArrayList<>();
        for (int i = 0; i < getOutputSize(); i++) {
            LuaTable result = new LuaTable(0, 2);
            result.setTable("label", labels.get(i));
            result.setTable("confidence", (double) readLevel(i));
            results.add(result);
        }
        results.sort((a, b) -> Double.compare((Double) b.getTable("confidence"), (Double) a.getTable("confidence")));
        LuaTable table = new LuaTable(results.size(), 0);
        results.forEach(table::add);
        KonyApplication.getKonyLoggerInstance().log(0, "ImageClassifier", "recognized " + table);
        if (callback instanceof Function) {
            ((Function) callback).execute(new Object[]{table});
        }
    }

    public void release() {
        if (interpreter != null) {
            interpreter.close();
            interpreter = null;
        }
    }

    protected abstract void writeTriplet(int rgb);

    protected abstract float readLevel(int slot);

    protected abstract void runModel();

    /** Bytes per colour channel in the model's input. */
    protected abstract int channelCount();
}
