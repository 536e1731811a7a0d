/*
 * Keeps the widget's rows as a list of sections, each a list of row tables, with a header list of
 * the same length. After every change it rebuilds the whole view from that data. Mutators clamp or
 * check their indices, then call refresh. refresh lays out each section's header (when the header
 * is a table) and then its rows as text lines, skipping rows outside the current search results.
 * refresh also fills two parallel lists with the shown row views and their section and row
 * indices. The visibility, animation and swipe-reset methods use these lists to map shown
 * positions to data indices.
 */
package app.imaging;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvavo.api.ui.LuaWidget;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * The peer of voltmx.ui.SegmentedUI and SegmentedUI2: a scrolling list of row tables in sections.
 * Data is a list of rows, or of sections [headerTable, [rows]]. Each row shows its values as text.
 */
public class SegmentView extends LuaWidget {
    /**
     * sections and headers always have the same length: every path that adds, removes or clears a
     * section changes both lists at the same index.
     */
    private final List<List<LuaTable>> sections = new ArrayList<>();
    private final List<Object> headers = new ArrayList<>();
    /**
     * rowViews and rowIndices are parallel and hold only the rows refresh actually showed. When a
     * search filters rows, a position in them is not a data index; rowIndices.get(i) holds
     * {section, row}.
     */
    private final List<View> rowViews = new ArrayList<>();
    private final List<int[]> rowIndices = new ArrayList<>();
    private LuaTable animations;
    private LuaTable searchCondition;
    private LuaTable searchResults;

    public SegmentView(LuaTable properties) {
        super(properties);
        // Data given at construction goes through setData. Any other value under data is ignored.
        if (properties.getTable("data") instanceof LuaTable) {
            setData((LuaTable) properties.getTable("data"), null);
        }
    }

    @Override
    protected View createView(Context context) {
        ScrollView view = new ScrollView(context);
        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        view.addView(rows);
        return view;
    }

    /**
     * A section is a table whose list part has exactly two entries, the second being a table, e.g.
     * [{title:"A"}, [{x:1},{x:2}]]. Any other item counts as a row.
     */
    private static boolean isSection(Object item) {
        return item instanceof LuaTable && ((LuaTable) item).list.size() == 2
                && ((LuaTable) item).list.get(1) instanceof LuaTable;
    }

    /**
     * Grows both lists with empty sections and nil headers until the index exists. For example,
     * with 1 section, section(3) adds three empty sections and returns the last.
     */
    private List<LuaTable> section(int index) {
        while (sections.size() <= index) {
            sections.add(new ArrayList<>());
            headers.add(LuaNil.nil);
        }
        return sections.get(index);
    }

    /**
     * Copies the section's rows into a new list. It clamps the index into [0, size], so index 9
     * with 2 sections appends as section 2, and -1 inserts at the front.
     */
    private void insertSection(LuaTable sectionData, int index) {
        List<LuaTable> rows = new ArrayList<>();
        for (Object row : ((LuaTable) sectionData.list.get(1)).list) {
            rows.add((LuaTable) row);
        }
        index = Math.max(0, Math.min(index, sections.size()));
        sections.add(index, rows);
        headers.add(index, sectionData.list.get(0));
    }

    /**
     * Rows that are not inside a section go to the last section, or to a new section 0 when none
     * exists. For example, [r1, [h,[r2]], r3] gives section 0 [r1] and section 1 [r2, r3] with
     * header h. The view is rebuilt once, after all items.
     */
    public void addAll(LuaTable data, Object config) {
        for (Object item : data.list) {
            if (isSection(item)) {
                insertSection((LuaTable) item, sections.size());
            } else {
                section(Math.max(0, sections.size() - 1)).add((LuaTable) item);
            }
        }
        refresh();
    }

    /**
     * Search state is kept, so if results are stored, refresh shows only new rows that are
     * contained in the old result list.
     */
    public void setData(LuaTable data, Object config) {
        sections.clear();
        headers.clear();
        addAll(data, config);
    }

    public void addDataAt(LuaTable row, int rowIndex) {
        addDataAtInSection(row, rowIndex, 0, null);
    }

    /**
     * Creates the section if it is missing. The row index is clamped into [0, size], so an index
     * past the end appends and a negative index inserts first.
     */
    public void addDataAtInSection(LuaTable row, int rowIndex, int sectionIndex, Object config) {
        List<LuaTable> rows = section(sectionIndex);
        rows.add(Math.max(0, Math.min(rowIndex, rows.size())), row);
        refresh();
    }

    public void setDataAt(LuaTable row, int rowIndex) {
        setDataAtInSection(row, rowIndex, 0, null);
    }

    public void setDataAtInSection(LuaTable row, int rowIndex, int sectionIndex, Object config) {
        // A section index at or past the end, or a row index outside the section, leaves the data
        // and the view unchanged.
        if (sectionIndex < sections.size() && rowIndex >= 0 && rowIndex < sections.get(sectionIndex).size()) {
            sections.get(sectionIndex).set(rowIndex, row);
            refresh();
        }
    }

    public void removeAll(Object config) {
        sections.clear();
        headers.clear();
        refresh();
    }

    public void removeAt(int rowIndex) {
        removeAtInSection(rowIndex, 0, null);
    }

    public void removeAtInSection(int rowIndex, int sectionIndex, Object config) {
        // Same bounds rule as setDataAtInSection: an index that does not point at a row changes
        // nothing.
        if (sectionIndex < sections.size() && rowIndex >= 0 && rowIndex < sections.get(sectionIndex).size()) {
            sections.get(sectionIndex).remove(rowIndex);
            refresh();
        }
    }

    public void addSectionAt(LuaTable sectionData, int sectionIndex, Object config) {
        // Tables that are not in section form are ignored.
        if (isSection(sectionData)) {
            insertSection(sectionData, sectionIndex);
            refresh();
        }
    }

    public void removeSectionAt(int sectionIndex, Object config) {
        if (sectionIndex >= 0 && sectionIndex < sections.size()) {
            sections.remove(sectionIndex);
            headers.remove(sectionIndex);
            refresh();
        }
    }

    public void setSectionAt(LuaTable sectionData, int sectionIndex, Object config) {
        // Replaces a section by removing it and inserting the new one at the same index, so the
        // section must already exist. Each step refreshes, so the view is rebuilt twice.
        if (isSection(sectionData) && sectionIndex >= 0 && sectionIndex < sections.size()) {
            removeSectionAt(sectionIndex, config);
            addSectionAt(sectionData, sectionIndex, config);
        }
    }

    /** args: the view, the first row, then optionally the last row and the section; gives the removed rows. */
    public Object removeRowsInRange(Object[] args) {
        // Script numbers arrive as Double and are truncated by intValue. The last row defaults to
        // the section's final row and the section defaults to 0.
        int first = ((Double) args[1]).intValue();
        int sectionIndex = args.length > 3 && args[3] instanceof Double ? ((Double) args[3]).intValue() : 0;
        LuaTable removed = new LuaTable();
        if (sectionIndex >= sections.size()) {
            return removed;
        }
        List<LuaTable> rows = sections.get(sectionIndex);
        int last = args.length > 2 && args[2] instanceof Double ? ((Double) args[2]).intValue() : rows.size() - 1;
        // Walks down from the clamped last index to the clamped first, so a removal never shifts
        // rows not yet visited. Each removed row is inserted at the front, which keeps the
        // original order. For example, first 1 and last 9 on 4 rows removes rows 3, 2 and 1 and
        // returns [row1, row2, row3].
        for (int i = Math.min(last, rows.size() - 1); i >= Math.max(first, 0); i--) {
            removed.list.add(0, rows.remove(i));
        }
        refresh();
        return removed;
    }

    public Object getRowByIndex(int sectionIndex, int rowIndex) {
        if (sectionIndex < 0 || sectionIndex >= sections.size() || rowIndex < 0
                || rowIndex >= sections.get(sectionIndex).size()) {
            return null;
        }
        return sections.get(sectionIndex).get(rowIndex);
    }

    /**
     * Scans shown rows in layout order for the first one whose bottom lies below the scroll
     * offset, and returns it as {sectionIndex, rowIndex}. It gives null while the view's height is
     * 0 or when no row qualifies.
     */
    public Object getFirstVisibleRow() {
        View view = getWidget();
        for (int i = 0; i < rowViews.size(); i++) {
            if (view.getHeight() > 0 && rowViews.get(i).getBottom() > view.getScrollY()) {
                return indexTable(i);
            }
        }
        return null;
    }

    /**
     * Works like getFirstVisibleRow from the other end: it finds the last shown row whose top lies
     * above the viewport's bottom edge.
     */
    public Object getLastVisibleRow() {
        View view = getWidget();
        for (int i = rowViews.size() - 1; i >= 0; i--) {
            if (view.getHeight() > 0 && rowViews.get(i).getTop() < view.getScrollY() + view.getHeight()) {
                return indexTable(i);
            }
        }
        return null;
    }

    private LuaTable indexTable(int shown) {
        LuaTable index = new LuaTable();
        index.setTable("sectionIndex", (double) rowIndices.get(shown)[0]);
        index.setTable("rowIndex", (double) rowIndices.get(shown)[1]);
        return index;
    }

    /** args[1]: the animations by event name, used by animateRows. */
    public void setAnimations(Object[] args) {
        // Anything other than a table as the second argument clears the named animations.
        animations = args.length > 1 && args[1] instanceof LuaTable ? (LuaTable) args[1] : null;
    }

    /**
     * args[1]: {rows: [{sectionIndex, rowIndex}...], animation: what voltmx.ui.createAnimation made (played
     * over 300 ms), an Animation, or a name set by setAnimations}.
     */
    public void animateRows(Object[] args) {
        if (args.length < 2 || !(args[1] instanceof LuaTable)) {
            return;
        }
        LuaTable request = (LuaTable) args[1];
        Object animation = request.getTable("animation");
        // A string names an entry in the table set by setAnimations. With no table set, the string
        // stays a string and the rows get the default fade-in.
        if (animations != null && animation instanceof String) {
            animation = animations.getTable(animation);
        }
        Object rows = request.getTable("rows");
        if (!(rows instanceof LuaTable)) {
            return;
        }
        for (Object row : ((LuaTable) rows).list) {
            // Rows that are not shown, including rows hidden by a search, are skipped.
            int shown = shownIndex((LuaTable) row);
            if (shown >= 0) {
                // Each row gets its own Animation, either a new one from the factory or a new
                // fade-in. A given Animation object is the exception: that one instance is started
                // on every listed row.
                Animation rowAnimation = animation instanceof AnimationFactory ? ((AnimationFactory) animation).toAnimation(300)
                        : animation instanceof Animation ? (Animation) animation : fadeIn();
                rowViews.get(shown).startAnimation(rowAnimation);
            }
        }
    }

    private static Animation fadeIn() {
        Animation fade = new AlphaAnimation(0f, 1f);
        fade.setDuration(300);
        return fade;
    }

    /**
     * Maps {sectionIndex, rowIndex} to a position among the shown rows. A missing section index
     * means 0, and a missing row index matches nothing. Returns -1 when the row is not shown.
     */
    private int shownIndex(LuaTable row) {
        Object section = row.getTable("sectionIndex");
        int sectionIndex = section instanceof Double ? ((Double) section).intValue() : 0;
        Object rowIndex = row.getTable("rowIndex");
        for (int i = 0; i < rowIndices.size(); i++) {
            if (rowIndices.get(i)[0] == sectionIndex && rowIndex instanceof Double
                    && rowIndices.get(i)[1] == ((Double) rowIndex).intValue()) {
                return i;
            }
        }
        return -1;
    }

    /** Puts a row moved by a swipe back in place; with no row index every row. */
    public void resetSwipeMove(Object rowIndex, Object sectionIndex) {
        for (int i = 0; i < rowViews.size(); i++) {
            // Without a numeric row index, every shown row is reset. Otherwise only the shown row
            // with that row index and section index (section defaulting to 0) is reset.
            boolean all = !(rowIndex instanceof Double);
            int section = sectionIndex instanceof Double ? ((Double) sectionIndex).intValue() : 0;
            if (all || (rowIndices.get(i)[1] == ((Double) rowIndex).intValue() && rowIndices.get(i)[0] == section)) {
                rowViews.get(i).setTranslationX(0);
            }
        }
    }

    /**
     * condition: key to text; a row matches when each key's value contains its text, ignoring case.
     * config.updateSegment (default true) shows only the matching rows. Gives the matching rows.
     */
    public Object searchText(LuaTable condition, LuaTable config) {
        // The condition is stored even when updateSegment is false, so getUpdatedSearchResults
        // still works after a search that left the view alone.
        searchCondition = condition;
        Object update = config.getTable("updateSegment");
        LuaTable results = matches(condition);
        // Only an explicit false keeps the view as it is. A missing key or any other value filters
        // the view to the results.
        if (!Boolean.FALSE.equals(update)) {
            searchResults = results;
            refresh();
        }
        return results;
    }

    public void clearSearch() {
        searchCondition = null;
        searchResults = null;
        refresh();
    }

    /** The rows that match the last search in the data as it is now. */
    public Object getUpdatedSearchResults() {
        return searchCondition == null ? null : matches(searchCondition);
    }

    /**
     * Collects matching rows from all sections in data order, whether they are shown or not.
     */
    private LuaTable matches(LuaTable condition) {
        LuaTable results = new LuaTable();
        for (List<LuaTable> rows : sections) {
            for (LuaTable row : rows) {
                if (matches(row, condition)) {
                    results.add(row);
                }
            }
        }
        return results;
    }

    /**
     * Every key in the condition's map part must match, so an empty condition matches every row.
     * Both sides are compared as lower-cased String.valueOf text; for example, {name:"AN"} matches
     * {name:"Diana"}.
     */
    private static boolean matches(LuaTable row, LuaTable condition) {
        for (Object key : condition.map.keySet()) {
            String text = String.valueOf(condition.map.get(key)).toLowerCase(Locale.ROOT);
            if (!String.valueOf(row.getTable(key)).toLowerCase(Locale.ROOT).contains(text)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Discards every child view and rebuilds from the data. The scroll view's only child is the
     * vertical layout made in createView. A section's header is still shown when the search hides
     * all of its rows.
     */
    private void refresh() {
        LinearLayout rowsLayout = (LinearLayout) ((ScrollView) getWidget()).getChildAt(0);
        rowsLayout.removeAllViews();
        rowViews.clear();
        rowIndices.clear();
        for (int s = 0; s < sections.size(); s++) {
            if (headers.get(s) instanceof LuaTable) {
                rowsLayout.addView(rowText((LuaTable) headers.get(s)));
            }
            for (int r = 0; r < sections.get(s).size(); r++) {
                LuaTable row = sections.get(s).get(r);
                // A row is shown only when list.contains finds it among the stored search results.
                if (searchResults == null || searchResults.list.contains(row)) {
                    View view = rowText(row);
                    rowsLayout.addView(view);
                    rowViews.add(view);
                    rowIndices.add(new int[]{s, r});
                }
            }
        }
    }

    private TextView rowText(LuaTable row) {
        TextView text = new TextView(getWidget().getContext());
        // The text is the row's map values joined by spaces, in the order of their keys as
        // strings. For example, {b:2, a:1} shows "1 2".
        text.setText(String.join(" ", stringKeys(row).values()));
        return text;
    }

    private static TreeMap<String, String> stringKeys(LuaTable row) {
        TreeMap<String, String> values = new TreeMap<>();
        for (Object key : row.map.keySet()) {
            values.put(String.valueOf(key), String.valueOf(row.map.get(key)));
        }
        return values;
    }
}
