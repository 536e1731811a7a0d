package app.imaging;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.solvavo.api.ui.LuaWidget;
import com.solvavo.vm.LuaTable;

/**
 * A container of widgets: the peer of new voltmx.ui.form({...}), shown as the activity's content,
 * or an app-level widget shown above (type one) or below (type two) every form.
 */
public final class WidgetContainer extends LuaWidget {
    private boolean fromAppLevelWidget;

    public WidgetContainer(LuaTable properties) {
        super(properties);
    }

    public void setIsFromAppLevelWidget(boolean fromAppLevelWidget) {
        this.fromAppLevelWidget = fromAppLevelWidget;
    }

    public boolean isFromAppLevelWidget() {
        return fromAppLevelWidget;
    }

    @Override
    protected View createView(Context context) {
        return new FrameLayout(context);
    }
}
