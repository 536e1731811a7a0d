/*
 * Wraps one bitmap together with the format and bytes of its last compress call. Constructors
 * decode bytes or a file, copy another image, or snapshot a widget, and raise LuaError 101 when
 * there is no bitmap. Every edit (crop, scale, rotate, compress) replaces the bitmap through
 * setBitmap, which drops the cached bytes so that later reads re-encode the current pixels. The
 * static helpers cut an image into tiles or rects and read images from the media store, and
 * writeToMediaGallery writes this image into it.
 */
package app.imaging;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.api.io.RawBytes;
import com.solvavo.api.ui.LuaWidget;
import com.solvavo.api.util.CommonUtil;
import com.solvavo.js.api.KonyJSObject;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaTable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.FutureTask;

/**
 * The peer of voltmx.image.Image: a bitmap, made from bytes, a file, another image or a snapshot
 * of a widget, and its encoded form (PNG unless compressed to JPEG).
 */
public final class ImageWrapper extends KonyJSObject {
    private static final String TAG = "ImageWrapper";
    /** Encodings of getImageAsRawBytes and compress. */
    static final int FORMAT_PNG = 0;
    static final int FORMAT_JPEG = 1;

    private Bitmap bitmap;
    /**
     * Set only by compress, and kept after later edits, so a JPEG-compressed image that is then
     * rotated is re-encoded as JPEG when read with format -1.
     */
    private int format = FORMAT_PNG;
    /**
     * The exact bytes from the last compress, or null once any later edit has changed the bitmap.
     */
    private byte[] encoded;

    public ImageWrapper(Bitmap bitmap, long handle) {
        this.bitmap = bitmap;
        this.nativeHandle = handle;
    }

    public ImageWrapper(RawBytes rawBytes, long handle) {
        this(rawBytes.getContent() instanceof Bitmap ? (Bitmap) rawBytes.getContent() : decode(rawBytes.getBytes()), handle);
    }

    public ImageWrapper(String path, long handle) {
        this(checked(BitmapFactory.decodeFile(path)), handle);
    }

    public ImageWrapper(ImageWrapper image, long handle) {
        // The copy is mutable and independent of the source bitmap; the encoded array is shared,
        // which is harmless because this class only ever replaces that array and never writes into
        // it.
        this(image.bitmap.copy(image.bitmap.getConfig(), true), handle);
        this.format = image.format;
        this.encoded = image.encoded;
    }

    /** A snapshot of the widget's view as it draws itself. */
    public ImageWrapper(LuaWidget widget, long handle) {
        this(draw(laidOut(widget.getWidget())), handle);
    }

    /** A snapshot of the widget's area of the screen, as the window shows it. */
    public ImageWrapper(LuaWidget widget, long handle, byte fromScreen) {
        // The fromScreen argument only selects this overload; its value is never read.
        // nativeHandle is set first because screenshot is an instance method that passes this on
        // to ScreenshotTask.
        this.nativeHandle = handle;
        this.bitmap = screenshot(laidOut(widget.getWidget()));
    }

    private static Bitmap decode(byte[] bytes) {
        return checked(bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
    }

    private static Bitmap checked(Bitmap bitmap) {
        if (bitmap == null) {
            throw new LuaError(101, "Error", "Invalid image data passed to voltmx.image.createImage()");
        }
        return bitmap;
    }

    /** A view that has no size yet is laid out within the display. */
    private static View laidOut(View view) {
        // A view with no size yet (for example one not attached to a window) is measured at most
        // the display's size and laid out at the origin; if it still has a zero side, the snapshot
        // is refused.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            DisplayMetrics metrics = view.getResources().getDisplayMetrics();
            view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            throw new LuaError(101, "Error", "The widget has no size to take a snapshot of");
        }
        return view;
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Runs ScreenshotTask on the main thread and waits for its result. */
    private Bitmap screenshot(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        Bitmap[] result = new Bitmap[1];
        FutureTask<Void> task = new FutureTask<>(new ScreenshotTask(this, new Rect(at[0], at[1],
                at[0] + view.getWidth(), at[1] + view.getHeight()), result), null);
        // On the main thread the task runs inline, because posting it there and then blocking on
        // get() would wait forever for a thread that is itself waiting.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            KonyMain.runOnMainThread(task);
        }
        try {
            task.get();
        } catch (Exception e) {
            KonyApplication.getKonyLoggerInstance().log(2, TAG, "snapshot: " + e);
        }
        // A failed or interrupted task has only been logged at this point, so an empty result slot
        // is what turns it into LuaError 102.
        if (result[0] == null) {
            throw new LuaError(102, "Error", "Unable to take a snapshot of the screen");
        }
        return result[0];
    }

    /** The image's bytes in format (0 PNG, 1 JPEG), or as last compressed for -1. */
    public Object getImageAsRawBytes(int format) {
        // Format -1 returns the cached bytes when there are any, and otherwise re-encodes in the
        // last compress format; an explicit 0 or 1 always re-encodes at quality 100 and ignores
        // the cache.
        byte[] bytes = format == -1 && encoded != null ? encoded : encode(format == -1 ? this.format : format, 100);
        return new RawBytes(bytes, 0);
    }

    private byte[] encode(int format, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Any format value other than 1 encodes as PNG, and PNG ignores the quality.
        bitmap.compress(format == FORMAT_JPEG ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, quality, out);
        return out.toByteArray();
    }

    public int getImageWidth() {
        return bitmap.getWidth();
    }

    public int getImageHeight() {
        return bitmap.getHeight();
    }

    private void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.encoded = null;
    }

    /** The part of the bitmap inside the rect, cut to the bitmap's own bounds. */
    private static Bitmap crop(Bitmap bitmap, Rect rect, String api) {
        // The rect is copied because intersect changes it in place. For example, (-10, -10, 50,
        // 50) on a 40x30 bitmap is clipped to (0, 0, 40, 30), and a rect that does not overlap the
        // bitmap at all raises 101.
        Rect part = new Rect(rect);
        if (!part.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            throw new LuaError(101, "Error", "Invalid rect passed to " + api + "(): " + rect.toShortString());
        }
        return Bitmap.createBitmap(bitmap, part.left, part.top, part.width(), part.height());
    }

    public void cropToRect(int x1, int y1, int x2, int y2) {
        setBitmap(crop(bitmap, new Rect(x1, y1, x2, y2), "<Image Object>.cropToRect"));
    }

    /** Scales both sides by the factor, to at least one pixel. */
    public void scale(float factor) {
        // Written as a negation so that NaN is rejected along with zero and negative factors. For
        // example, 0.01 on a 50x30 image rounds to 1x0 and is raised to 1x1.
        if (!(factor > 0)) {
            throw new LuaError(101, "Error", "Invalid scale factor passed to <Image Object>.scale()");
        }
        setBitmap(Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * factor)),
                Math.max(1, Math.round(bitmap.getHeight() * factor)), true));
    }

    /** Encodes the image in format at quality (0 to 1); the image becomes what the encoding keeps. */
    public void compress(int format, float quality) {
        // Quality is clamped to 0..1 and turned into a percentage, so 0.853 becomes 85. Decoding
        // the bytes back makes the bitmap show what the encoding lost. format and encoded are set
        // after setBitmap because setBitmap clears encoded.
        byte[] bytes = encode(format, Math.round(Math.max(0, Math.min(1, quality)) * 100));
        setBitmap(decode(bytes));
        this.format = format;
        this.encoded = bytes;
    }

    /** Rotates the image clockwise by args[1] degrees. */
    public void rotate(Object[] args) {
        // args[0] is not read. A missing second argument, or one convertToType can't turn into a
        // number, raises 101.
        Object degrees = args.length > 1 ? CommonUtil.convertToType(args[1], 1) : null;
        if (degrees == null) {
            throw new LuaError(101, "Error", "Invalid type of parameter passed to <Image Object>.rotate()");
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(((Double) degrees).floatValue());
        // createBitmap with the matrix enlarges the output to fit the rotated image, so 90 degrees
        // on 40x30 gives 30x40.
        setBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    /** Adds the image to the media gallery under the name given in options ({name}), or a dated one. */
    public void writeToMediaGallery(Object options) {
        Object name = options instanceof LuaTable ? ((LuaTable) options).getTable("name") : null;
        // The MIME type and the default extension follow the format of the last compress, which
        // matches the bytes getImageAsRawBytes(-1) writes below.
        boolean jpeg = (encoded != null ? format : this.format) == FORMAT_JPEG;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name instanceof String ? (String) name
                : "IMG_" + System.currentTimeMillis() + (jpeg ? ".jpg" : ".png"));
        values.put(MediaStore.Images.Media.MIME_TYPE, jpeg ? "image/jpeg" : "image/png");
        ContentResolver resolver = KonyMain.getAppContext().getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // A null content Uri or a null stream is turned into an IOException, so that both are
        // reported as LuaError 102 like a failed write.
        try (OutputStream out = uri == null ? null : resolver.openOutputStream(uri)) {
            if (out == null) {
                throw new java.io.IOException("no gallery entry");
            }
            out.write(((RawBytes) getImageAsRawBytes(-1)).getBytes());
        } catch (java.io.IOException e) {
            throw new LuaError(102, "Error", "Unable to write the image to the media gallery: " + e.getMessage());
        }
    }

    /** Tiles of tileWidth x tileHeight, row by row; the last ones in a row or column may be smaller. */
    public static ImageWrapper[] cropImageInTiles(ImageWrapper image, int tileWidth, int tileHeight) {
        if (tileWidth <= 0 || tileHeight <= 0) {
            throw new LuaError(101, "Error", "Invalid tile size passed to voltmx.image.cropImageInTiles()");
        }
        // Ceiling division. A 100x50 image in 30x30 tiles gives 4 columns and 2 rows, so 8 rects;
        // the last column's rect, 90 to 120, is clipped by crop to 90 to 100, which gives a tile
        // 10 wide.
        int columns = (image.getImageWidth() + tileWidth - 1) / tileWidth;
        int rows = (image.getImageHeight() + tileHeight - 1) / tileHeight;
        Rect[] rects = new Rect[columns * rows];
        for (int i = 0; i < rects.length; i++) {
            int x = (i % columns) * tileWidth;
            int y = (i / columns) * tileHeight;
            rects[i] = new Rect(x, y, x + tileWidth, y + tileHeight);
        }
        return cropImageInRects(image, rects);
    }

    public static ImageWrapper[] cropImageInRects(ImageWrapper image, Rect[] rects) {
        ImageWrapper[] images = new ImageWrapper[rects.length];
        for (int i = 0; i < rects.length; i++) {
            // Each piece gets handle 0. Its error messages name cropImageInTiles even when this
            // method is called directly.
            images[i] = new ImageWrapper(crop(image.bitmap, rects[i], "voltmx.image.cropImageInTiles"), 0);
        }
        return images;
    }

    /** The newest gallery image with the query's name ({name}), or null. */
    public static ImageWrapper findImageInGallery(Object query) {
        Object name = ((LuaTable) query).getTable("name");
        if (!(name instanceof String)) {
            throw new LuaError(101, "Error", "Invalid types of parameters passed to voltmx.image.findImageInGallery()");
        }
        ContentResolver resolver = KonyMain.getAppContext().getContentResolver();
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Ordering by date added, newest first, makes the first row the newest image with that
        // display name.
        try (Cursor cursor = resolver.query(images, new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DISPLAY_NAME + "=?", new String[]{(String) name},
                MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            try (InputStream in = resolver.openInputStream(ContentUris.withAppendedId(images, cursor.getLong(0)))) {
                // Data that can't be decoded raises 101 from decode rather than returning null;
                // only I/O failures are logged and answered with null.
                return new ImageWrapper(decode(in == null ? null : in.readAllBytes()), 0);
            }
        } catch (java.io.IOException e) {
            KonyApplication.getKonyLoggerInstance().log(2, TAG, "findImageInGallery: " + e.getMessage());
            return null;
        }
    }
}
