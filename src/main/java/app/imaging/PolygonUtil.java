package app.imaging;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Tests of a location against a path or a polygon's edges on the sphere. Segments are rhumb lines
 * (straight in the Mercator projection) unless geodesic, which are great circles.
 */
final class PolygonUtil {
    static final double EARTH_RADIUS = 6371009;

    private PolygonUtil() {
    }

    /** True when the location lies within tolerance metres of the open path. */
    static boolean isLocationOnPath(LatLng point, List<LatLng> path, boolean geodesic, double tolerance) {
        return isOnEdgeOrPath(point, path, false, tolerance);
    }

    /** True when the location lies within tolerance metres of an edge of the closed polygon. */
    static boolean isLocationOnEdge(LatLng point, List<LatLng> polygon, boolean geodesic, double tolerance) {
        return isOnEdgeOrPath(point, polygon, true, tolerance);
    }

    private static boolean isOnEdgeOrPath(LatLng point, List<LatLng> poly, boolean closed, double tolerance) {
        int size = poly.size();
        if (size == 0) {
            return false;
        }
        // Each segment is taken in the Mercator plane, with longitudes relative to the point, so
        // the nearest point of a rhumb segment is found on a straight line.
        double x = 0;
        double y = mercator(Math.toRadians(point.latitude));
        LatLng prev = poly.get(closed ? size - 1 : 0);
        for (int i = closed ? 0 : 1; i < size; i++) {
            LatLng next = poly.get(i);
            double x1 = relLng(prev, point);
            double y1 = mercator(Math.toRadians(prev.latitude));
            double x2 = relLng(next, point);
            double y2 = mercator(Math.toRadians(next.latitude));
            double dx = x2 - x1;
            double dy = y2 - y1;
            double len2 = dx * dx + dy * dy;
            double t = len2 <= 0 ? 0 : Math.max(0, Math.min(1, ((x - x1) * dx + (y - y1) * dy) / len2));
            double nearLat = inverseMercator(y1 + t * dy);
            double nearLng = Math.toRadians(point.longitude) + x1 + t * dx;
            if (distanceRadians(Math.toRadians(point.latitude), Math.toRadians(point.longitude), nearLat, nearLng)
                    * EARTH_RADIUS <= tolerance) {
                return true;
            }
            prev = next;
        }
        return false;
    }

    private static double relLng(LatLng p, LatLng origin) {
        return MathUtil.wrap(Math.toRadians(p.longitude - origin.longitude), -Math.PI, Math.PI);
    }

    /**
     * Whether the segment from (lat1, 0) to (lat2, lng2) crosses the meridian segment going south
     * from (lat3, lng3) to the pole. All values in radians, longitudes relative to the segment start.
     */
    static boolean intersects(double lat1, double lat2, double lng2, double lat3, double lng3, boolean geodesic) {
        // Both ends on the same side of lng3.
        if ((lng3 >= 0 && lng3 >= lng2) || (lng3 < 0 && lng3 < lng2)) {
            return false;
        }
        // The point is the south pole, or an end of the segment is a pole.
        if (lat3 <= -Math.PI / 2 || lat1 <= -Math.PI / 2 || lat2 <= -Math.PI / 2
                || lat1 >= Math.PI / 2 || lat2 >= Math.PI / 2 || lng2 <= -Math.PI) {
            return false;
        }
        double linearLat = (lat1 * (lng2 - lng3) + lat2 * lng3) / lng2;
        // Both ends north of the equator and the point below the straight line, or both south and
        // the point above it.
        if (lat1 >= 0 && lat2 >= 0 && lat3 < linearLat) {
            return false;
        }
        if (lat1 <= 0 && lat2 <= 0 && lat3 >= linearLat) {
            return true;
        }
        if (lat3 >= Math.PI / 2) {
            return true;
        }
        // Compare with the latitude the segment has at lng3.
        return geodesic
                ? Math.tan(lat3) >= (Math.tan(lat1) * Math.sin(lng2 - lng3) + Math.tan(lat2) * Math.sin(lng3)) / Math.sin(lng2)
                : mercator(lat3) >= (mercator(lat1) * (lng2 - lng3) + mercator(lat2) * lng3) / lng2;
    }

    private static double mercator(double lat) {
        return Math.log(Math.tan(lat * 0.5 + Math.PI / 4));
    }

    private static double inverseMercator(double y) {
        return 2 * Math.atan(Math.exp(y)) - Math.PI / 2;
    }

    /** Great-circle angle between two points (haversine). */
    private static double distanceRadians(double lat1, double lng1, double lat2, double lng2) {
        double h = Math.pow(Math.sin((lat1 - lat2) / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lng1 - lng2) / 2), 2);
        return 2 * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
