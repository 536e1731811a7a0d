/*
 * Tests the image and animation helpers used by the app. voltmx.image objects and factories run as
 * JavaScript through Launcher.run, while the view flipper, bitmap filter and NDEF parsing and
 * writing are called directly from Java. startApp decodes the PNG into the script variable png and
 * defines size(), which formats an image as width x height, so most assertions compare strings of
 * sizes or error codes. Page flips advance the main looper in steps of simulated time until the
 * flipper reports its end.
 */
package com.ralrarel.mpaproduction;

import static com.ralrarel.mpaproduction.Launcher.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;

import com.solvavo.api.filters.BitmapFilter;
import com.solvavo.api.ui.LuaWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.imaging.ClippedImageView;
import app.imaging.FlipAnimation;
import app.imaging.NdefNotWritableException;
import app.imaging.NdefParseResult;
import app.imaging.NdefSizeExceededException;
import app.imaging.NdefUriParser;
import app.imaging.NdefWriter;
import app.imaging.ViewFlipper;
import nfc.NdefTagDevice;

@RunWith(RobolectricTestRunner.class)
public class ImageTest {
    /** A 20 x 10 PNG, red on the left half and blue on the right. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAABQAAAAKCAYAAAC0VX7mAAAAHElEQVR4nGP4z8DwnxhMpLL/RKscNXDUwKFkIAC3/Y6AcbKdYQAAAABJRU5ErkJggg==";

    /**
     * Kept from Launcher.start so tests can read display metrics and add views to the activity.
     */
    private MPAMobile activity;

    @Before
    public void startApp() throws Exception {
        activity = Launcher.start();
        run("var png = voltmx.convertToRawBytes('" + PNG + "');"
                + " function size(i) { return i.getImageWidth() + 'x' + i.getImageHeight(); }");
    }

    @Test
    public void imageObjectCropsScalesRotatesCompressesAndSaves() throws Exception {
        // Rotating the 20x10 image by 90 gives 10x20. The crop rect is left, top, right, bottom,
        // as the rect test below shows, and its bottom of 25 lies past the height of 20, leaving
        // 10x15. scale(0.5) then makes 5 by 7.5, which comes out as 8.
        assertEquals("20x10 10x20 10x15 5x8", run("var img = new voltmx.image.Image(png); var s = [size(img)];"
                + " img.rotate(90); s.push(size(img)); img.cropToRect([0, 5, 10, 25]); s.push(size(img));"
                + " img.scale(0.5); s.push(size(img)); s.join(' ')"));
        // The first four base64 characters show the format. After compress(0.5) the default output
        // starts /9j/ as JPEG does, while passing 0 gives PNG data starting iVBO.
        assertEquals("/9j/ iVBO", run("img.compress(0.5); function head(rb) { return voltmx.convertToBase64(rb).substring(0, 4); }"
                + " head(img.getImageAsRawBytes()) + ' ' + head(img.getImageAsRawBytes(0))"));
        // The image saved under a.jpg is found again by name with its 5x8 size, and an unknown
        // name gives undefined.
        assertEquals("5x8 true", run("img.writeToMediaGallery({name: 'a.jpg'});"
                + " var found = voltmx.image.findImageInGallery({name: 'a.jpg'}); size(found) + ' '"
                + " + (voltmx.image.findImageInGallery({name: 'b.jpg'}) === undefined)"));
        // Each call must throw. A missing argument gives 100, while a number instead of bytes, a
        // string angle and a crop wholly outside the image each give 101.
        assertEquals("100 101 101 101", run("var codes = [];"
                + " [function(){ new voltmx.image.Image(); }, function(){ new voltmx.image.Image(5); },"
                + "  function(){ img.rotate('x'); }, function(){ img.cropToRect([50, 50, 60, 60]); }]"
                + ".forEach(function(f){ try { f(); } catch (e) { codes.push(e.code); } }); codes.join(' ')"));
    }

    @Test
    public void factoryCreatesSnapshotsAndTiles() throws Exception {
        // The snapshot of a Map is expected at full display size, so the display metrics give the
        // expected width and height.
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        // Snapshots with and without the second true argument both come out display-sized here.
        assertEquals("20x10 " + w + "x" + h + " " + w + "x" + h, run("var map = new voltmx.ui.Map({});"
                + " [size(voltmx.image.createImage(png)), size(voltmx.image.createImageFromSnapShot(map)),"
                + " size(voltmx.image.createImageFromSnapShot(map, true))].join(' ')"));
        // 8x8 tiles over 20x10 run row by row. Widths are 8, 8 and the 4 left over, and heights
        // are 8 and then the 2 left over, giving six tiles.
        assertEquals("8x8 8x8 4x8 8x2 8x2 4x2", run("voltmx.image.cropImageInTiles(voltmx.image.createImage(png), 8, 8)"
                + ".map(size).join(' ')"));
        // [0, 0, 2, 2] gives 2x2, and [5, 5, 15, 10] gives 10x5. A width and height reading would
        // give 15x5 instead, so these are corner coordinates.
        assertEquals("2x2 10x5", run("voltmx.image.cropImageInTilesForRects(voltmx.image.createImage(png),"
                + " [[0, 0, 2, 2], [5, 5, 15, 10]]).map(size).join(' ')"));
        // Each wrong argument is rejected. No image gives 100, while a string where a widget or
        // search options belong, and a tile width of 0, give 101.
        assertEquals("100 101 101 101", run("var codes = [];"
                + " [function(){ voltmx.image.createImage(); }, function(){ voltmx.image.createImageFromSnapShot('x'); },"
                + "  function(){ voltmx.image.findImageInGallery('x'); },"
                + "  function(){ voltmx.image.cropImageInTiles(voltmx.image.createImage(png), 0, 8); }]"
                + ".forEach(function(f){ try { f(); } catch (e) { codes.push(e.code); } }); codes.join(' ')"));
    }

    /** Two steps of a wipe between a red and a blue page, played on a widget's view. */
    private boolean flip(int direction, int repeatCount, int repeatMode, View target) throws Exception {
        // A Map widget supplies the view that plays the wipe, and it is added to the activity at
        // 100 by 100.
        LuaWidget widget = (LuaWidget) run("new voltmx.ui.Map({})");
        activity.addContentView(widget.getWidget(), new ViewGroup.LayoutParams(100, 100));
        // Steps keyed 0 and 1, each a 100 ms set wrapping one FlipAnimation from a red image to a
        // blue one.
        SparseArray<AnimationSet> steps = new SparseArray<>();
        for (int i = 0; i < 2; i++) {
            ClippedImageView from = new ClippedImageView(activity);
            ClippedImageView to = new ClippedImageView(activity);
            from.setImageDrawable(new ColorDrawable(Color.RED));
            to.setImageDrawable(new ColorDrawable(Color.BLUE));
            AnimationSet step = new AnimationSet(false);
            step.addAnimation(new FlipAnimation(0, from, to));
            step.setDuration(100);
            steps.put(i, step);
        }
        // A one-element array lets the end callback set a flag that this method can read.
        boolean[] ended = new boolean[1];
        new ViewFlipper(widget, target, direction, repeatCount, repeatMode, () -> ended[0] = true).start(steps);
        // Advances simulated time 50 ms at a time, at most 50 times or 2.5 s. It stops as soon as
        // the end callback fired.
        for (int i = 0; i < 50 && !ended[0]; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return ended[0];
    }

    @Test
    public void pageFlipRunsItsStepsToTheEnd() throws Exception {
        // The target starts GONE. A flip with direction 1 leaves it VISIBLE, and direction 0 with
        // repeat count 2 and mode 2 leaves it GONE again.
        View target = new View(activity);
        target.setVisibility(View.GONE);
        assertTrue(flip(1, 1, 0, target));
        assertEquals(View.VISIBLE, target.getVisibility());
        assertTrue(flip(0, 2, 2, target));
        assertEquals(View.GONE, target.getVisibility());
    }

    @Test
    public void bitmapFilterClampsChannelsAndKeepsAlpha() {
        // Two pixels, a translucent one and an opaque one, are filtered with per-channel bounds of
        // 0.2 and 0.6.
        Bitmap bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(new int[]{Color.argb(128, 0, 100, 255), Color.argb(255, 200, 20, 60)}, 0, 2, 0, 0, 2, 1);
        Bitmap out = BitmapFilter.adjust(bitmap, new float[]{0.2f, 0.2f, 0.2f}, new float[]{0.6f, 0.6f, 0.6f});
        int[] pixels = new int[2];
        out.getPixels(pixels, 0, 2, 0, 0, 2, 1);
        // For the opaque pixel, 200 is above 0.6 x 255 = 153 and drops to 153, and 20 is below 0.2
        // x 255 = 51 and rises to 51. 60 lies between and stays.
        assertEquals(Color.argb(255, 153, 51, 60), pixels[1]);
        // Alpha is kept; the channels of a translucent pixel are stored premultiplied, so within 1.
        assertEquals(128, Color.alpha(pixels[0]));
        // 0, 100 and 255 clamp to 51, 100 and 153. Only their sum is compared, with a delta of 2
        // to cover each channel's rounding.
        assertEquals(51 + 100 + 153, Color.red(pixels[0]) + Color.green(pixels[0]) + Color.blue(pixels[0]), 2);
        // A lower bound above the upper one wins.
        out = BitmapFilter.adjust(bitmap, new float[]{1, 1, 1}, new float[]{0, 0, 0});
        out.getPixels(pixels, 0, 2, 0, 0, 2, 1);
        // With lower bounds of 1 and upper bounds of 0, every channel comes out as 255.
        assertEquals(Color.argb(255, 255, 255, 255), pixels[1]);
    }

    @Test
    public void ndefUriRecordsParseAndMessagesWriteToTags() throws Exception {
        // createUri stores the URI as a prefix code plus the rest. The parser is expected to
        // report type 102 and rebuild the full URI.
        NdefParseResult parsed = NdefUriParser.parseUri(NdefRecord.createUri("https://www.example.org/a?b=1"));
        assertEquals(102, parsed.type);
        assertEquals("https://www.example.org/a?b=1", parsed.data);
        // A first payload byte of 0 means no prefix, so the remaining bytes are the URI as they
        // stand.
        assertEquals("urn:x", NdefUriParser.parseUri(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI,
                null, new byte[]{0, 'u', 'r', 'n', ':', 'x'})).data);
        // A prefix byte of 0x24, which the parser does not map, gives null data.
        assertNull(NdefUriParser.parseUri(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, null, new byte[]{0x24, 'x'})).data);
        NdefMessage message = new NdefMessage(NdefRecord.createUri("https://example.org"));
        // NdefTagDevice.create takes whether the tag is writable and its capacity in bytes, as the
        // failing cases below use it.
        Tag tag = NdefTagDevice.create(true, 64);
        NdefWriter.writeMessage(message, tag);
        // The message read back from the tag must equal the one written.
        assertEquals(message, tag.getTagService().ndefRead(1));
        // Writing to a read-only tag must throw NdefNotWritableException, and getting past the
        // write fails the test.
        try {
            NdefWriter.writeMessage(message, NdefTagDevice.create(false, 64));
            throw new AssertionError("read-only tag written");
        } catch (NdefNotWritableException expected) {
        }
        // A 4-byte tag can't hold the message, and the exception's text must name that capacity.
        try {
            NdefWriter.writeMessage(message, NdefTagDevice.create(true, 4));
            throw new AssertionError("message larger than the tag written");
        } catch (NdefSizeExceededException expected) {
            assertTrue(expected.getMessage().contains("4 bytes"));
        }
    }
}
