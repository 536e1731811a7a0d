package app.imaging;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.solvavo.vm.LuaTable;

import java.util.Map;
import java.util.TreeMap;

/**
 * An animation made by voltmx.ui.createAnimation: its steps keyed by percentage of the run, each a
 * table of the properties to reach there.
 */
public final class AnimationFactory {
    public final LuaTable steps;

    private AnimationFactory(LuaTable steps) {
        this.steps = steps;
    }

    public static Object create(LuaTable definition) {
        return new AnimationFactory(definition);
    }

    /**
     * Plays the steps on a view over the duration, from opacity 1 and no transform: each step's opacity, and
     * its transform where it gives an AnimationTransform, at its percentage of the run, kept at the end.
     */
    public Animation toAnimation(long duration) {
        TreeMap<Float, float[]> opacity = new TreeMap<>();
        TreeMap<Float, float[]> matrix = new TreeMap<>();
        opacity.put(0f, new float[]{1});
        matrix.put(0f, new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1});
        for (Map.Entry<Object, Object> step : steps.map.entrySet()) {
            float percent = Float.parseFloat(String.valueOf(step.getKey()));
            Object value = ((LuaTable) step.getValue()).getTable("opacity");
            if (value instanceof Double) {
                opacity.put(percent, new float[]{((Double) value).floatValue()});
            }
            value = ((LuaTable) step.getValue()).getTable("transform");
            if (value instanceof AffineTransform) {
                float[] values = new float[9];
                ((AffineTransform) value).matrix.getValues(values);
                matrix.put(percent, values);
            }
        }
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float time, Transformation t) {
                t.setAlpha(at(opacity, time * 100)[0]);
                t.getMatrix().setValues(at(matrix, time * 100));
            }
        };
        animation.setDuration(duration);
        animation.setInterpolator(new LinearInterpolator());
        animation.setFillAfter(true);
        return animation;
    }

    /** The values at the percentage, on the line between the steps around it; after the last step, its values. */
    private static float[] at(TreeMap<Float, float[]> frames, float percent) {
        Map.Entry<Float, float[]> from = frames.floorEntry(percent);
        Map.Entry<Float, float[]> to = frames.ceilingEntry(percent);
        if (to == null || to.getKey().equals(from.getKey())) {
            return from.getValue();
        }
        float part = (percent - from.getKey()) / (to.getKey() - from.getKey());
        float[] values = new float[from.getValue().length];
        for (int i = 0; i < values.length; i++) {
            values[i] = from.getValue()[i] + (to.getValue()[i] - from.getValue()[i]) * part;
        }
        return values;
    }
}
