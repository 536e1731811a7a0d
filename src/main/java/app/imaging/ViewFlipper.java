package app.imaging;

import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;

import com.solvavo.android.KonyApplication;
import com.solvavo.api.ui.LuaWidget;

/**
 * Flips a widget's view in steps. Each step is an AnimationSet of InterpolatorProvider animations
 * (such as FlipAnimation) played on the view, forward from the first step or, in repeat modes 1
 * and 3, backward from the last; repeatCount passes are played, modes 2 and 3 going back and forth.
 * At the end the target view takes its state for flipDirection: 0 hidden, 1 shown, 2 shown during
 * the flip and hidden after, 3 a corner flip (the target takes the widget's place).
 */
public final class ViewFlipper {
    private static final String TAG = "ViewFlipper";

    final LuaWidget component;
    final View flipTarget;
    int repeatCount;
    int repeatMode;
    int flipDirection;
    private final Runnable onFlipEnd;

    public ViewFlipper(LuaWidget component, View flipTarget, int flipDirection, int repeatCount, int repeatMode,
                       Runnable onFlipEnd) {
        this.component = component;
        this.flipTarget = flipTarget;
        this.flipDirection = flipDirection;
        this.repeatCount = repeatCount;
        this.repeatMode = repeatMode;
        this.onFlipEnd = onFlipEnd;
    }

    /** Starts the flip with its steps (an AnimationSet per step, in order) on the main thread. */
    public void start(SparseArray steps) {
        component.getWidget().post(new FlipInitTask(this, steps));
    }

    /** Plays the step at index on the view; an index past either end does nothing. */
    void animateStep(View view, SparseArray views, int index, boolean reverse) {
        if (index < 0 || index >= views.size()) {
            return;
        }
        Animation step = (Animation) views.valueAt(index);
        step.setAnimationListener(reverse ? new BackwardStepListener(this, index, view, views, reverse)
                : new ForwardStepListener(this, index, view, views, reverse));
        view.startAnimation(step);
    }

    void onFlipStart() {
        KonyApplication.getKonyLoggerInstance().log(0, TAG, "flip started, direction " + flipDirection);
    }

    /** State 1 shows the target, 0 hides it. */
    void setTargetState(Object target, int state) {
        ((View) target).setVisibility(state == 1 ? View.VISIBLE : View.GONE);
    }

    void completeCornerFlip() {
        flipTarget.setVisibility(View.VISIBLE);
        component.getWidget().setVisibility(View.GONE);
    }

    void clearAnimations() {
        component.getWidget().clearAnimation();
    }

    void refreshLayout() {
        component.getWidget().requestLayout();
        component.getWidget().invalidate();
    }

    void notifyFlipEnd() {
        KonyApplication.getKonyLoggerInstance().log(0, TAG, "flip ended");
        if (onFlipEnd != null) {
            onFlipEnd.run();
        }
    }
}
