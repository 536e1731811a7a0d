/*
 * Reads, adds and removes events in the device calendar provider for script calls. Each public
 * method first checks params[0] with table() and reads times through time(), which accepts numbers
 * or numeric strings. It then either writes through the content resolver or reads rows with
 * query(), which turns each cursor row into a table keyed by KEYS. Found events carry their
 * provider id, which getRemoveEventOptions and removeEvent need, so an event must come from
 * findEvents before it can be removed. Errors reach the script as LuaError codes 100 (bad
 * arguments), 101 (bad value) and 102 (no calendar).
 */
package com.solvavo.api.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

import java.util.TimeZone;

/**
 * voltmx.phone's calendar events on the device's calendar provider. An event is a table {summary, start, end,
 * location, description}, with start and end in milliseconds since 1970; found events also carry their id.
 */
public final class CalendarEvents {
    private static final String TAG = "CalendarEvents";
    /**
     * The column order matches KEYS index by index, and query() reads the cursor by these
     * positions, so both arrays must change together.
     */
    private static final String[] COLUMNS = {CalendarContract.Events._ID, CalendarContract.Events.TITLE,
            CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND, CalendarContract.Events.EVENT_LOCATION,
            CalendarContract.Events.DESCRIPTION};
    private static final String[] KEYS = {"id", "summary", "start", "end", "location", "description"};

    private CalendarEvents() {
    }

    private static ContentResolver resolver() {
        return KonyMain.getAppContext().getContentResolver();
    }

    /**
     * Returns params[0] as a table, or throws error 100 when there are no params or the first is
     * not a table; the api name only shapes the message.
     */
    private static LuaTable table(Object[] params, String api) {
        if (params == null || params.length == 0 || !(params[0] instanceof LuaTable)) {
            throw new LuaError(100, "Error", "Invalid number of arguments or invalid type of arguments to voltmx.phone." + api);
        }
        return (LuaTable) params[0];
    }

    private static long time(LuaTable event, String key, String api) {
        // Type 1 turns a number or a numeric string into a Double, so 1.7e12 and "1700000000000"
        // both work; nil or a non-numeric string gives null and error 101, and longValue cuts off
        // any fraction.
        Object value = CommonUtil.convertToType(event.getTable(key), 1);
        if (value == null) {
            throw new LuaError(101, "Error", "Invalid value passed to \"" + key + "\" key of voltmx.phone." + api
                    + ",Expected:milliseconds");
        }
        return ((Double) value).longValue();
    }

    /** Adds params[0] to the first calendar of the device. */
    public static void addEvent(Object[] params) {
        LuaTable event = table(params, "addCalendarEvent");
        Object summary = event.getTable("summary");
        if (!(summary instanceof String)) {
            throw new LuaError(101, "Error", "Invalid value passed to \"summary\" key of voltmx.phone.addCalendarEvent");
        }
        long start = time(event, "start", "addCalendarEvent");
        long end = time(event, "end", "addCalendarEvent");
        // Equal start and end pass, giving a zero-length event.
        if (end < start) {
            throw new LuaError(101, "Error", "\"end\" is before \"start\" in voltmx.phone.addCalendarEvent");
        }
        long calendarId;
        // Sorting by _ID picks the calendar with the lowest id; an empty or missing cursor raises
        // error 102 before anything is written.
        try (Cursor c = resolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID}, null, null, CalendarContract.Calendars._ID)) {
            if (c == null || !c.moveToFirst()) {
                throw new LuaError(102, "Error", "No calendar available for voltmx.phone.addCalendarEvent");
            }
            calendarId = c.getLong(0);
        }
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, (String) summary);
        values.put(CalendarContract.Events.DTSTART, start);
        values.put(CalendarContract.Events.DTEND, end);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        // Type 2 turns a number into text, so location 12 is stored as "12"; nil leaves the column
        // null.
        Object location = CommonUtil.convertToType(event.getTable("location"), 2);
        Object description = CommonUtil.convertToType(event.getTable("description"), 2);
        values.put(CalendarContract.Events.EVENT_LOCATION, (String) location);
        values.put(CalendarContract.Events.DESCRIPTION, (String) description);
        Uri uri = resolver().insert(CalendarContract.Events.CONTENT_URI, values);
        KonyApplication.getKonyLoggerInstance().log(0, TAG, "Added " + uri);
    }

    /** The events that overlap {start, end} of params[0], in start order. */
    public static Object findEvents(Object[] params) {
        LuaTable range = table(params, "findCalendarEvents");
        // An event matches when it starts before the range ends and ends after the range starts,
        // which is why the end is bound to the first placeholder. For a range 1000 to 2000, an
        // event from 1500 to 2500 matches, but one from 2000 to 3000 does not, because the
        // boundaries only touch.
        return query(CalendarContract.Events.DTSTART + " < ? AND " + CalendarContract.Events.DTEND + " > ? AND "
                        + CalendarContract.Events.DELETED + " = 0",
                String.valueOf(time(range, "end", "findCalendarEvents")),
                String.valueOf(time(range, "start", "findCalendarEvents")));
    }

    private static LuaTable query(String selection, String... args) {
        LuaTable events = new LuaTable();
        try (Cursor c = resolver().query(CalendarContract.Events.CONTENT_URI, COLUMNS, selection, args,
                CalendarContract.Events.DTSTART)) {
            // A null cursor gives an empty table rather than an error.
            while (c != null && c.moveToNext()) {
                LuaTable event = new LuaTable();
                event.setTable(KEYS[0], (double) c.getLong(0));
                event.setTable(KEYS[1], c.getString(1));
                event.setTable(KEYS[2], (double) c.getLong(2));
                event.setTable(KEYS[3], (double) c.getLong(3));
                // Location and description are set only when the column is non-null, so an event
                // without them has no such keys.
                for (int i = 4; i < KEYS.length; i++) {
                    if (c.getString(i) != null) {
                        event.setTable(KEYS[i], c.getString(i));
                    }
                }
                events.add(event);
            }
        }
        return events;
    }

    private static long id(LuaTable event, String api) {
        Object id = event.getTable("id");
        if (!(id instanceof Double)) {
            throw new LuaError(101, "Error", "Invalid value passed to \"id\" key of voltmx.phone." + api
                    + ",Expected:an event from findCalendarEvents");
        }
        return ((Double) id).longValue();
    }

    /**
     * The ways params[0] (a found event) can be removed: "thisEvent", and "allEvents" when other events share its
     * summary.
     */
    public static Object getRemoveEventOptions(Object[] params) {
        LuaTable event = table(params, "getRemoveEventOptions");
        LuaTable options = new LuaTable();
        options.add("thisEvent");
        // Looks for other live events with the same title, leaving this one out by id; a single
        // such row is enough to offer "allEvents".
        if (query(CalendarContract.Events.TITLE + " = ? AND " + CalendarContract.Events._ID + " != ? AND "
                + CalendarContract.Events.DELETED + " = 0", String.valueOf(event.getTable("summary")),
                String.valueOf(id(event, "getRemoveEventOptions"))).arraySize() > 0) {
            options.add("allEvents");
        }
        return options;
    }

    /** Removes params[0] (a found event), or with params[1] "allEvents" every event with its summary. */
    public static void removeEvent(Object[] params) {
        LuaTable event = table(params, "removeCalendarEvent");
        long id = id(event, "removeCalendarEvent");
        // A missing or nil second argument means "thisEvent".
        Object option = params.length > 1 && params[1] != LuaNil.nil ? params[1] : "thisEvent";
        int removed;
        if ("allEvents".equals(option)) {
            // Deletes by title alone, so every event with this summary goes, including those in
            // other calendars.
            removed = resolver().delete(CalendarContract.Events.CONTENT_URI, CalendarContract.Events.TITLE + " = ?",
                    new String[]{String.valueOf(event.getTable("summary"))});
        } else if ("thisEvent".equals(option)) {
            // Deletes the single row addressed by the event's id appended to the events URI.
            removed = resolver().delete(android.content.ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id),
                    null, null);
        } else {
            throw new LuaError(101, "Error", "Invalid option " + option
                    + " passed to voltmx.phone.removeCalendarEvent,Expected: one of getRemoveEventOptions");
        }
        KonyApplication.getKonyLoggerInstance().log(0, TAG, "Removed " + removed + " event(s)");
    }
}
