/*
 * Forward counterpart of the backward finish check, posted after every forward step ends. It acts
 * only when the step number equals the view count, meaning the walk has passed the last view. With
 * more than one pass left, it sets interpolators by repeat mode and count parity, restarts from
 * the first or last view and decrements the count. On the last pass it finalizes the target state,
 * clears animations, refreshes layout, reports the end and drops the count to 0.
 */
package app.imaging;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;

final class FlipStepTask implements Runnable {
	
	private ForwardStepListener owner;
	private int step;
	private boolean backward;
	
	FlipStepTask(ForwardStepListener owner, int step, boolean backward) {
		this.owner = owner;
		this.step = step;
		this.backward = backward;
	}
	
	@Override
	public final void run() {
		// With 4 views, steps 1 to 3 fall through and do nothing; only step 4 reaches this branch.
		if (this.step == this.owner.views.size() && this.owner.host.repeatCount > 1) {
			// Mode 2: an even remaining count installs forward interpolators and restarts at index
			// 0, while an odd count installs reverse ones and restarts at the last index; with a
			// count of 2, the next pass runs forward from the start.
			if(this.owner.host.repeatMode == 2) {
				for (int i = 0; i < this.owner.views.size(); ++i) {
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
				// Mode 3 swaps the parity outcome: an even count gives reverse interpolators from
				// the last index, and an odd count gives forward ones from index 0.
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
				// Other modes restart at index 0 with the owner's reverse flag and leave the
				// interpolators as they are.
				this.owner.host.animateStep(this.owner.view, this.owner.views, 0, this.owner.reverse);
			}
			this.owner.host.repeatCount--;
			this.owner.host.refreshLayout();
		}
		else if (this.step == this.owner.views.size() && this.owner.host.repeatCount == 1) {
			// Final state by direction: 1 sets state 1, 3 completes a corner flip, and 0 and 2 set
			// state 0.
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
			// This decrement takes a count of 1 down to 0.
			this.owner.host.repeatCount--;
		}
	}

}
