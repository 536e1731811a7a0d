package gallery;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's media store (the "media" provider behind MediaStore), which the
 * Robolectric host lacks: rows of column values kept in memory, the file of each row in the cache
 * folder. Queries take selections of the form "column=?" joined by " AND ", or an item's URI (its _id),
 * and order by date_added (newest first for DESC); _size is the length of the row's file.
 */
public final class GalleryProvider extends ContentProvider {
    private final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        long id = rows.size() + 1;
        row.put("_id", id);
        row.put("date_added", System.currentTimeMillis() / 1000);
        rows.add(row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        String[] columns = projection != null ? projection : new String[]{"_id", "_display_name", "mime_type", "date_added",
                "_size"};
        String[] conditions = selection == null ? new String[0] : selection.split(" AND ");
        MatrixCursor cursor = new MatrixCursor(columns);
        List<ContentValues> found = new ArrayList<>();
        String id = uri.getLastPathSegment();
        for (ContentValues row : rows) {
            boolean match = !id.matches("\\d+") || id.equals(row.getAsString("_id"));
            for (int i = 0; i < conditions.length; i++) {
                String column = conditions[i].replace("=?", "").trim();
                match &= String.valueOf(row.get(column)).equals(selectionArgs[i]);
            }
            if (match) {
                found.add(sortOrder != null && sortOrder.endsWith("DESC") ? 0 : found.size(), row);
            }
        }
        for (ContentValues row : found) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = columns[i].equals("_size") ? file(row.getAsLong("_id")).length() : row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    private File file(long id) {
        return new File(getContext().getCacheDir(), "gallery-" + id);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
