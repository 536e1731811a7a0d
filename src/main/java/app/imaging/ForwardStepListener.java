/*
 * Listens to one forward step of a flip. When step 0 starts, it posts a start check and tells the
 * host the flip has begun. When any step ends, it asks the host to animate the next index and
 * posts a step check for that index.
 */
package app.imaging;

import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;

final class ForwardStepListener implements Animation.AnimationListener {
	
	/**
	 * Position of this step in views; only index 0 triggers the start handling.
	 */
	private int index;
	final View view;
	final SparseArray views;
	final ViewFlipper host;
	final boolean reverse;
	
	ForwardStepListener(ViewFlipper host, int index, View view, SparseArray views, boolean reverse) {
		this.host = host;
		this.index = index;
		this.view = view;
		this.views = views;
		this.reverse = reverse;
	}

	@Override
	public final void onAnimationStart(Animation animation) {
		if (this.index == 0) {
			this.host.component.getWidget().post(new FlipStartTask(this));
			this.host.onFlipStart();
		}
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		int next = this.index + 1;
		this.host.animateStep(this.view, this.views, next, this.reverse);
		// The check is posted to the view's queue so it runs after this callback; the negated
		// reverse flag becomes its backward argument.
		this.view.post(new FlipStepTask(this, next, !this.reverse));
	}

	@Override
	public final void onAnimationRepeat(Animation animation) { }	
}
