// Stand-in for the contacts app's vCard import screen (ACTION_VIEW of a vCard file).
package standin.device;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the vCards of the intent's data URI and adds each (FN and TEL) to the contacts provider,
 * in the phone's own account, then finishes.
 */
public class ContactsImportActivity extends Activity {
    /** The app's component names for this screen; the host maps them to this class. */
    public static final String[] COMPONENTS = {"com.android.contacts.common.vcard.ImportVCardActivity",
            "com.android.contacts.vcard.ImportVCardActivity"};

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                getContentResolver().openInputStream(getIntent().getData()), StandardCharsets.UTF_8))) {
            ContentValues contact = null;
            for (String line; (line = in.readLine()) != null; ) {
                String value = line.substring(line.indexOf(':') + 1);
                if (line.equals("BEGIN:VCARD")) {
                    contact = new ContentValues();
                } else if (contact != null && line.startsWith("FN:")) {
                    contact.put("display_name", value);
                } else if (contact != null && line.startsWith("TEL")) {
                    contact.put("phone", value);
                } else if (contact != null && line.equals("END:VCARD")) {
                    getContentResolver().insert(ContactsProvider.CONTACTS, contact);
                    contact = null;
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("vCard not readable: " + getIntent().getData(), e);
        }
        finish();
    }
}
