package com.solvavo.api.ui;

import android.content.Context;
import android.view.View;

import com.solvavo.android.KonyMain;
import com.solvavo.js.api.KonyJSObject;
import com.solvavo.vm.LuaTable;

import java.util.Map;
import java.util.TreeMap;

/**
 * The base of the script widgets: the widget's properties (its model, read and written by the
 * script) and the Android view that shows it.
 */
public abstract class LuaWidget extends KonyJSObject {
    private final LuaTable properties = new LuaTable();
    private View view;

    protected LuaWidget(LuaTable props) {
        if (props != null) {
            properties.map.putAll(props.map);
        }
    }

    /** A missing property reads as null, as on any script object. */
    @Override
    public Object getTable(Object key) {
        return properties.map.get(key);
    }

    @Override
    public void setTable(Object key, Object value) {
        properties.setTable(key, value);
    }

    /** The widget's view, made on first use. */
    public final synchronized View getWidget() {
        if (view == null) {
            view = createView(KonyMain.getActivityContext());
        }
        return view;
    }

    protected abstract View createView(Context context);

    /** The widget's kind and its properties, sorted by name; alert shows a widget so. */
    public String getPropertiesInfo() {
        Map<String, Object> sorted = new TreeMap<>();
        for (Map.Entry<Object, Object> e : properties.map.entrySet()) {
            sorted.put(String.valueOf(e.getKey()), e.getValue());
        }
        return getClass().getSimpleName() + " " + sorted;
    }
}
