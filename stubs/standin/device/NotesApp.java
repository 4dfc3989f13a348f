// Stand-in for the notes app (com.samsung.android.app.notes): its note count provider and its backup and restore receiver.
package standin.device;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The notes, as the provider "com.samsung.android.app.notes.count": table "sdoc" (_id, title,
 * text, isLock), queried, inserted into and deleted from as SQL. Its Receiver answers a backup
 * request by writing the notes, one a line as title TAB text, to "sdoc.bk" in the directory named
 * by SAVE_PATH, with RESULT 0 (1 when it can't) echoing SOURCE; a restore request adds the notes
 * of the app's restore file SamsungNotes/SamsungNote/sdoc.bk in the storage, if there, then deletes it.
 */
public class NotesApp extends ContentProvider {
    public static final String PACKAGE = "com.samsung.android.app.notes";
    public static final String AUTHORITY = "com.samsung.android.app.notes.count";
    public static final Uri NOTES = Uri.parse("content://" + AUTHORITY + "/sdoc");
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sdoc (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, text TEXT,"
                + " isLock INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query("sdoc", projection, selection, args, null, null, order);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(NOTES, String.valueOf(db.insert("sdoc", null, values)));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        return db.delete("sdoc", selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("notes are not edited here");
    }

    /** The notes app's answers to the backup and restore requests. */
    public static class Receiver extends BroadcastReceiver {
        private static final String BACKUP = "com.samsung.android.intent.action.REQUEST_BACKUP_SAMSUNGNOTE";
        private static final String RESTORE = "com.samsung.android.intent.action.REQUEST_RESTORE_SAMSUNGNOTE_SF";

        public static IntentFilter requests() {
            IntentFilter filter = new IntentFilter(BACKUP);
            filter.addAction(RESTORE);
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent request) {
            if (BACKUP.equals(request.getAction())) {
                Intent answer = new Intent("com.samsung.android.intent.action.RESPONSE_BACKUP_SAMSUNGNOTE");
                answer.putExtra("SOURCE", request.getStringExtra("SOURCE"));
                List<String> lines = new ArrayList<>();
                try (Cursor c = context.getContentResolver().query(NOTES, new String[]{"title", "text"},
                        null, null, "_id")) {
                    while (c.moveToNext()) {
                        lines.add(c.getString(0) + "\t" + c.getString(1));
                    }
                }
                try {
                    Files.write(new File(request.getStringExtra("SAVE_PATH"), "sdoc.bk").toPath(), lines,
                            StandardCharsets.UTF_8);
                    answer.putExtra("RESULT", 0);
                } catch (IOException e) {
                    answer.putExtra("RESULT", 1);
                }
                context.sendBroadcast(answer);
                return;
            }
            File file = new File(Environment.getExternalStorageDirectory(), "SamsungNotes/SamsungNote/sdoc.bk");
            if (!file.exists()) {
                return;
            }
            try {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    ContentValues note = new ContentValues();
                    note.put("title", line.substring(0, line.indexOf('\t')));
                    note.put("text", line.substring(line.indexOf('\t') + 1));
                    context.getContentResolver().insert(NOTES, note);
                }
                file.delete();
            } catch (IOException e) {
                throw new IllegalStateException("no notes to restore in " + file, e);
            }
        }
    }
}
