/*
 * Captures a rectangle of the visible screen as a Bitmap for an image wrapper, handing the result
 * back through a one-element array that the caller shares and reads after run completes.
 */
package app.imaging;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;

// Draws the current window and stores the region given by bounds in result[0], or null on failure.
final class ScreenshotTask implements Runnable {
    private ImageWrapper owner;
    private Rect bounds;
    private Bitmap[] result;

    ScreenshotTask(ImageWrapper wrapper, Rect drawRect, Bitmap[] resultHolder) {
        this.owner = wrapper;
        this.bounds = drawRect;
        this.result = resultHolder;
    }

    @Override
    public final void run() {
        try {
            // Bounds are edges, so (10, 20, 110, 220) yields a 100 by 200 crop; a region reaching
            // past the window makes createBitmap throw, which ends as null below.
            int width = this.bounds.right - this.bounds.left;
            int height = this.bounds.bottom - this.bounds.top;
            View rootView = KonyMain.getActivityContext().getWindow().getDecorView().getRootView();
            Bitmap fullBitmap = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
            rootView.draw(new Canvas(fullBitmap));
            this.result[0] = Bitmap.createBitmap(fullBitmap, this.bounds.left, this.bounds.top, width, height);
        } catch (OutOfMemoryError e) {
            KonyApplication.getKonyLoggerInstance().log(2, "Image", "OutOfMemoryError");
            this.result[0] = null;
        } catch (Exception e2) {
            KonyApplication.getKonyLoggerInstance().log(2, "Image", e2.getMessage());
            this.result[0] = null;
        }
    }
}
