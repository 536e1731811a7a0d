/*
 * Posted when the first step of a flip starts; it sets the host's target to state 1 only for flip
 * direction 2.
 */
package app.imaging;

final class FlipStartTask implements Runnable {
	
	private ForwardStepListener owner;
	
	FlipStartTask(ForwardStepListener owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		if (this.owner.host.flipDirection == 2) {
			this.owner.host.setTargetState(this.owner.host.flipTarget, 1);
		}
	}
}
