/*
 * Runs when a backward step of a flip ends and decides whether the walk has moved past its first
 * view. If it has and more than one pass remains, it installs forward or reverse interpolators on
 * every child animation, chosen by repeat mode and the parity of the remaining count. It then
 * restarts the walk from the first or last view and decrements the count. On the final pass it
 * sets the target state by flip direction, clears animations, refreshes layout and reports the
 * end, and for any other step it does nothing.
 */
package app.imaging;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;

final class FlipFinishTask implements Runnable {
	
	private BackwardStepListener owner;
	private int step;
	private boolean backward;
	
	FlipFinishTask(BackwardStepListener owner, int step, boolean backward) {
		this.owner = owner;
		this.step = step;
		this.backward = backward;
	}

	@Override
	public final void run() {
		// A negative step means the backward walk has moved before index 0.
		if (this.step < 0 && this.owner.host.repeatCount > 1) {
			// Mode 2 alternates by parity: with repeatCount 4 (even), every child gets its forward
			// interpolator and the walk restarts at index 0; with 3 (odd), children get the
			// reverse one and the walk restarts at the last index.
			if(this.owner.host.repeatMode == 2) {
				for (int i = 0; i < this.owner.views.size(); ++i) {
					// Each value must be an AnimationSet whose children all implement
					// InterpolatorProvider, or these casts throw.
					AnimationSet currentFlipAnim = (AnimationSet)this.owner.views.valueAt(i);
					if(this.owner.host.repeatCount % 2 == 0) {
						for(Animation animation : currentFlipAnim.getAnimations()) {
							animation.setInterpolator(((InterpolatorProvider) animation).getForwardInterpolator());
						}
					}
					else {
						for(Animation animation : currentFlipAnim.getAnimations()) {
							animation.setInterpolator(((InterpolatorProvider) animation).getReverseInterpolator());
						}
					}
				}
				if(this.owner.host.repeatCount % 2 == 0) {
					this.owner.host.animateStep(this.owner.view, this.owner.views, 0, this.backward);
				}
				else {
					this.owner.host.animateStep(this.owner.view, this.owner.views, this.owner.views.size() - 1, this.backward);
				}
			}
			else if(this.owner.host.repeatMode == 3) {
				for (int i = 0; i < this.owner.views.size(); ++i) {
					AnimationSet currentFlipAnim = (AnimationSet)this.owner.views.valueAt(i);
					if(this.owner.host.repeatCount % 2 == 0) {
						for(Animation animation : currentFlipAnim.getAnimations()) {
							animation.setInterpolator(((InterpolatorProvider) animation).getReverseInterpolator());
						}
					}
					else {
						for(Animation animation : currentFlipAnim.getAnimations()) {
							animation.setInterpolator(((InterpolatorProvider) animation).getForwardInterpolator());
						}
					}
				}
				if(this.owner.host.repeatCount % 2 == 0) {
					this.owner.host.animateStep(this.owner.view, this.owner.views, this.owner.views.size() - 1, this.backward);
				}
				else {
					this.owner.host.animateStep(this.owner.view, this.owner.views, 0, this.backward);
				}
			}
			else {
				// Other modes keep the current interpolators and always restart from the last view
				// with the owner's reverse flag.
				this.owner.host.animateStep(this.owner.view, this.owner.views, this.owner.views.size() - 1, this.owner.reverse);
			}
			this.owner.host.repeatCount--;
			this.owner.host.refreshLayout();
		}
		else if (this.step < 0 && this.owner.host.repeatCount == 1) {
			// Direction 1 sets the target to state 1, direction 3 completes a corner flip, and
			// directions 0 and 2 set state 0; any other direction goes straight to cleanup.
			if(this.owner.host.flipDirection == 1) {
				this.owner.host.setTargetState(this.owner.host.flipTarget, 1);
			}
			else if(this.owner.host.flipDirection == 3) {
				this.owner.host.completeCornerFlip();
			}
			else if(this.owner.host.flipDirection == 0 || this.owner.host.flipDirection == 2) {
				this.owner.host.setTargetState(this.owner.host.flipTarget, 0);
			}
			this.owner.host.clearAnimations();
			this.owner.host.refreshLayout();
			this.owner.host.notifyFlipEnd();
		}
	}
}
