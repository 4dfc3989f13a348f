// Stand-in for the account app's terms-state provider (content://com.solvalor.openprovider.openContentProvider/tncRequest).
package standin.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * One row per account of the sign-in type: [email, tnc, namecheck, emailValidation], each state 0
 * when that check is passed. A check still pending is kept as the account's user data under the
 * column's name ("1"); none set means all passed.
 */
public class TermsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.solvalor.openprovider.openContentProvider";
    public static final String[] COLUMNS = {"email", "tnc", "namecheck", "emailValidation"};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (!"tncRequest".equals(uri.getLastPathSegment())) {
            return null;
        }
        AccountManager am = AccountManager.get(getContext());
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Account account : am.getAccountsByType(AccountService.ACCOUNT_TYPE)) {
            Object[] row = {account.name, 0, 0, 0};
            for (int i = 1; i < COLUMNS.length; i++) {
                String state = am.getUserData(account, COLUMNS[i]);
                row[i] = state == null ? 0 : Integer.parseInt(state);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("read-only");
    }
}
