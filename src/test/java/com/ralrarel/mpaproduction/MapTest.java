/*
 * Robolectric tests of the voltmx.ui.Map widget and the voltmx.map helpers, all driven by script
 * through Launcher.run. startApp builds a map at zoom level 10 with pins a and b and keeps it in
 * the script global map, which each test then moves, reshapes or queries. State that the script
 * API does not expose is read from MapWidget.getPropertiesInfo, whose text the tests match by
 * substring. Error cases are checked by catching script exceptions and reading their code.
 */
package com.ralrarel.mpaproduction;

import static com.ralrarel.mpaproduction.Launcher.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvavo.api.ui.MapWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    @Before
    public void startApp() throws Exception {
        Launcher.start();
        // Pin a sits at index 0 and pin b at index 1, so navigateTo(1, ...) targets b at -30,150.
        run("var map = new voltmx.ui.Map({id: 'm', zoomLevel: 10});"
                + " map.addPins([{id: 'a', lat: 10, lon: 20}, {id: 'b', lat: -30, lon: 150}]);");
    }

    private String info() throws Exception {
        // The script value map is the Java MapWidget itself, so its properties text can be read
        // directly.
        return ((MapWidget) run("map")).getPropertiesInfo();
    }

    @Test
    public void navigateToCentresOnThePinAndZoomSetsTheSpan() throws Exception {
        run("map.navigateTo(1, false)");
        assertEquals("-30 150", run("var b = map.getBounds(); b.center.lat + ' ' + b.center.lon"));
        // Longitude span of the visible bounds at zoom 10, kept to compare with the next zoom
        // level.
        double span10 = (Double) run("b.northeast.lon - b.southwest.lon");
        run("map.zoomLevel = 11");
        // One zoom level up halves the span: if span10 were 0.7, the span at zoom 11 would be
        // 0.35, within 1e-9.
        assertEquals(span10 / 2, (Double) run("var c = map.getBounds(); c.northeast.lon - c.southwest.lon"), 1e-9);
        // The latitude range still contains -30, so zooming keeps b's centre in view.
        assertEquals(true, run("c.northeast.lat > -30 && c.southwest.lat < -30"));
        // getBounds on the constructor rather than an instance throws 11001; concatenating with ''
        // makes the code a string.
        assertEquals("11001", run("try { voltmx.ui.Map.getBounds(); } catch (e) { '' + e.code }"));
    }

    @Test
    public void fitToBoundsShowsTheBoundsAndSetBoundsKeepsTheCentreInside() throws Exception {
        run("map.fitToBounds({northeast: {lat: 1, lon: 1}, southwest: {lat: -1, lon: -1}})");
        // After fitting the box from -1 to 1, the visible bounds cover it within 1e-9 and the zoom
        // has risen above 6.
        assertEquals(true, run("var f = map.getBounds(), e = 1e-9; f.northeast.lat >= 1 - e && f.northeast.lon >= 1 - e"
                + " && f.southwest.lat <= e - 1 && f.southwest.lon <= e - 1 && map.zoomLevel > 6"));
        // Navigating to b at -30,150 while bounds are set to the 0..5 box gives centre 0,5: each
        // coordinate is held at the nearest edge of the box.
        run("map.setBounds({northeast: {lat: 5, lon: 5}, southwest: {lat: 0, lon: 0}}); map.navigateTo(1, true)");
        assertEquals("0 5", run("var g = map.getBounds().center; g.lat + ' ' + g.lon"));
    }

    @Test
    public void pinsAndShapesAreAddedAndRemoved() throws Exception {
        // The pin without an id is removed by its coordinates and a by its id; b is updated with
        // name B, and one circle gets no id.
        run("map.addPin({lat: 1, lon: 2}); map.removePins([{id: 'a'}, {lat: 1, lon: 2}]);"
                + " map.updatePin({id: 'b', lat: 0, lon: 0, name: 'B'});"
                + " map.addPolyline({id: 'p1', locations: [{lat: 0, lon: 0}, {lat: 1, lon: 1}]});"
                + " map.addPolygon({id: 'g1', locations: []}); map.addCircle({id: 'c1', radius: 5});"
                + " map.addCircle({radius: 1});");
        assertEquals("b B", run("map.locationData.map(function(p){ return p.id + ' ' + p.name; }).join()"));
        // The circle list is exactly [c1], so the circle added without an id is not listed.
        assertTrue(info().contains("polylines=[p1] polygons=[g1] circles=[c1]"));
        run("map.removePolyline('p1'); map.removePolygon('g1'); map.removeCircle('c1')");
        assertTrue(info().contains("polylines=[] polygons=[] circles=[]"));
        run("map.clear()");
        // clear empties locationData; its length arrives as the Double 0.0.
        assertEquals(0.0, run("map.locationData.length"));
    }

    @Test
    public void oneCalloutShowsAtATime() throws Exception {
        // Showing b's callout replaces a's, since only one callout is kept.
        run("map.setCalloutVisibility(true, {id: 'a'}); map.setCalloutVisibility(true, {id: 'b'})");
        assertTrue(info().contains("callout={id=b"));
        // Hiding a, which is not shown, leaves b's callout in place.
        run("map.setCalloutVisibility(false, {id: 'a'})");
        assertTrue(info().contains("callout={id=b"));
        run("map.dismissCallout({id: 'b'})");
        assertTrue(info().contains("callout=null"));
        // A non-boolean visibility flag throws 11001.
        assertEquals("11001", run("try { map.setCalloutVisibility('yes', {id: 'a'}); } catch (e) { '' + e.code }"));
    }

    @Test
    public void loadRawResourceStyleTellsTheCallback() throws Exception {
        // The raw resource map_style exists and 'none' does not, so the callbacks report true then
        // false.
        run("var styled = []; map.loadRawResourceStyle('map_style', function(ok){ styled.push(ok); });"
                + " map.loadRawResourceStyle('none', function(ok){ styled.push(ok); });");
        assertEquals("true,false", run("styled.join()"));
        assertTrue(info().contains("styled=true"));
        // A null resource removes the style.
        run("map.loadRawResourceStyle(null)");
        assertTrue(info().contains("styled=false"));
    }

    @Test
    public void geometryContainsDistanceAndDecode() throws Exception {
        // A unit square with corners at 0,0 and 1,1.
        run("var square = {locations: [{lat: 0, lon: 0}, {lat: 0, lon: 1}, {lat: 1, lon: 1}, {lat: 1, lon: 0}]};");
        // In order: the centre 0.5,0.5 lies inside and 2,2 outside; a point on the square's edge
        // counts when the first argument is 0; 0.001 degrees of longitude is about 111 m, inside a
        // 200 m radius, while 0.01 is about 1.1 km, outside; an empty shape and a location without
        // lon both give false.
        assertEquals("true false true true false false false",
                run("[voltmx.map.containsLocation(1, {lat: 0.5, lon: 0.5}, square),"
                        + " voltmx.map.containsLocation(1, {lat: 2, lon: 2}, square),"
                        + " voltmx.map.containsLocation(0, {lat: 0, lon: 0.5}, square),"
                        + " voltmx.map.containsLocation(2, {lat: 0, lon: 0.001}, {locations: [{lat: 0, lon: 0}], radius: 200}),"
                        + " voltmx.map.containsLocation(2, {lat: 0, lon: 0.01}, {locations: [{lat: 0, lon: 0}], radius: 200}),"
                        + " voltmx.map.containsLocation(1, {lat: 0, lon: 0}, {}),"
                        + " voltmx.map.containsLocation(1, {lat: 0, lon: 0}, {locations: [{lat: 0, lon: 0}, {lat: 1}]})"
                        + "].join(' ')"));
        // One degree of longitude on the equator is about 111195 m, checked to within 300 m.
        assertEquals(111195, (Double) run("voltmx.map.distanceBetween({lat: 0, lon: 0}, {lat: 0, lon: 1})"), 300);
        assertEquals("38.5,-120.2 40.7,-120.95 43.252,-126.453",
                run("voltmx.map.decode('_p~iF~ps|U_ulLnnqC_mqNvxq`@').map(function(p){ return p.lat + ',' + p.lon; }).join(' ')"));
        // Missing arguments throw 100 and a truncated encoded string throws 101.
        assertEquals("100 100 101", run("var codes = [];"
                + " [function(){ voltmx.map.containsLocation(0, {}); }, function(){ voltmx.map.distanceBetween({}); },"
                + "  function(){ voltmx.map.decode('_p~iF~ps|U_'); }].forEach(function(f){"
                + " try { f(); } catch (e) { codes.push(e.code); } }); codes.join(' ')"));
    }

    @Test
    public void searchRoutesGivesTheServiceRoutes() throws Exception {
        // The walking route runs through one waypoint, so its polyline holds the origin, the
        // waypoint and the destination.
        run("var got, failed; voltmx.map.searchRoutes({origin: {lat: 0, lon: 0}, destination: {lat: 0, lon: 1},"
                + " waypoints: [{lat: 1, lon: 0.5}], mode: 'walking'}, function(r){ got = r; }, function(e){ failed = e; });");
        // The duration of about 50 hours over the 248.6 km distance works out to roughly 5 km/h.
        assertEquals("3 50 0,0 1,0.5 0,1", run("var r = got[0]; r.polylinePoints.length + ' '"
                + " + Math.round(r.duration / 3600) + ' ' + r.polylinePoints.map(function(p){ return p.lat + ',' + p.lon; }).join(' ')"));
        // Two legs of about 124.3 km each, 0,0 to 1,0.5 and on to 0,1, add to about 248.6 km,
        // within 500 m.
        assertEquals(248.6e3, (Double) run("r.distance"), 500);
        run("voltmx.map.searchRoutes({origin: {lat: 0, lon: 0}, destination: {lat: 1, lon: 1}, mode: 'flying'},"
                + " function(r){ got = r; }, function(e){ failed = e; });");
        // The unknown mode 'flying' is not thrown but reported to the failure callback as
        // errorCode 102 with the service's INVALID_REQUEST status.
        assertEquals("102 Directions service answered INVALID_REQUEST", run("failed.errorCode + ' ' + failed.errorMessage"));
        // A request without origin or destination throws 100 at the call.
        assertEquals("100", run("try { voltmx.map.searchRoutes({}); } catch (e) { '' + e.code }"));
    }
}
