package widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solvavo.android.KonyMain;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaTable;

import java.util.ArrayList;
import java.util.List;

/**
 * The peer of voltmx.ui.FlexContainer: an ordered container of child widgets that scrolls its
 * content. Answers to the script are Object[] tuples.
 */
public class FlexContainerWidget extends FrameLayout {
    private final LuaTable properties;
    private final List<Object> children = new ArrayList<>();

    public FlexContainerWidget(LuaTable properties) {
        super(KonyMain.getActContext());
        this.properties = properties;
    }

    public Object getID() {
        return properties.getTable("id");
    }

    /** The view a child widget shows, or null for a value that is not a widget. */
    static View viewOf(Object widget) {
        return widget instanceof View ? (View) widget : null;
    }

    /** Adds the widgets after the container in args, each one or a list of them. */
    public void addWidgets(Object[] args) {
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
        index = Math.max(0, Math.min(index, children.size()));
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        children.add(index, widget);
        addView(view, index);
    }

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
        removeViewAt(index);
        return new Object[]{children.remove(index)};
    }

    public Object[] getWidgets() {
        LuaTable widgets = new LuaTable(children.size(), 0);
        widgets.list.addAll(children);
        return new Object[]{widgets};
    }

    public Object[] replaceWidgetAt(Object widget, int index) {
        Object[] old = removeWidgetAt(index);
        if (old != null) {
            addWidgetAt(widget, index);
        }
        return old;
    }

    public void removeAllWidgets() {
        removeAllViews();
        children.clear();
    }

    public void setDefaultUnit(Object unit) {
        properties.setTable("defaultUnit", unit);
    }

    public void setVisibility(boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
    }

    public void setVisibility(boolean visible, Object animation) {
        setVisibility(visible);
    }

    public void scrollToBeginning(int animation) {
        scrollTo(0, 0);
    }

    public void scrollToEnd(int animation) {
        int bottom = 0;
        for (int i = 0; i < getChildCount(); i++) {
            bottom = Math.max(bottom, getChildAt(i).getBottom());
        }
        scrollTo(0, Math.max(0, bottom - getHeight()));
    }

    public void scrollToWidget(Object widget, Object animation) {
        View view = viewOf(widget);
        if (view != null && view.getParent() == this) {
            scrollTo(view.getLeft(), view.getTop());
        }
    }

    /** Scrolls so that the content point {x, y} is at the top left. */
    public void setContentOffset(Object offset, Object animation) {
        if (offset instanceof LuaTable) {
            LuaTable point = (LuaTable) offset;
            scrollTo(number(point.getTable("x")), number(point.getTable("y")));
        }
    }

    private static int number(Object value) {
        return value instanceof Double ? ((Double) value).intValue()
                : value instanceof String ? (int) Double.parseDouble(((String) value).replaceAll("[^0-9.+-]", "")) : 0;
    }

    /** Calls the function named by args[1] on the container's parent with the arguments after it. */
    public static void executeOnParent(Object[] args) {
        Object parent = ((View) args[0]).getParent();
        if (!(parent instanceof FlexContainerWidget) || args.length < 2) {
            return;
        }
        Object function = ((FlexContainerWidget) parent).properties.getTable(String.valueOf(args[1]));
        if (function instanceof Function) {
            Object[] rest = new Object[args.length - 2];
            System.arraycopy(args, 2, rest, 0, rest.length);
            ((Function) function).execute(rest);
        }
    }
}
