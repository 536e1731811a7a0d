/*
 * Starts the first pass of a flip on the host component's widget: repeat modes 1 and 3 begin at
 * the last view walking backward, and any other mode begins at index 0 walking forward.
 */
package app.imaging;

import android.util.SparseArray;
import android.view.View;

final class FlipInitTask implements Runnable {

	private ViewFlipper host;
	private SparseArray views;
	
	FlipInitTask(ViewFlipper host, SparseArray views) {
		this.host = host;
		this.views = views;
	}

	@Override
	public final void run() {
		if(this.host.repeatMode == 1 || this.host.repeatMode == 3) {
			this.host.animateStep(this.host.component.getWidget(), this.views, this.views.size() - 1, true);
		}
		else {
			this.host.animateStep(this.host.component.getWidget(), this.views, 0, false);
		}
	}

}
