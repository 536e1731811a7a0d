package app.imaging;

import android.view.animation.Interpolator;

/** A flip step animation: the interpolators that play it forward and backward. */
interface InterpolatorProvider {
    Interpolator getForwardInterpolator();

    Interpolator getReverseInterpolator();
}
