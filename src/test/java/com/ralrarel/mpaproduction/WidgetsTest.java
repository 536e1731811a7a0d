/*
 * Robolectric tests that build script UI widgets through Launcher.run, call their static and
 * instance methods, and check either the script results or the Android views behind them. view()
 * unwraps a script widget to its View, and pixel() renders a view into a 20 by 20 bitmap and
 * samples one point, so drawing tests compare a single colour. Error cases go through
 * Launcher.error and are compared with code and message strings. Scripts keep widgets in globals
 * such as flx, seg and cv so later run calls in the same test can reach them.
 */
package com.ralrarel.mpaproduction;

import static com.ralrarel.mpaproduction.Launcher.error;
import static com.ralrarel.mpaproduction.Launcher.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.solvavo.api.ui.LuaWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Before
    public void startApp() {
        Launcher.start();
    }

    @Test
    public void flexContainerHoldsOrderedChildren() throws Exception {
        // Children after each step: [a,b], [c,a,b], [d,a,b], [a,b], [a,c,b], [c,b], [c,b,a], then
        // inner is added, calls flx's onTap with 'x' via executeOnParent and is removed, leaving
        // c,b,a.
        assertEquals("c,b,a x", run("var F = voltmx.ui.FlexContainer;"
                + " var flx = new F({id: 'flx', onTap: function(x) { tapped = x; }});"
                + " var a = new F({id: 'a'}), b = new F({id: 'b'}), c = new F({id: 'c'}), d = new F({id: 'd'});"
                + " F.add(flx, a, b); F.addAt(flx, c, 0); F.replaceAt(flx, d, 0); F.removeAt(flx, 0);"
                + " F.addAt(flx, c, 1); F.remove(flx, a); F.add(flx, a); var inner = new F({id: 'inner'});"
                + " F.add(flx, inner); F.executeOnParent(inner, 'onTap', 'x'); F.remove(flx, inner);"
                + " F.widgets(flx).map(function(w) { return w.id; }).join() + ' ' + tapped"));
        // Three children remain from the script above; setVisibility(false) must hide the view as
        // GONE and the content offset must scroll it to y 40.
        assertEquals(3.0, run("flx.setDefaultUnit('%'); flx.setVisibility(false);"
                + " flx.setContentOffset({x: 0, y: 40}); flx.widgets().length"));
        View flx = view(run("flx"));
        assertEquals(View.GONE, flx.getVisibility());
        assertEquals(40, flx.getScrollY());
        run("flx.scrollToBeginning()");
        assertEquals(0, flx.getScrollY());
        // After flx is shown in a bottom sheet, adding e makes four children, and removeAt(3)
        // returns e and leaves three.
        run("new voltmx.ui.BottomSheet({content: flx}).show()");
        assertEquals("e 3", run("flx.add(new F({id: 'e'})); flx.removeAt(3).id + ' ' + flx.widgets().length"));
    }

    @Test
    public void segmentDataIsEditedRowByRowAndBySection() throws Exception {
        // addDataAt(…, 1) inserts c between a and b, giving a, c, b.
        assertEquals("a,c,b", run("var S = voltmx.ui.SegmentedUI2; var seg = new S({});"
                + " S.setData(seg, [{lbl: 'a'}, {lbl: 'b'}]); S.addDataAt(seg, {lbl: 'c'}, 1);"
                + " [0, 1, 2].map(function(i) { return S.getrowbyIndex(seg, [i]).lbl; }).join()"));
        // After removing a and overwriting row 1 with x, section 0 still begins c, x; the removed
        // rows start with z, and index [1, 0] reaches y in the section added at 1.
        assertEquals("c,x|y|z", run("S.removeAt(seg, 0); S.setDataAt(seg, {lbl: 'x'}, 1);"
                + " S.addSectionAt(seg, [{h: 'h'}, [{lbl: 'y'}]], 1); S.addAll(seg, [{lbl: 'z'}]);"
                + " var removed = S.removeRowsInRange(seg, 0, 0, 1);"
                + " [S.getrowbyIndex(seg, [0]).lbl + ',' + S.getrowbyIndex(seg, [1]).lbl, removed[0].lbl,"
                + " S.getrowbyIndex(seg, [1, 0]).lbl].join('|')"));
        assertEquals("a", run("voltmx.ui.SegmentedUI.getrowbyIndex(new voltmx.ui.SegmentedUI({data: [{lbl: 'a'}]}), [0]).lbl"));
        assertEquals("11001 Invalid number of arguments to Segment setData() method", error("S.setData(seg)"));
        assertEquals("11001 Invalid type of arguments to Segment setData() method", error("S.setData(seg, 'x')"));
        // After removeAll, an empty index finds no row.
        assertEquals(true, run("S.removeAll(seg); S.getrowbyIndex(seg, []) === undefined"));
    }

    @Test
    public void segmentVisibleRowsFollowTheLayout() throws Exception {
        View seg = view(run("var S = voltmx.ui.SegmentedUI2; var seg = new S({});"
                + " S.setData(seg, [{lbl: 'a'}, {lbl: 'b'}, {lbl: 'c'}]); seg"));
        // Laid out at 100 by 1000 pixels, all three rows are visible, so the first and last
        // visible row indexes are 0 and 2.
        seg.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        seg.layout(0, 0, 100, 1000);
        assertEquals("0 2", run("S.getFirstVisibleRow(seg).rowIndex + ' ' + S.getLastVisibleRow(seg).rowIndex"));
    }

    @Test
    public void segmentSearchShowsTheMatchingRowsUntilCleared() throws Exception {
        // The search for 'P' matches apple, pear and grape regardless of case, and the filter
        // drops pear; after plum is inserted, the updated results hold one more row than found.
        assertEquals("apple,grape 1", run("var S = voltmx.ui.SegmentedUI2; var seg = new S({});"
                + " S.setData(seg, [{lbl: 'apple'}, {lbl: 'pear'}, {lbl: 'grape'}]);"
                + " var found = S.searchText(seg, {lbl: 'P'}, {updateSegment: true}).map(function(r) { return r.lbl; });"
                + " S.addDataAt(seg, {lbl: 'plum'}, 0);"
                + " found.filter(function(l) { return l != 'pear'; }).join() + ' '"
                + " + (S.getUpdatedSearchResults(seg).length - found.length)"));
        assertEquals("11001 Invalid number of arguments to Segment searchText() method", error("S.searchText(seg, {})"));
        // clearSearch drops the stored results, so the getter returns undefined.
        assertEquals(true, run("S.clearSearch(seg); S.getUpdatedSearchResults(seg) === undefined"));
    }

    @Test
    public void segmentRowsAnimateAndSwipesReset() throws Exception {
        View seg = view(run("var S = voltmx.ui.SegmentedUI2; var seg = new S({});"
                + " S.setData(seg, [{lbl: 'a'}, {lbl: 'b'}]); S.setAnimations(seg, {visible: null});"
                + " S.animateRows(seg, {rows: [{sectionIndex: 0, rowIndex: 1}], animation: 'visible'}); seg"));
        // The segment view's first child holds one child view per row.
        android.view.ViewGroup rows = (android.view.ViewGroup) ((android.view.ViewGroup) seg).getChildAt(0);
        // Only row 1 was named in animateRows, so only that row gets an animation.
        assertEquals(1, shadowOf(rows.getChildAt(1)).getAnimations().size());
        assertTrue(shadowOf(rows.getChildAt(0)).getAnimations().isEmpty());
        rows.getChildAt(0).setTranslationX(30);
        // Resetting the swipe on section 0, row 0 brings its translation from 30 back to 0.
        run("S.resetSwipeMove(seg, 0, 0)");
        assertEquals(0f, rows.getChildAt(0).getTranslationX(), 0);
        assertEquals("11001 Invalid number of arguments to Segment resetSwipeMove() method",
                error("S.resetSwipeMove(seg)"));
        run("var t = voltmx.ui.makeAffineTransform(); t.translate(40, 0); S.animateRows(seg, {rows: [{rowIndex: 0}],"
                + " animation: voltmx.ui.createAnimation({'50': {opacity: 0, transform: t}, '100': {opacity: 0.5}})})");
        Animation played = rows.getChildAt(0).getAnimation();
        Transformation half = new Transformation(), end = new Transformation();
        // With a start time of 0, getTransformation takes elapsed milliseconds, so duration / 2
        // samples the 50% keyframe: alpha 0 and x translation 40, then alpha 0.5 at the end.
        played.setStartTime(0);
        played.getTransformation(played.getDuration() / 2, half);
        played.getTransformation(played.getDuration(), end);
        float[] matrix = new float[9];
        half.getMatrix().getValues(matrix);
        assertEquals("0.0 40.0 0.5", half.getAlpha() + " " + matrix[Matrix.MTRANS_X] + " " + end.getAlpha());
    }

    @Test
    public void textboxSelectionIsSetAndRead() throws Exception {
        assertEquals("1 3", run("var T = voltmx.ui.textbox2; var tb = new T({text: 'hello'});"
                + " T.setSelection(tb, 1, 3); var s = T.getSelection(tb); s.startIndex + ' ' + s.endIndex"));
        assertEquals("11001 Invalid number of arguments or invalid type of arguments to setSelection API ",
                error("T.setSelection(tb)"));
        // setText returns undefined to the script.
        assertEquals(true, run("T.setText(tb, 'x') === undefined"));
    }

    @Test
    public void canvasDrawsItsShapesUntilRemoved() throws Exception {
        View canvas = view(run("var C = voltmx.ui.Canvas; var cv = new C({});"
                + " C.addShapes(cv, [{id: 'r', shapeType: 'rect', points: [[0, 0], [10, 10]], color: '#ff0000'}]); cv"));
        // The rect spans (0,0) to (10,10), so the sampled point (5,5) lies inside it.
        assertEquals(Color.RED, pixel(canvas));
        run("C.updateShapes(cv, [{id: 'r', color: '#0000ff'}])");
        assertEquals(Color.BLUE, pixel(canvas));
        run("C.removeShapes(cv, ['r'])");
        // Once the shape is removed nothing is drawn, so the pixel reads as fully transparent 0.
        assertEquals(0, pixel(canvas));
        // addShapes rejects a shape without points with 6001, and clear takes no argument beyond
        // the widget.
        assertEquals("6001 Each shape needs an id and points", error("C.addShapes(cv, [{id: 'x'}])"));
        assertEquals("11001 Invalid number of arguments to Canvas clear() method", error("C.clear(cv, {})"));
        // The circle at (5,5) with radius 4 covers the sample point, so reading 0 afterwards shows
        // clear removed it.
        run("C.addShapes(cv, [{id: 'c', shapeType: 'circle', points: [[5, 5]], radius: 4}]); C.clear(cv)");
        assertEquals(0, pixel(canvas));
    }

    private static View view(Object widget) {
        return ((LuaWidget) widget).getWidget();
    }

    private static int pixel(View view) {
        // A new ARGB_8888 bitmap starts fully transparent, so a point the view does not draw reads
        // 0.
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(5, 5);
    }

    @Test
    public void bottomSheetShowsAndDismisses() throws Exception {
        run("var B = voltmx.ui.BottomSheet; var bs = new B({content: new voltmx.ui.FlexContainer({})});"
                + " B.show(bs); B.setState(bs, 'EXPANDED'); B.setLayout(bs)");
        // getLatestDialog returns the most recently shown dialog, the one B.show opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        run("B.dismiss(bs)");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void nativeContainerHandsOutItsViewGroup() throws Exception {
        Object container = run("var nc = new voltmx.ui.NativeContainer({}); voltmx.ui.NativeContainer.getContainerView(nc)");
        // getContainerView hands back the widget's own view; an unknown method gives undefined.
        assertEquals(view(run("nc")), container);
        assertEquals(true, run("voltmx.ui.NativeContainer.other(nc) === undefined"));
    }

    @Test
    public void image2OverlaysAndGenericWidgetsForward() throws Exception {
        FrameLayout image = (FrameLayout) view(run("var I = voltmx.ui.Image2; var img = new I({});"
                + " var o = new voltmx.ui.FlexContainer({}); I.addOverlayWidgets(img, [o]); img"));
        // The overlay is added as a second child of the image's FrameLayout, and removing it
        // leaves one child.
        assertEquals(2, image.getChildCount());
        run("I.removeOverlayWidgets(img, [o])");
        assertEquals(1, image.getChildCount());
        // Methods of other widget types called on an Image2, and an unknown method, all return
        // undefined instead of throwing.
        assertEquals(true, run("voltmx.ui.DataGrid.setData(img, []) === undefined"
                + " && voltmx.ui.PickerView.setSelectedKey(img, 'k') === undefined"
                + " && voltmx.ui.Calendar.navigateToMonth(img, 1) === undefined && I.other(img) === undefined"));
    }
}
