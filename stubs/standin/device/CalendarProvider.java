// Stand-in for the device's calendar provider ("com.android.calendar"): events, tasks, exported files.
package standin.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Tables "events" (_id, calendar_id, title, description, dtstart, dtend, eventTimezone, allDay,
 * deleted), "syncTasks" (_id, accountKey, subject, body, due, clientId, deleted) and
 * "extendedproperties" (_id, event_id, name, value); content://com.android.calendar/{table} is
 * queried, inserted into and deleted from as SQL on that table. export/{name} opens a file the
 * calendar app exported (see CalendarService).
 */
public class CalendarProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.calendar";
    public static final Uri EVENTS = Uri.parse("content://" + AUTHORITY + "/events");
    public static final Uri TASKS = Uri.parse("content://" + AUTHORITY + "/syncTasks");
    public static final Uri PROPERTIES = Uri.parse("content://" + AUTHORITY + "/extendedproperties");
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database is created in memory only, so every event, task and property is lost when
        // the process ends, unlike the real calendar provider, which keeps them on disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER DEFAULT 1,"
                + " title TEXT, description TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT DEFAULT 'UTC',"
                + " allDay INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE syncTasks (_id INTEGER PRIMARY KEY AUTOINCREMENT, accountKey INTEGER DEFAULT 0,"
                + " subject TEXT, body TEXT, due INTEGER, clientId TEXT, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE extendedproperties (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                + " name TEXT, value TEXT)");
        return true;
    }

    /** Where the calendar app keeps the files it exports. */
    static File exportDir(android.content.Context context) {
        File dir = new File(context.getCacheDir(), "calendar-export");
        dir.mkdirs();
        return dir;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query(table(uri), projection, selection, args, null, null, order);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), selection, args);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (uri.getPathSegments().size() != 2 || !"export".equals(uri.getPathSegments().get(0))) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(exportDir(getContext()), uri.getLastPathSegment()),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Only the first path segment is read, so a URI with an id appended, such as events/5 from
     * insert, still reaches the whole table, while the real provider limits such a URI to that one
     * row.
     */
    private static String table(Uri uri) {
        String table = uri.getPathSegments().get(0);
        if (!table.equals("events") && !table.equals("syncTasks") && !table.equals("extendedproperties")) {
            throw new IllegalArgumentException("no table for " + uri);
        }
        return table;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("the calendar is not edited here");
    }
}
