package com.solvavo.hybrid;

import android.util.Log;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.api.ui.BrowserWidget;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

public final class HybridLuaBridge {

    public static void postCall(final BrowserWidget widget, final String functionName, final LuaTable luaTable) {
        if(functionName != null && widget != null) {
            KonyMain.runOnMainThread(new BrowserFunctionTask(luaTable, functionName, widget));
        }
    }

    public static Object[] callFunction(String fnName, final LuaTable luaTable) {
        final Function function = KonyMain.getRuntime().getFunction(fnName);
        if(function != null) {
            Object[] objects = null;
            if(luaTable != null){
                objects = new Object[luaTable.list.size()];
                for(int i=0; i<luaTable.list.size(); i++) {
                    objects[i] = luaTable.list.get(i);
                }
            }
            try {
                return function.execute(objects);
            } catch(Exception e) {
                KonyApplication.getKonyLoggerInstance().log(2, "KonyHybridLuaInterface", Log.getStackTraceString(e));
            }
        }
        return null;
    }

    // Builds a comma-separated JavaScript argument list from the table entries; strings are quoted.
    static String toArgumentString(LuaTable luaTable) {
        if(luaTable == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        int size = luaTable.list.size();
        for(int i=0; i<size; i++) {
            Object item = luaTable.list.get(i);
            if(item instanceof LuaTable) {
                builder.append(HybridDataConverter.serialize((LuaTable) item, 2));
            } else if(!(item instanceof String) && !(item instanceof StringBuffer)) {
                if(item instanceof LuaNil) {
                    builder.append("null");
                } else {
                    builder.append(item);
                }
            } else {
                appendQuoted(builder, item.toString());
            }
            if(i < size - 1) {
                builder.append(",");
            }
        }
        return builder.toString();
    }

    private static void appendQuoted(StringBuilder builder, String value) {
        builder.append('\'');
        for(int i=0; i<value.length(); i++) {
            char c = value.charAt(i);
            switch(c) {
                case '\'': builder.append("\\'"); break;
                case '\\': builder.append("\\\\"); break;
                case '\n': builder.append("\\n"); break;
                case '\r': builder.append("\\r"); break;
                case '\u2028': builder.append("\\u2028"); break;
                case '\u2029': builder.append("\\u2029"); break;
                default:
                    if(c < 0x20) {
                        builder.append(c < 0x10 ? "\\u000" : "\\u00").append(Integer.toHexString(c));
                    } else {
                        builder.append(c);
                    }
            }
        }
        builder.append('\'');
    }
}
