/*
 * Draws its image clipped to a stored rectangle: onDraw clips the canvas before the usual image
 * drawing, and setClipBounds replaces the rectangle and requests a redraw.
 */
package app.imaging;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.widget.ImageView;

import com.solvavo.android.KonyMain;

public final class ClippedImageView extends ImageView {
	
	private final Rect clipBounds;
	
	public ClippedImageView(KonyMain activity) {
		super(activity);
		this.clipBounds = new Rect();
	}
	
	@Override
	protected final void onDraw(Canvas canvas) {
		canvas.clipRect(this.clipBounds);
		super.onDraw(canvas);
	}
	
	public final void setClipBounds(int left, int top, int right, int bottom) {
		if (getDrawable() == null) {
			return;
		}
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		// The call is dropped when there is no drawable or before layout has given the view a
		// nonzero size, so the previous clip stays in force.
		if (viewWidth > 0 && viewHeight > 0) {
			this.clipBounds.set(left, top, right, bottom);
			invalidate();
		}
	}
}
