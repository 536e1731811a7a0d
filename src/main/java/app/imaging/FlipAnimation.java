/*
 * Wipes between two clipped image views by giving each one a complementary rectangle of a shared
 * area, with the split edge moving according to the interpolated time. Phases 0 and 2 move the
 * split down the height and phases 1 and 3 move it across the width, with 2 and 3 running it from
 * the far edge back to zero. The animation listens to its own repeats, and on each repeat it
 * advances the phase and may swap which view owns the rectangle at the origin. Through
 * InterpolatorProvider it supplies a linear forward interpolator and a mirrored reverse one.
 */
package app.imaging;

import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

public final class FlipAnimation extends Animation implements Animation.AnimationListener, InterpolatorProvider {
	
	private ClippedImageView fromView;
	private ClippedImageView toView;
	/**
	 * Each dimension takes the larger intrinsic size of the two drawables, so the split area
	 * covers both images; for example, 200x100 and 150x300 give an area 200 wide and 300 high.
	 */
	private int maxWidth;
	private int maxHeight;
	/**
	 * Selects which edge moves in applyTransformation; any value outside 0 to 3 leaves both clips
	 * untouched.
	 */
	private int phase;
	private boolean forward;
	/**
	 * firstView gets the rectangle anchored at the top-left corner and secondView gets the
	 * remainder; both are set again from forward after every repeat.
	 */
	private ClippedImageView firstView;
	private ClippedImageView secondView;
	
	/**
	 * Only -1 is ever assigned, which selects the four-phase cycle on repeat; any other value
	 * would just swap the two views each time.
	 */
	private int repeatLimit;
	
	{
		this.phase = 0;
		this.forward = true;
		this.repeatLimit = -1;
	}
	
	public FlipAnimation(int pageEffect, ClippedImageView fromView, ClippedImageView toView) {
		this.fromView = fromView;
		this.toView = toView;
		// Both views must already hold a drawable, because their intrinsic sizes are read right
		// away.
		Drawable fromDrawable = this.fromView.getDrawable();
		Drawable toDrawable = this.toView.getDrawable();
		this.maxWidth = Math.max(fromDrawable.getIntrinsicWidth(), toDrawable.getIntrinsicWidth());
		this.maxHeight = Math.max(fromDrawable.getIntrinsicHeight(), toDrawable.getIntrinsicHeight());
		if (this.forward) {
			this.firstView = this.fromView;
			this.secondView = this.toView;
		}
		else {
			this.firstView = this.toView;
			this.secondView = this.fromView;
		}		
		setAnimationListener(this);
	}
	
	// Each phase splits the area between the two views along one edge
	@Override
	protected final void applyTransformation(float interpolatedTime, Transformation t) {
		if (this.phase == 0) {
			// Worked case for phase 0 with maxHeight 300 at time 0.5: the first view is clipped to
			// rows 0 to 150 and the second to rows 150 to 300, so together they fill the area
			// without overlap.
			this.firstView.setClipBounds(0, 0, this.maxWidth, (int) (this.maxHeight * interpolatedTime));
			this.secondView.setClipBounds(0, (int) (this.maxHeight * interpolatedTime), this.maxWidth, this.maxHeight);
		}
		else if (this.phase == 1) {
			this.firstView.setClipBounds(0, 0, (int) (this.maxWidth * interpolatedTime), this.maxHeight);
			this.secondView.setClipBounds((int) (this.maxWidth * interpolatedTime), 0, this.maxWidth, this.maxHeight);
		}
		else if (this.phase == 2) {
			// Using 1 - time runs the split from the far edge back to the origin; at time 0.25
			// with maxHeight 300, the boundary sits at row 225.
			this.firstView.setClipBounds(0, 0, this.maxWidth, (int) (this.maxHeight * (1.0f - interpolatedTime)));
			this.secondView.setClipBounds(0, (int) (this.maxHeight * (1.0f - interpolatedTime)), this.maxWidth, this.maxHeight);
		}
		else if (this.phase == 3) {
			this.firstView.setClipBounds(0, 0, (int) (this.maxWidth * (1.0f - interpolatedTime)), this.maxHeight);
			this.secondView.setClipBounds((int) (this.maxWidth * (1.0f - interpolatedTime)), 0, this.maxWidth, this.maxHeight);
		}
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
		if (this.repeatLimit == -1) {
			// Phases step 0, 1, 2, 3 and back to 0, and the view roles swap when leaving phases 0
			// and 2, so each orientation plays once with each view in front.
			if (this.phase == 0) {
				this.phase = 1;
				this.forward = !this.forward;
			}
			else if (this.phase == 1) {
				this.phase = 2;
			}
			else if (this.phase == 2) {
				this.phase = 3;
				this.forward = !this.forward;
			}
			else if (this.phase == 3) {
				this.phase = 0;
			}
		}
		else {
			this.forward = !this.forward;
		}
		if (this.forward) {
			this.firstView = this.fromView;
			this.secondView = this.toView;
		}
		else {
			this.firstView = this.toView;
			this.secondView = this.fromView;
		}		
	}

	@Override
	public final Interpolator getForwardInterpolator() {
		return new LinearInterpolator();
	}

	// Plays the wipe from its end back to its start.
	@Override
	public final Interpolator getReverseInterpolator() {
		// For example, an input of 0.25 becomes 0.75.
		return input -> 1.0f - input;
	}
}
