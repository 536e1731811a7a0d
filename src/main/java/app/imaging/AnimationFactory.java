package app.imaging;

import com.solvavo.vm.LuaTable;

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
}
