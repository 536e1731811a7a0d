/*
 * Answers geometric questions about map coordinates given as script tables with lat and lon keys:
 * whether a point lies on a path, inside or on the edge of a polygon, or within a circle, and how
 * far apart two points are. containsLocation and distanceBetween turn their tables into LatLng
 * values through toLatLng. Polygon containment combines the local ray-casting test
 * isPointInPolygon with an edge check from PolygonUtil. Distances come from
 * Location.distanceBetween, which measures in meters.
 */
package app.imaging;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.solvavo.api.util.CommonUtil;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

import java.util.ArrayList;
import java.util.List;

public final class MapGeoLib extends MapLibrary {

    /**
     * Yields null for a null table, a nil lat or lon, or a value that does not convert to a
     * number, leaving each caller to decide how to treat incomplete coordinates.
     */
    private static LatLng toLatLng(LuaTable model) {
        LatLng ll = null;
        if (model != null) {
            Object latObj = model.getTable("lat");
            Object lonObj = model.getTable("lon");
            if (latObj != LuaNil.nil) {
                if (lonObj != LuaNil.nil) {
                    Double lat = null;
                    latObj = CommonUtil.convertToType(latObj, 1);
                    if (latObj != null) {
                        lat = (Double) (latObj);
                    }

                    Double lon = null;
                    lonObj = CommonUtil.convertToType(lonObj, 1);
                    if (lonObj != null) {
                        lon = (Double) (lonObj);
                    }
                    if (lat != null && lon != null) {
                        ll = new LatLng(lat, lon);
                    }
                }
            }
        }
        return ll;
    }

    @Override
    public final boolean containsLocation(Object[] args) {
        // Expects the shape type, the origin table and the shape table, in that order; fewer than
        // three arguments raise error 100.
        if (args.length < 3) {

            throw new LuaError(100, "Error", "Invalid Number of arguments to kony.map.containsLocation()");

        }
        boolean isInside = false;
        int type = -1;
        Object typeObj = args[0];
        typeObj = CommonUtil.convertToType(typeObj, 1);
        if (typeObj != null) {
            // The type is truncated to int, and an unconvertible value leaves it at -1, which is
            // rejected below together with a non-table origin or shape argument.
            type = ((Double) typeObj).intValue();
        }
        LuaTable origin = null;
        Object originObj = args[1];
        if ((originObj instanceof LuaTable)) {
            origin = (LuaTable) originObj;
        }
        LuaTable polydata = null;
        originObj = args[2];
        if ((originObj instanceof LuaTable)) {
            polydata = (LuaTable) originObj;
        }
        if (type != -1 && origin != null && polydata != null) {
            LatLng originLatLng = toLatLng(origin);
            // A missing locations list gives null points, so the check returns false instead of
            // raising an error.
            LuaTable locations = polydata.getTable("locations") instanceof LuaTable ? (LuaTable) polydata.getTable("locations") : null;
            List<LatLng> polyData;
            if (locations == null) {
                polyData = null;
            } else {
                polyData = new ArrayList<>();
                for (Object location : locations.list) {
                    // Nil entries in the location list are skipped rather than rejected; an entry
                    // without numeric lat and lon makes the shape invalid, so the result is false.
                    if (location != LuaNil.nil) {
                        LatLng latLng = toLatLng(location instanceof LuaTable ? (LuaTable) location : null);
                        if (latLng == null) {
                            polyData = null;
                            break;
                        }
                        polyData.add(latLng);
                    }
                }
            }
            // An origin without usable coordinates or an empty point list returns false rather
            // than an error, unlike the argument checks above.
            if (originLatLng != null && polyData != null && !polyData.isEmpty()) {
                Object toleranceObj = polydata.getTable("tolerance");
                Double tolerance = null;
                toleranceObj = CommonUtil.convertToType(toleranceObj, 1);
                if (toleranceObj != null) {
                    tolerance = (Double) (toleranceObj);
                }
                Object obj;
                // Type 0 tests whether the origin lies on the path through the points, with
                // tolerance defaulting to 0.1 when the shape gives none.
                if (type == 0) {
                    if (tolerance != null) {
                        isInside = PolygonUtil.isLocationOnPath(originLatLng, polyData, false, tolerance.doubleValue());
                    } else {
                        isInside = PolygonUtil.isLocationOnPath(originLatLng, polyData, false, 0.1D);
                    }
                } else if (type == SHAPE_POLYGON) {
                    // A point outside by ray casting still counts as inside when the edge check
                    // places it within tolerance of the boundary, default 0.1.
                    isInside = isPointInPolygon(originLatLng, polyData);

                    if (!isInside) {
                        if (tolerance != null) {
                            isInside = PolygonUtil.isLocationOnEdge(originLatLng, polyData, false, tolerance.doubleValue());
                        } else {
                            isInside = PolygonUtil.isLocationOnEdge(originLatLng, polyData, false, 0.1D);
                        }
                    }
                } else if (type == SHAPE_CIRCLE) {
                    // For a circle the first location is the centre, and radius is compared with
                    // the distance in meters; a missing radius leaves the result false. A point
                    // 120 m from the centre is inside with radius 150 and outside with radius 100.
                    obj = polydata.getTable("radius");
                    obj = CommonUtil.convertToType(obj, 1);
                    if (obj != null) {
                        float radius = (float) ((Double) obj).doubleValue();
                        float[] distance = new float[1];
                        Location.distanceBetween(originLatLng.latitude, originLatLng.longitude, polyData.get(0).latitude, polyData.get(0).longitude, distance);
                        if (distance[0] <= radius) {
                            isInside = true;
                        }
                    }
                }

            }
        } else {
            throw new LuaError(100, "Error", "Invalid Type of arguments to kony.map.containsLocation()");
        }
        // Any other type value reaches here with isInside still false.
        return isInside;
    }

    // Ray-casting test; a point lying on a vertex counts as inside.
    private static boolean isPointInPolygon(LatLng tap, List<LatLng> polygon) {

        boolean isPointInside = false;

        if (polygon.isEmpty()) {

            return isPointInside;

        } else {

            // vertex2 starts at the last vertex, so the first edge tested joins the last point to
            // the first and the polygon closes without repeating a point.
            double tapLatInRadians = Math.toRadians(tap.latitude);
            double tapLngInRadians = Math.toRadians(tap.longitude);
            LatLng vertex2 = polygon.get(polygon.size() - 1);
            double vertex2LatInRadians = Math.toRadians(vertex2.latitude);
            double vertex2LngInRadians = Math.toRadians(vertex2.longitude);
            int intersectCount = 0;

            for (LatLng vertex1 : polygon) {

                // Longitude differences are wrapped into the range -π to π so that edges crossing
                // the 180° meridian are measured the short way round.
                double longtudeChangeFromVertex2ToTap = MathUtil.wrap(tapLngInRadians - vertex2LngInRadians, -Math.PI, Math.PI);

                // As vertex2 moves from the last vertex through each earlier one, every vertex is
                // compared exactly once.
                if (tapLatInRadians == vertex2LatInRadians && longtudeChangeFromVertex2ToTap == 0.0D) {

                    return true;

                }

                double vertex1LatInRadians = Math.toRadians(vertex1.latitude);
                double vertex1LngInRadians = Math.toRadians(vertex1.longitude);
                double longtudeChangeFromVertex1ToVertex2 = MathUtil.wrap(vertex1LngInRadians - vertex2LngInRadians, -Math.PI, Math.PI);

                if (PolygonUtil.intersects(vertex2LatInRadians, vertex1LatInRadians, longtudeChangeFromVertex1ToVertex2, tapLatInRadians, longtudeChangeFromVertex2ToTap, false)) {

                    ++intersectCount;
                }

                vertex2LatInRadians = vertex1LatInRadians;
                vertex2LngInRadians = vertex1LngInRadians;
            }

            // An odd count of crossed edges means inside: three crossings give 3 & 1 = 1, true,
            // while two give 0, false.
            isPointInside = (intersectCount & 1) != 0;

        }

        return isPointInside;
    }

    @Override
    public final Object distanceBetween(Object[] args) {
        // Too few arguments or non-table arguments raise one error; tables lacking usable
        // coordinates raise another.
        if (args.length > 1 && (args[0] instanceof LuaTable) && (args[1] instanceof LuaTable)) {
            LatLng originLatLng = toLatLng((LuaTable) args[0]);
            LatLng destinationLatLng = toLatLng((LuaTable) args[1]);
            if (originLatLng != null && destinationLatLng != null) {
                float[] distance = new float[1];
                Location.distanceBetween(originLatLng.latitude, originLatLng.longitude, destinationLatLng.latitude, destinationLatLng.longitude, distance);
                return ((double) distance[0]);
            } else {
                throw new LuaError(100, "Error", "Invalid Type of arguments to kony.map.distanceBetween()");
            }
        } else {
            throw new LuaError(100, "Error", "Invalid Number or Type of arguments to kony.map.distanceBetween()");
        }
    }
}
