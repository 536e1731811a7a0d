package app.imaging;

import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;

/**
 * Chains per-step animations of a backward pass: when step index ends, step index-1 starts and a
 * check for the end of the pass is posted.
 */
final class BackwardStepListener implements Animation.AnimationListener {
    private final int index;
    final ViewFlipper host;
    final View view;
    final SparseArray views;
    final boolean reverse;

    BackwardStepListener(ViewFlipper host, int index, View view, SparseArray views, boolean reverse) {
        this.host = host;
        this.index = index;
        this.view = view;
        this.views = views;
        this.reverse = reverse;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        int next = this.index - 1;
        this.host.animateStep(this.view, this.views, next, this.reverse);
        this.view.post(new FlipFinishTask(this, next, !this.reverse));
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }
}
