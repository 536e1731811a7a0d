/*
 * Backs a script container with an Android FrameLayout and keeps the children list in step with
 * the layout's child views, index for index, so that positional calls act on both. createView tags
 * the view with its widget, which lets executeOnParent climb from a child view to the parent
 * container's script functions.
 */
package widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solvavo.api.ui.LuaWidget;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaTable;

import java.util.ArrayList;
import java.util.List;

/**
 * The peer of voltmx.ui.FlexContainer: an ordered container of child widgets that scrolls its
 * content. Answers to the script are Object[] tuples.
 */
public class FlexContainerWidget extends LuaWidget {
    /**
     * Index i here is the widget whose view sits at index i in the layout, and each change edits
     * both.
     */
    private final List<Object> children = new ArrayList<>();

    public FlexContainerWidget(LuaTable properties) {
        super(properties);
    }

    @Override
    protected View createView(Context context) {
        FrameLayout view = new FrameLayout(context);
        view.setTag(this);
        return view;
    }

    private FrameLayout layout() {
        return (FrameLayout) getWidget();
    }

    public Object getID() {
        return getTable("id");
    }

    /** The view a child widget shows, or null for a value that is not a widget. */
    static View viewOf(Object widget) {
        return widget instanceof LuaWidget ? ((LuaWidget) widget).getWidget()
                : widget instanceof View ? (View) widget : null;
    }

    /** Adds the widgets after the container in args, each one or a list of them. */
    public void addWidgets(Object[] args) {
        // args[0] is the container itself, so the scan starts at 1; values that are not widgets
        // are skipped silently.
        for (int i = 1; i < args.length; i++) {
            if (args[i] instanceof LuaTable) {
                for (Object widget : ((LuaTable) args[i]).list) {
                    addWidgetAt(widget, children.size());
                }
            } else {
                addWidgetAt(args[i], children.size());
            }
        }
    }

    public void addWidgetAt(Object widget, int index) {
        View view = viewOf(widget);
        if (view == null) {
            return;
        }
        // Out-of-range positions are clamped: with two children, -3 becomes 0 and 9 becomes 2,
        // which appends.
        index = Math.max(0, Math.min(index, children.size()));
        // Android refuses to add a view that already has a parent, so the view is detached first.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        layout().addView(view, index);
        children.add(index, widget);
    }

    /**
     * The widget is matched with equals; the second argument is ignored, and an unknown widget
     * does nothing.
     */
    public void removeWidget(Object widget, Object unused) {
        int index = children.indexOf(widget);
        if (index >= 0) {
            removeWidgetAt(index);
        }
    }

    public Object[] removeWidgetAt(int index) {
        if (index < 0 || index >= children.size()) {
            return null;
        }
        layout().removeViewAt(index);
        // The removed widget comes back as a one-value tuple; an out-of-range index gives null.
        return new Object[]{children.remove(index)};
    }

    public Object[] getWidgets() {
        LuaTable widgets = new LuaTable(children.size(), 0);
        widgets.list.addAll(children);
        return new Object[]{widgets};
    }

    public Object[] replaceWidgetAt(Object widget, int index) {
        Object[] old = removeWidgetAt(index);
        // The new widget goes in only when something was removed, and at the same position.
        if (old != null) {
            addWidgetAt(widget, index);
        }
        return old;
    }

    public void removeAllWidgets() {
        layout().removeAllViews();
        children.clear();
    }

    public void setDefaultUnit(Object unit) {
        setTable("defaultUnit", unit);
    }

    public void setVisibility(boolean visible) {
        // GONE, not INVISIBLE, so a hidden container takes no layout space.
        getWidget().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setVisibility(boolean visible, Object animation) {
        setVisibility(visible);
    }

    public void forceLayout() {
        getWidget().requestLayout();
    }

    public void scrollToBeginning(int animation) {
        getWidget().scrollTo(0, 0);
    }

    public void scrollToEnd(int animation) {
        FrameLayout layout = layout();
        int bottom = 0;
        for (int i = 0; i < layout.getChildCount(); i++) {
            bottom = Math.max(bottom, layout.getChildAt(i).getBottom());
        }
        // Example: children ending at 300 and 900 in a container 600 high scroll to y 300; content
        // shorter than the container scrolls to 0.
        layout.scrollTo(0, Math.max(0, bottom - layout.getHeight()));
    }

    public void scrollToWidget(Object widget, Object animation) {
        View view = viewOf(widget);
        if (view != null && view.getParent() == layout()) {
            layout().scrollTo(view.getLeft(), view.getTop());
        }
    }

    /** Scrolls so that the content point {x, y} is at the top left. */
    public void setContentOffset(Object offset, Object animation) {
        if (offset instanceof LuaTable) {
            LuaTable point = (LuaTable) offset;
            getWidget().scrollTo(number(point.getTable("x")), number(point.getTable("y")));
        }
    }

    private static int number(Object value) {
        // Doubles are truncated; strings lose every character except digits, dots and signs, so
        // "120dp" gives 120; other types give 0, and a string left empty throws
        // NumberFormatException.
        return value instanceof Double ? ((Double) value).intValue()
                : value instanceof String ? (int) Double.parseDouble(((String) value).replaceAll("[^0-9.+-]", "")) : 0;
    }

    /** Calls the function named by args[1] on the container's parent with the arguments after it. */
    public static void executeOnParent(Object[] args) {
        // args[0] must be a FlexContainerWidget; a missing parent, a parent not tagged with a
        // container, or fewer than two args ends the call.
        Object parentView = ((FlexContainerWidget) args[0]).getWidget().getParent();
        Object parent = parentView instanceof View ? ((View) parentView).getTag() : null;
        if (!(parent instanceof FlexContainerWidget) || args.length < 2) {
            return;
        }
        Object function = ((FlexContainerWidget) parent).getTable(String.valueOf(args[1]));
        if (function instanceof Function) {
            // Example: args {c, onTap, 1, 2} run the parent's onTap with {1, 2}.
            Object[] rest = new Object[args.length - 2];
            System.arraycopy(args, 2, rest, 0, rest.length);
            ((Function) function).execute(rest);
        }
    }
}
