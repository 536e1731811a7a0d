package com.solvavo.api.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.MapStyleOptions;
import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.api.util.CommonUtil;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

import org.json.JSONArray;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The peer of voltmx.ui.Map. Drawing a map needs the Play services app, so the widget keeps its own
 * model and its view is a plain stand-in for the map: the pins (the locationData property),
 * polylines, polygons and circles by id, the camera (centre and the zoomLevel property), the pin
 * whose callout shows and the style. The visible bounds follow from the camera and the view's size
 * in the Web Mercator projection that map tiles use (256 dp wide at zoom 0).
 */
public final class MapWidget extends LuaWidget {
    private static final String TAG = "MapWidget";
    private static final double MAX_LAT = 85.0511287798;

    private final Map<String, LuaTable> polylines = new LinkedHashMap<>();
    private final Map<String, LuaTable> polygons = new LinkedHashMap<>();
    private final Map<String, LuaTable> circles = new LinkedHashMap<>();
    private double centerLat;
    private double centerLon;
    private LuaTable calloutPin;
    private LuaTable cameraBounds;
    private MapStyleOptions style;

    public MapWidget(LuaTable props) {
        super(props);
        if (!(getTable("locationData") instanceof LuaTable)) {
            setTable("locationData", new LuaTable());
        }
    }

    @Override
    protected View createView(Context context) {
        return new View(context);
    }

    private LuaTable pins() {
        return (LuaTable) getTable("locationData");
    }

    private double zoom() {
        Object zoom = CommonUtil.convertToType(getTable("zoomLevel"), 1);
        return zoom == null ? 0 : (Double) zoom;
    }

    private static Double number(LuaTable table, String key) {
        return table == null ? null : (Double) CommonUtil.convertToType(table.getTable(key), 1);
    }

    /** Moves the camera's centre, kept inside the bounds given by setBounds. */
    private void moveTo(double lat, double lon) {
        if (cameraBounds != null) {
            LuaTable ne = (LuaTable) cameraBounds.getTable("northeast");
            LuaTable sw = (LuaTable) cameraBounds.getTable("southwest");
            lat = Math.max(number(sw, "lat"), Math.min(number(ne, "lat"), lat));
            lon = Math.max(number(sw, "lon"), Math.min(number(ne, "lon"), lon));
        }
        centerLat = lat;
        centerLon = lon;
    }

    /** Centres the camera on the pin at that index of the pins. */
    public synchronized void navigateTo(int index, boolean animated) {
        LuaTable pins = pins();
        Double lat = index >= 0 && index < pins.list.size() ? number((LuaTable) pins.list.get(index), "lat") : null;
        Double lon = lat == null ? null : number((LuaTable) pins.list.get(index), "lon");
        if (lon == null) {
            KonyApplication.getKonyLoggerInstance().log(2, TAG, "navigateTo: no pin with a location at " + index);
            return;
        }
        moveTo(lat, lon);
    }

    /** Centres the camera on the location; unless panOnly, the location also shows as a pin. */
    public synchronized void navigateToLocation(LuaTable location, boolean animated, boolean panOnly) {
        Double lat = number(location, "lat");
        Double lon = number(location, "lon");
        if (lat == null || lon == null) {
            KonyApplication.getKonyLoggerInstance().log(2, TAG, "navigateToLocation: location without lat and lon");
            return;
        }
        moveTo(lat, lon);
        if (!panOnly && indexOf(location) < 0) {
            pins().add(location);
        }
    }

    // ---- pins: a pin is the same as another when their ids match or, without ids, their lat and lon

    private int indexOf(LuaTable pin) {
        LuaTable pins = pins();
        for (int i = 0; i < pins.list.size(); i++) {
            if (samePin((LuaTable) pins.list.get(i), pin)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean samePin(LuaTable a, LuaTable b) {
        Object idA = a.getTable("id");
        Object idB = b.getTable("id");
        if (idA != LuaNil.nil || idB != LuaNil.nil) {
            return idA.equals(idB);
        }
        Double latA = number(a, "lat");
        Double lonA = number(a, "lon");
        return latA != null && lonA != null && latA.equals(number(b, "lat")) && lonA.equals(number(b, "lon"));
    }

    public synchronized void addPin(LuaTable pin) {
        pins().add(pin);
    }

    public synchronized void addPins(LuaTable pins) {
        for (Object pin : pins.list) {
            if (pin instanceof LuaTable) {
                addPin((LuaTable) pin);
            }
        }
    }

    public synchronized void removePin(LuaTable pin) {
        int index = indexOf(pin);
        if (index >= 0) {
            LuaTable removed = (LuaTable) pins().list.remove(index);
            if (removed == calloutPin) {
                calloutPin = null;
            }
        }
    }

    public synchronized void removePins(LuaTable pins) {
        for (Object pin : pins.list) {
            if (pin instanceof LuaTable) {
                removePin((LuaTable) pin);
            }
        }
    }

    /** Replaces the pin that is the same as this one. */
    public synchronized void updatePin(LuaTable pin) {
        int index = indexOf(pin);
        if (index >= 0) {
            if (pins().list.set(index, pin) == calloutPin) {
                calloutPin = pin;
            }
        }
    }

    public synchronized void updatePins(LuaTable pins) {
        for (Object pin : pins.list) {
            if (pin instanceof LuaTable) {
                updatePin((LuaTable) pin);
            }
        }
    }

    // ---- callouts: one pin's callout shows at a time

    public synchronized void setCalloutVisibility(boolean show, LuaTable pin) {
        int index = indexOf(pin);
        LuaTable found = index < 0 ? null : (LuaTable) pins().list.get(index);
        if (show && found != null) {
            calloutPin = found;
        } else if (!show && found != null && found == calloutPin) {
            calloutPin = null;
        }
    }

    /** Hides the callout of that location's pin, or any callout when location is null. */
    public synchronized void dismissCallout(LuaTable location) {
        if (location == null || (calloutPin != null && samePin(calloutPin, location))) {
            calloutPin = null;
        }
    }

    // ---- shapes by id

    private static void put(Map<String, LuaTable> shapes, LuaTable shape, String kind) {
        Object id = shape.getTable("id");
        if (!(id instanceof String)) {
            KonyApplication.getKonyLoggerInstance().log(2, TAG, kind + " without a string id is not added");
            return;
        }
        shapes.put((String) id, shape);
    }

    public synchronized void addPolyline(LuaTable polyline, boolean show) {
        put(polylines, polyline, "polyline");
    }

    public synchronized void removePolyline(String id) {
        polylines.remove(id);
    }

    public synchronized void addPolygon(LuaTable polygon, boolean show) {
        put(polygons, polygon, "polygon");
    }

    public synchronized void removePolygon(String id) {
        polygons.remove(id);
    }

    public synchronized void addCircle(LuaTable circle, boolean show) {
        put(circles, circle, "circle");
    }

    public synchronized void removeCircle(String id) {
        circles.remove(id);
    }

    /** Removes every pin and shape. */
    public synchronized void clear() {
        pins().list.clear();
        polylines.clear();
        polygons.clear();
        circles.clear();
        calloutPin = null;
    }

    // ---- camera and bounds

    /** The view's size in dp; a view not laid out yet takes the whole display. */
    private double[] viewSize() {
        View view = getWidget();
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        int width = view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        return new double[]{width / metrics.density, height / metrics.density};
    }

    private static double mercatorY(double lat) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double latitude(double y) {
        y = Math.max(0, Math.min(1, y));
        return 90 - 360 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)) / Math.PI;
    }

    private static LuaTable location(double lat, double lon) {
        LuaTable location = new LuaTable();
        location.setTable("lat", lat);
        location.setTable("lon", lon);
        return location;
    }

    /** The visible region: {center, northeast, southwest}, each {lat, lon}. */
    public synchronized Object getBounds() {
        double[] size = viewSize();
        double world = 256 * Math.pow(2, zoom());
        double halfLon = Math.min(180, size[0] / world * 180);
        double y = mercatorY(centerLat);
        double halfY = size[1] / world / 2;
        LuaTable bounds = new LuaTable();
        bounds.setTable("center", location(centerLat, centerLon));
        bounds.setTable("northeast", location(latitude(y - halfY), centerLon + halfLon));
        bounds.setTable("southwest", location(latitude(y + halfY), centerLon - halfLon));
        return bounds;
    }

    private static boolean validBounds(LuaTable bounds) {
        Object ne = bounds.getTable("northeast");
        Object sw = bounds.getTable("southwest");
        return ne instanceof LuaTable && sw instanceof LuaTable && number((LuaTable) ne, "lat") != null
                && number((LuaTable) ne, "lon") != null && number((LuaTable) sw, "lat") != null
                && number((LuaTable) sw, "lon") != null;
    }

    /** Keeps the camera's centre inside {northeast, southwest} from now on. */
    public synchronized void setBounds(LuaTable bounds) {
        if (!validBounds(bounds)) {
            KonyApplication.getKonyLoggerInstance().log(2, TAG, "setBounds needs northeast and southwest");
            return;
        }
        cameraBounds = bounds;
        moveTo(centerLat, centerLon);
    }

    /** Centres the camera on {northeast, southwest} at the largest zoom that shows all of it. */
    public synchronized void fitToBounds(LuaTable bounds) {
        if (!validBounds(bounds)) {
            KonyApplication.getKonyLoggerInstance().log(2, TAG, "fitToBounds needs northeast and southwest");
            return;
        }
        LuaTable ne = (LuaTable) bounds.getTable("northeast");
        LuaTable sw = (LuaTable) bounds.getTable("southwest");
        double[] size = viewSize();
        double lonSpan = (number(ne, "lon") - number(sw, "lon")) / 360;
        double ySpan = mercatorY(number(sw, "lat")) - mercatorY(number(ne, "lat"));
        double zoomX = lonSpan <= 0 ? 21 : Math.log(size[0] / 256 / lonSpan) / Math.log(2);
        double zoomY = ySpan <= 0 ? 21 : Math.log(size[1] / 256 / ySpan) / Math.log(2);
        setTable("zoomLevel", Math.max(0, Math.min(21, Math.min(zoomX, zoomY))));
        moveTo(latitude((mercatorY(number(ne, "lat")) + mercatorY(number(sw, "lat"))) / 2),
                (number(ne, "lon") + number(sw, "lon")) / 2);
    }

    /**
     * Applies the map style held in res/raw under that name (a JSON array of styling rules), or
     * the default style for nil; the callback is told whether the style was applied.
     */
    public synchronized void loadRawResourceStyle(Object name, Object callback) {
        boolean applied = true;
        if (name instanceof String) {
            Context context = KonyMain.getAppContext();
            int id = context.getResources().getIdentifier((String) name, "raw", context.getPackageName());
            try (java.io.InputStream in = context.getResources().openRawResource(id)) {
                String json = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                new JSONArray(json);
                style = new MapStyleOptions(json);
            } catch (Exception e) {
                KonyApplication.getKonyLoggerInstance().log(2, TAG, "No map style " + name + ": " + e.getMessage());
                applied = false;
            }
        } else {
            style = null;
        }
        if (callback instanceof Function) {
            ((Function) callback).execute(new Object[]{applied});
        }
    }

    /** The properties with the model: shapes by id, the pin whose callout shows, the style. */
    @Override
    public synchronized String getPropertiesInfo() {
        return super.getPropertiesInfo() + " polylines=" + polylines.keySet() + " polygons=" + polygons.keySet()
                + " circles=" + circles.keySet() + " callout=" + calloutPin + " styled=" + (style != null);
    }
}
