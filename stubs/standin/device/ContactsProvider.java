// Stand-in for the device's contacts provider ("com.android.contacts"): contacts and their vCards.
package standin.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Tables "accounts" (_id, account_name) and "contacts" (_id, lookup, display_name, phone,
 * link_accounts = the account's _id). content://com.android.contacts/contacts is queried, inserted
 * into (display_name, phone, and account_name, by default the phone's own account
 * "vnd.sec.contact.phone") and deleted from as SQL on "contacts", so a selection may name the
 * accounts table. contacts/as_vcard/{lookup} opens the contact's vCard 3.0.
 */
public class ContactsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.contacts";
    public static final Uri CONTACTS = Uri.parse("content://" + AUTHORITY + "/contacts");
    public static final String PHONE_ACCOUNT = "vnd.sec.contact.phone";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The tables live in memory only and are lost with the process, unlike the real contacts
        // provider, which stores them on disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT UNIQUE)");
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, display_name TEXT,"
                + " phone TEXT, link_accounts INTEGER)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query(table(uri), projection, selection, args, null, null, order);
    }

    /**
     * Rows go straight into the contacts table here, while the real contacts provider rejects
     * inserts on the contacts URI and builds contacts from raw contacts.
     */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        String account = v.containsKey("account_name") ? v.getAsString("account_name") : PHONE_ACCOUNT;
        v.remove("account_name");
        ContentValues a = new ContentValues();
        a.put("account_name", account);
        db.insertWithOnConflict("accounts", null, a, SQLiteDatabase.CONFLICT_IGNORE);
        try (Cursor c = db.query("accounts", new String[]{"_id"}, "account_name=?", new String[]{account},
                null, null, null)) {
            c.moveToFirst();
            v.put("link_accounts", c.getLong(0));
        }
        long id = db.insert(table(uri), null, v);
        ContentValues lookup = new ContentValues();
        lookup.put("lookup", "0r" + id);
        db.update("contacts", lookup, "_id=" + id, null);
        return Uri.withAppendedPath(CONTACTS, String.valueOf(id));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), selection, args);
    }

    @Override
    public synchronized AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> path = uri.getPathSegments();
        if (path.size() != 3 || !"as_vcard".equals(path.get(1))) {
            throw new FileNotFoundException(uri.toString());
        }
        StringBuilder card = new StringBuilder();
        try (Cursor c = db.query("contacts", new String[]{"display_name", "phone"}, "lookup=?",
                new String[]{path.get(2)}, null, null, null)) {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            card.append("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:").append(c.getString(0)).append("\r\n");
            if (c.getString(1) != null) {
                card.append("TEL;TYPE=CELL:").append(c.getString(1)).append("\r\n");
            }
            card.append("END:VCARD\r\n");
        }
        try {
            File file = File.createTempFile("vcard", ".vcf", getContext().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(card.toString().getBytes(StandardCharsets.UTF_8));
            }
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            file.delete();
            return new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    private static String table(Uri uri) {
        if (!"contacts".equals(uri.getPathSegments().get(0))) {
            throw new IllegalArgumentException("no table for " + uri);
        }
        return "contacts";
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Every update throws in this stub, while the real provider lets callers update some contact
     * columns, such as starred.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("contacts are not edited here");
    }
}
