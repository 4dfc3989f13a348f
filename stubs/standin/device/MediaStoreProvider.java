// Stand-in for the device's media store provider ("media"): lists the files in the device's storage.
package standin.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Keeps one table "files" (_id, _data, _size, date_added, date_modified in seconds, mime_type,
 * datetaken in ms) in step with the files under the external storage directory: every query first
 * adds the files that appeared, drops those that went and refreshes size and date of the others.
 * A directory holding ".nomedia" and hidden files are left out, as the media scanner does. Ids stay
 * with their path. Queries run as SQL on that table, so the callers' selections (LIKE patterns,
 * MAX(_id), "_data=?") work as written.
 */
public class MediaStoreProvider extends ContentProvider {
    public static final String AUTHORITY = "media";
    private static final String[][] TYPES = {{"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"},
            {"gif", "image/gif"}, {"mp4", "video/mp4"}, {"3gp", "video/3gpp"}, {"mp3", "audio/mpeg"},
            {"m4a", "audio/mp4"}, {"ogg", "audio/ogg"}, {"wav", "audio/x-wav"}, {"pdf", "application/pdf"},
            {"txt", "text/plain"}, {"doc", "application/msword"}, {"html", "text/html"}};
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _size INTEGER,"
                + " date_added INTEGER, date_modified INTEGER, mime_type TEXT, datetaken INTEGER)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        scan();
        return db.query("files", projection, selection, args, null, null, order);
    }

    private void scan() {
        Set<String> seen = new HashSet<>();
        walk(Environment.getExternalStorageDirectory(), seen);
        try (Cursor c = db.query("files", new String[]{"_data"}, null, null, null, null, null)) {
            while (c.moveToNext()) {
                if (!seen.contains(c.getString(0))) {
                    db.delete("files", "_data=?", new String[]{c.getString(0)});
                }
            }
        }
    }

    private void walk(File dir, Set<String> seen) {
        File[] files = dir.listFiles();
        if (files == null || new File(dir, ".nomedia").exists()) {
            return;
        }
        for (File f : files) {
            if (f.getName().startsWith(".")) {
                continue;
            }
            if (f.isDirectory()) {
                walk(f, seen);
                continue;
            }
            seen.add(f.getPath());
            ContentValues v = new ContentValues();
            v.put("_size", f.length());
            v.put("date_modified", f.lastModified() / 1000);
            if (db.update("files", v, "_data=?", new String[]{f.getPath()}) == 0) {
                v.put("_data", f.getPath());
                v.put("date_added", System.currentTimeMillis() / 1000);
                v.put("datetaken", f.lastModified());
                v.put("mime_type", mimeType(f.getName()));
                db.insert("files", null, v);
            }
        }
    }

    private static String mimeType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        for (String[] t : TYPES) {
            if (t[0].equals(ext)) {
                return t[1];
            }
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the media store lists the storage's files");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("the media store lists the storage's files");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("the media store lists the storage's files");
    }
}
