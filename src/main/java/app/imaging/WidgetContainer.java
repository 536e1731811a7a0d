package app.imaging;

import android.view.View;
import android.widget.FrameLayout;

import com.solvavo.android.KonyMain;
import com.solvavo.js.api.KonyJSObject;
import com.solvavo.vm.LuaTable;

import java.util.Map;

/**
 * A container of widgets: the peer of new voltmx.ui.form({...}), shown as the activity's content,
 * or an app-level widget shown above (type one) or below (type two) every form.
 */
public final class WidgetContainer extends KonyJSObject {
    private boolean fromAppLevelWidget;
    private View view;

    public WidgetContainer(LuaTable properties) {
        for (Map.Entry<Object, Object> entry : properties.map.entrySet()) {
            setTable(entry.getKey(), entry.getValue());
        }
    }

    public void setIsFromAppLevelWidget(boolean fromAppLevelWidget) {
        this.fromAppLevelWidget = fromAppLevelWidget;
    }

    public boolean isFromAppLevelWidget() {
        return fromAppLevelWidget;
    }

    /** The container's view, made on first use (on the main thread). */
    public View getView() {
        if (view == null) {
            view = new FrameLayout(KonyMain.getActContext());
        }
        return view;
    }
}
