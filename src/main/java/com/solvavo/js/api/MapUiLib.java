/*
 * Runs script calls on Map widget instances, chosen by function name. execute picks the path:
 * getBounds and setCalloutVisibility call executeMapMethod directly, and every other name is
 * wrapped in a MapRunnableTask and handed to KonyMain.runOnMainThread. executeMapMethod checks the
 * argument count and types for each name and throws LuaError with code 11001 when they don't fit.
 * It then casts args[0] to MapWidget and passes the remaining arguments on. Only getBounds
 * produces a value for the script; every other branch returns null.
 */
package com.solvavo.js.api;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.api.ui.MapWidget;
import com.solvavo.api.util.CommonUtil;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

import java.util.Objects;

public final class MapUiLib extends JSLibrary {
    public MapUiLib() {
        super();
    }

    @Override
    public final String getNameSpace() {
        return "voltmx.ui.Map";
    }

    /**
     * Returns the bounds array for getBounds and null for every other name, including
     * setCalloutVisibility.
     */
    @Override
    public final Object[] execute(String functionName, Object[] args) {
        // A null function name throws NullPointerException here, before either path is chosen.
        functionName = functionName.intern();
        Object[] returnValues = null;

        // getBounds and setCalloutVisibility run on the calling thread
        if (Objects.equals(functionName, "getBounds")
                || Objects.equals(functionName, "setCalloutVisibility")) {
            // This is the only path whose result reaches the script, because the posted task drops
            // what executeMapMethod returns.
            returnValues = executeMapMethod(functionName, args);
        }
        else {
            // All other map calls are posted through KonyMain and return nothing
            KonyMain.runOnMainThread(new MapRunnableTask(this, functionName, args));
        }
        return returnValues;
    }

    /**
     * Static, so the posted task can call it without a library instance. Every branch casts
     * args[0] to MapWidget without a type check, so callers must pass the widget first.
     */
    static Object[] executeMapMethod(String functionName, Object[] args) {
        Object[] returnValues = null;
        if (Objects.equals(functionName, "navigateTo")) {
            KonyApplication.getKonyLoggerInstance().log(0, "JSMapLib",
                    "Executing mapview.navigateTo() method");
            // navigateTo needs exactly three arguments: the widget, a location index and an
            // animate flag.
            if (args == null || args.length != 3) {
                throw new LuaError(
                        "Invalid number of arguments or invalid type of arguments to mapview.navigateTo() method",
                        11001);
            }
            // The converter's result for code 1 is cast to Double and truncated by intValue, so a
            // script value of 2.9 selects location 2.
            int location = ((Double) CommonUtil.convertToType(args[1],
                    1)).intValue();
            // The animate flag comes from the same converter with code 0 and is unboxed to a
            // primitive boolean.
            boolean isAnimated = (Boolean) CommonUtil.convertToType(args[2],
                    0);
            ((MapWidget) args[0]).navigateTo(location, isAnimated);			
        }
        else if (Objects.equals(functionName, "navigateToLocation")) {
            KonyApplication.getKonyLoggerInstance().log(0, "JSMapLib",
                    "Executing mapview.navigateToLocation() method");
            // Four arguments are required: the widget, a location table (cast unchecked), an
            // animate flag and a pan-only flag.
            if (args == null || args.length != 4) {
                throw new LuaError(
                        "Invalid number of arguments or invalid type of arguments to mapview.navigateToLocation() method",
                        11001);
            }
            boolean isAnimated = (Boolean) CommonUtil.convertToType(args[2],
                    0);
            boolean panOnly = (Boolean) CommonUtil.convertToType(args[3],
                    0);
            ((MapWidget) args[0]).navigateToLocation((LuaTable) args[1], isAnimated, panOnly);
        }
        else if (Objects.equals(functionName, "addPolyline")) {
            KonyApplication.getKonyLoggerInstance().log(0, "JSMapLib",
                    "Executing addPolyline() method");
            // addPolyline needs exactly two arguments, and the widget always receives true as its
            // second parameter.
            if (args == null || args.length != 2) {
                throw new LuaError(
                        "Invalid number of arguments or invalid type of arguments to Map widget addPolyline() method",
                        11001);
            }
            ((MapWidget) args[0]).addPolyline((LuaTable) args[1], true);
        }
        else if (Objects.equals(functionName, "removePolyline")) {
            KonyApplication.getKonyLoggerInstance().log(0, "JSMapLib",
                    "Executing removePolyline() method");
            // The polyline id in args[1] is cast straight to String, so any non-string id fails
            // the cast instead of raising LuaError.
            if (args == null || args.length != 2) {
                throw new LuaError(
                        "Invalid number of arguments or invalid type of arguments to Map widget removePolyline() method",
                        11001);
            }
            ((MapWidget) args[0]).removePolyline((String) args[1]);
        }
        else if (Objects.equals(functionName, "dismissCallout")) {
            KonyApplication.getKonyLoggerInstance().log(0, "JSMapLib",
                    "Executing dismissCallout() method");
            // Any count from one upward is accepted, but args[1] is used as the location only when
            // exactly two are passed. With one or three arguments the widget receives null.
            if (args != null && args.length > 0) {
                LuaTable location = null;
                if (args.length == 2) {
                    location = (LuaTable) args[1];
                }
                ((MapWidget) args[0]).dismissCallout(location);
            }
            else {
                throw new LuaError(
                        "Invalid number of arguments or invalid type of arguments to Map widget dismissViewForLocation() method",
                        11001);
            }
        }
        else if (Objects.equals(functionName, "getBounds")) {
            KonyApplication.getKonyLoggerInstance().log(0, "JSMapLib",
                    "Executing getBounds() method");
            // One or more arguments are accepted; only the widget in args[0] is used, and any
            // extra arguments are ignored.
            if (args != null && args.length > 0) {
                returnValues = new Object[1];
                returnValues[0] = ((MapWidget) args[0]).getBounds();
            }
            else {
                throw new LuaError(
                        "Invalid number of arguments or invalid type of arguments to Map widget getBounds() method",
                        11001);
            }
        }
        else if (Objects.equals(functionName, "clear")) {
            KonyApplication.getKonyLoggerInstance().log(0, "JSMapLib",
                    "Executing clear() method");
            // clear accepts exactly one argument, the widget itself.
            if (args != null && args.length == 1) {
                ((MapWidget) args[0]).clear();
            }
            else {
                throw new LuaError(
                        "Invalid number of arguments or invalid type of arguments to Map widget clear() method",
                        11001);
            }
        }
        else {
            // The remaining names are matched in this nested chain. A name that matches none of
            // them falls through and returns null without an error.
            if (Objects.equals(functionName, "addPolygon")) {
                KonyApplication.getKonyLoggerInstance().log(0, "JSMapLib",
                        "Executing addPolygon() method");
                // Here, as in addCircle and the pin calls, only args[1] is checked; length <= 1
                // rejects a call with no second argument, and any extra arguments pass unchecked.
                if (args == null || args.length <= 1 || !(args[1] instanceof LuaTable)) {
                    throw new LuaError(
                            "Invalid number of arguments or invalid type of arguments to Map widget addPolygon() method",
                            11001);
                }
                // The widget receives true as the second parameter, as addPolyline and addCircle
                // do.
                LuaTable polygonTable = (LuaTable) args[1];
                ((MapWidget) args[0]).addPolygon(polygonTable, true);
            }
            else if (Objects.equals(functionName, "removePolygon")) {
                KonyApplication.getKonyLoggerInstance().log(0, "JSMapLib",
                        "Executing removePolygon() method");
                // Any second argument except Java null or LuaNil.nil is accepted. Its toString()
                // becomes the id, so a Double of 5 arrives as "5.0".
                if (args == null || args.length <= 1 || args[1] == null
                        || args[1] == LuaNil.nil) {
                    throw new LuaError(
                            "Invalid number of arguments or invalid type of arguments to Map widget removePolygon() method",
                            11001);
                }
                 ((MapWidget) args[0]).removePolygon(args[1].toString());
            }
            else if (Objects.equals(functionName, "addCircle")) {
                KonyApplication.getKonyLoggerInstance().log(0, "JSMapLib",
                        "Executing addCircle() method");
                // Same table check as addPolygon.
                if (args == null || args.length <= 1 || !(args[1] instanceof LuaTable)) {
                    throw new LuaError(
                            "Invalid number of arguments or invalid type of arguments to Map widget addCircle() method",
                            11001);
                }
                LuaTable circleTable = (LuaTable) args[1];
                ((MapWidget) args[0]).addCircle(circleTable, true);
            }
            else if (Objects.equals(functionName, "removeCircle")) {
                KonyApplication.getKonyLoggerInstance().log(0, "JSMapLib",
                        "Executing removeCircle() method");
                // Same nil checks and toString id conversion as removePolygon.
                if (args == null || args.length <= 1 || args[1] == null
                        || args[1] == LuaNil.nil) {
                    throw new LuaError(
                            "Invalid number of arguments or invalid type of arguments to Map widget removeCircle() method",
                            11001);
                }
                ((MapWidget) args[0]).removeCircle(args[1].toString());
            }
            else if (Objects.equals(functionName, "addPin")) {
                KonyApplication.getKonyLoggerInstance().log(0, "JSMapLib",
                        "Executing addPin() method");
                // addPin, addPins, removePin, removePins, updatePin and updatePins all use this
                // same check, a LuaTable at args[1].
                if (args == null || args.length <= 1 || !(args[1] instanceof LuaTable)) {
                    throw new LuaError(
                            "Invalid number of arguments or invalid type of arguments to Map widget addPin() method",
                            11001);
                }
                LuaTable pinTable = (LuaTable) args[1];
                ((MapWidget) args[0]).addPin(pinTable);
            }
            else if (Objects.equals(functionName, "addPins")) {
                KonyApplication.getKonyLoggerInstance().log(0, "JSMapLib",
                        "Executing addPins() method");
                // The plural form gets the same single-table check as addPin; the table is passed
                // to the widget without being inspected.
                if (args == null || args.length <= 1 || !(args[1] instanceof LuaTable)) {
                    throw new LuaError(
                            "Invalid number of arguments or invalid type of arguments to Map widget addPins() method",
                            11001);
                }
                LuaTable pinTables = (LuaTable) args[1];
                ((MapWidget) args[0])
                        .addPins(pinTables);
            }
            else if (Objects.equals(functionName, "removePin")) {
                KonyApplication.getKonyLoggerInstance().log(0, "JSMapLib",
                        "Executing removePin() method");
                if (args == null || args.length <= 1 || !(args[1] instanceof LuaTable)) {
                    throw new LuaError(
                            "Invalid number of arguments or invalid type of arguments to Map widget removePin() method",
                            11001);
                }
                LuaTable pinTable = (LuaTable) args[1];
                ((MapWidget) args[0]).removePin(pinTable);
            }
            else if (Objects.equals(functionName, "removePins")) {
                KonyApplication.getKonyLoggerInstance().log(0, "JSMapLib",
                        "Executing removePins() method");
                if (args == null || args.length <= 1 || !(args[1] instanceof LuaTable)) {
                    throw new LuaError(
                            "Invalid number of arguments or invalid type of arguments to Map widget removePins() method",
                            11001);
                }
                LuaTable pinTables = (LuaTable) args[1];
                ((MapWidget) args[0]).removePins(pinTables);
            }
            else if (Objects.equals(functionName, "updatePin")) {
                KonyApplication.getKonyLoggerInstance().log(0, "JSMapLib",
                        "Executing updatePin() method");
                if (args == null || args.length <= 1 || !(args[1] instanceof LuaTable)) {
                    throw new LuaError(
                            "Invalid number of arguments or invalid type of arguments to Map widget updatePin() method",
                            11001);
                }
                LuaTable pinTable = (LuaTable) args[1];
                ((MapWidget) args[0]).updatePin(pinTable);
            }
            else if (Objects.equals(functionName, "updatePins")) {
                KonyApplication.getKonyLoggerInstance().log(0, "JSMapLib",
                        "Executing updatePins() method");
                if (args == null || args.length <= 1 || !(args[1] instanceof LuaTable)) {
                    throw new LuaError(
                            "Invalid number of arguments or invalid type of arguments to Map widget updatePins() method",
                            11001);
                }
                LuaTable pinTables = (LuaTable) args[1];
                ((MapWidget) args[0]).updatePins(pinTables);
            }
            else if (Objects.equals(functionName, "setCalloutVisibility")) {
                KonyApplication.getKonyLoggerInstance().log(0, "JSMapLib",
                        "Executing setCalloutVisibility() method");
                // At least three arguments are needed. args[1] must already be a Boolean, because
                // it is not run through the converter the navigate calls use, and the pin table
                // must sit at args[2].
                if (args == null || args.length <= 2 || !(args[1] instanceof Boolean)
                        || !(args[2] instanceof LuaTable)) {
                    throw new LuaError(
                            "Invalid number of arguments or invalid type of arguments to Map widget setCalloutVisibility() method",
                            11001);
                }
                Boolean showCallout = (Boolean) args[1];
                LuaTable pinTable = (LuaTable) args[2];
                ((MapWidget) args[0]).setCalloutVisibility(showCallout,
                        pinTable);				
            }
            else if (Objects.equals(functionName, "loadRawResourceStyle")) {
                // This branch logs at level 1 with ENTER and EXIT markers, unlike the other
                // branches, which log once at level 0.
                KonyApplication.getKonyLoggerInstance().log(1, "JSMapLib", " ENTER voltmx.map.ui.loadRawResourceStyle");
                // args[1] may be a String, Java null or LuaNil.nil, and it is passed on
                // unconverted, so the widget receives the nil marker as it is.
                if (args != null && args.length > 1 && (args[1] instanceof String || args[1] == null || args[1] == LuaNil.nil)) {
                    // A Java null at args[2] is not LuaNil.nil, so it reaches the instanceof check
                    // and is rejected as an invalid callback. A missing third argument or
                    // LuaNil.nil there loads the style with no callback.
                    if(args.length > 2 && args[2] != LuaNil.nil ){
                        Object callback = args[2];
                        if(callback instanceof Function){
                            ((MapWidget) args[0]).loadRawResourceStyle(args[1], callback);
                        }
                        else {
                            KonyApplication.getKonyLoggerInstance().log(1, "JSMapLib", " EXIT  voltmx.map.ui.loadRawResourceStyle via expected type-function");
                            throw new LuaError(
                                    "Invalid callback  passed to loadRawResourceStyle,Expected:Type-Function",
                                    11001);
                        }
                    }
                    else{
                        ((MapWidget) args[0]).loadRawResourceStyle(args[1], null);
                    }
                }
                else {
                    // Each error path writes its own EXIT log before throwing, so the final EXIT
                    // log marks success only.
                    KonyApplication.getKonyLoggerInstance().log(1, "JSMapLib", " EXIT  voltmx.map.ui.loadRawResourceStyle via invalid args error code : 11001");
                    throw new LuaError(
                            "Invalid number of arguments or invalid type of arguments to Map widget loadRawResourceStyle() method",
                            11001);
                }
                KonyApplication.getKonyLoggerInstance().log(1, "JSMapLib", " EXIT voltmx.map.ui.loadRawResourceStyle");
            }
            else if (Objects.equals(functionName, "setBounds")) {
                // setBounds and fitToBounds write no log, and each requires a LuaTable at args[1].
                if (args != null && args.length > 1 && args[1] instanceof LuaTable) {
                    ((MapWidget) args[0]).setBounds((LuaTable) args[1]);
                }
                else {
                    throw new LuaError(
                            "Invalid number of arguments or invalid type of arguments to Map widget setBounds() method",
                            11001);
                }
            }
            else if (Objects.equals(functionName, "fitToBounds")) {
                if (args != null && args.length > 1 && args[1] instanceof LuaTable) {
                    ((MapWidget) args[0]).fitToBounds((LuaTable) args[1]);
                }
                else {
                    throw new LuaError(
                            "Invalid number of arguments or invalid type of arguments to Map widget fitToBounds() method",
                            11001);
                }
            }
        }
        // Still null here unless the getBounds branch filled it.
        return returnValues;
    }
}
