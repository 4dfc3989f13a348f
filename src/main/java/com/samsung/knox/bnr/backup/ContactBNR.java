/*
 * Backs up and restores contacts, and asks another component to back up or restore contact
 * settings. contactBackup writes the vCard of each matching contact into one file under the
 * internal backup cache and returns its path. contactRestore hands a cached vCard file to a
 * contacts import activity. The two settings methods call init to register mStatusReceiver, send a
 * permission-guarded request broadcast, block on latch for up to 120 seconds, unregister, and turn
 * broadcast_result into their return value. The receiver and the waiting thread share latch and
 * broadcast_result, so registration must come before the request is sent.
 */
package com.samsung.knox.bnr.backup;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.samsung.knox.bnr.BNRUtils;
import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.auth.common.LOG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ContactBNR {

    private static String TAG = ContactBNR.class.getSimpleName();

    private Context mContext;

    public static final String KIES_SECURE_FOLDER_INTENT_REQUEST_BACKUP_CONTACT_SETTINGS = "com.samsung.knox.securefolder.REQUEST_BACKUP_CONTACT_SETTINGS";
    public static final String KIES_SECURE_FOLDER_INTENT_RESPONSE_BACKUP_CONTACT_SETTINGS = "com.samsung.knox.securefolder.RESPONSE_BACKUP_CONTACT_SETTINGS";
    public static final String KIES_SECURE_FOLDER_INTENT_REQUEST_RESTORE_CONTACT_SETTINGS = "com.samsung.knox.securefolder.REQUEST_RESTORE_CONTACT_SETTINGS";
    public static final String KIES_SECURE_FOLDER_INTENT_RESPONSE_RESTORE_CONTACT_SETTINGS = "com.samsung.knox.securefolder.RESPONSE_RESTORE_CONTACT_SETTINGS";

    private static final String PATH_EXTRAS = "SAVE_PATH";
    private static final String SOURCE_EXTRAS = "SOURCE";
    private static final String ACTION_EXTRAS = "ACTION";
    private static final String SESSION_EXTRAS = "SESSION_KEY";
    private static final String SECURITY_LEVEL_EXTRAS = "SECURITY_LEVEL";

    public static final String BNR_APP_PERMISSION = "com.samsung.knox.bnr.permission.ACCESS";
    public static final String CONTACT_PERMISSION = "com.sec.android.app.contact.permission.CONTACT_SETTINGS";

    private static final String RESULT = "RESULT";
    private static final String ERR_CODE = "ERR_CODE";
    private static final String REQ_SIZE = "REQ_SIZE";
    String settingsFilePathBackUp = Environment.getExternalStorageDirectory().getAbsolutePath() + "/knoxbackupfile/";
    String settingsFilePathRestore = Environment.getExternalStorageDirectory().getAbsolutePath() + "/KnoxRestore/";

    /**
     * Stays 100 unless a matching response arrives. A timeout therefore leaves a nonzero value,
     * and the settings methods report failure; a response with RESULT 0 is the only success.
     */
    private int broadcast_result = 100;
    /**
     * Has a count of one, so the first matching response releases the waiting thread, and any
     * later await on this instance returns at once; each instance waits for at most one settings
     * response.
     */
    CountDownLatch latch = new CountDownLatch(1);

    // Initialize Constructor
    public ContactBNR(Context _context) {
        mContext = _context;
    }

    /**
     * Starts a contacts vCard import of contactbackup.vcf from the internal cloud cache and
     * returns without waiting for the import. Returns false when the context is null, the file is
     * absent, or any exception occurs, for example when FileProvider rejects a file outside its
     * configured paths. True means the file existed and no exception was thrown.
     */
    public boolean contactRestore() {

        boolean result = false;
        LOG.f(TAG, "RestoreVcard() start");
        if (mContext == null) {
            LOG.f(TAG, "RestoreVcard() _context == null");
        } else {
            try {
                Intent newIntent = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK lets startActivity work from a context that is not an activity;
                // CLEAR_TASK, which needs NEW_TASK, clears any existing task of the target first.
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                newIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
                File vcf = new File(BNRUtils.CLOUD_CACHE_PATH_INTERNAL + "contactbackup.vcf");
                if (!vcf.exists()) {
                    LOG.f(TAG, "RestoreVcard() !vcf.exists()");
                } else {
                    // The import activity gets a content URI from this app's file provider rather
                    // than a file path, and reads it through the read grant added below.
                    Uri fileUri = FileProvider.getUriForFile(KnoxBNRApplication.getAppContext(),
                            "com.samsung.knox.bnr.fileprovider",
                            vcf);
                    // The MIME type is whatever the content resolver reports for this URI, so it
                    // depends on how the provider maps the .vcf file.
                    newIntent.setDataAndType(fileUri, mContext.getContentResolver().getType(fileUri));
                    newIntent.putExtra("noPreview", true);
                    newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    newIntent.setComponent(new ComponentName(
                            BNRUtils.PACKAGE_CONTACTS,
                            "com.android.contacts.common.vcard.ImportVCardActivity"));
                    PackageManager packManage = mContext.getPackageManager();
                    if (packManage != null) {
                        // MATCH_DEFAULT_ONLY checks that the named activity exists and accepts
                        // this intent. If it does not, the same intent is retargeted to the import
                        // activity in the com.android.contacts package and checked again; if
                        // neither resolves, nothing is started.
                        if (packManage.resolveActivity(newIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                            mContext.startActivity(newIntent);
                        } else {
                            newIntent
                                    .setComponent(new ComponentName(
                                            "com.android.contacts",
                                            "com.android.contacts.vcard.ImportVCardActivity"));
                            if (packManage.resolveActivity(newIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                                mContext.startActivity(newIntent);
                                LOG.d(TAG, "this model is not k");
                            }
                        }
                    }
                    LOG.f(TAG, "RestoreVcard() end");
                    result = true;
                }
            } catch (Exception e) {
                LOG.f(TAG, "onReceive() - startActivity error " + e.getMessage());
            }

        }
        return result;
    }

    /**
     * Asks the contacts settings component to restore from BNRUtils.CLOUD_CACHE_PATH. Returns true
     * only if a response for this package carries RESULT 0 within 120 seconds; timeout,
     * interruption or any other result gives false.
     */
    public boolean startContactSettingsRestore() {
        boolean result = false;
        init();

        Intent intent = new Intent();
        intent.setAction(KIES_SECURE_FOLDER_INTENT_REQUEST_RESTORE_CONTACT_SETTINGS);
        intent.putExtra(PATH_EXTRAS, BNRUtils.CLOUD_CACHE_PATH);
        intent.putExtra(SOURCE_EXTRAS, mContext.getPackageName());
        intent.putExtra(ACTION_EXTRAS, 0);
        intent.putExtra(SESSION_EXTRAS, "1234");
        intent.putExtra(SECURITY_LEVEL_EXTRAS, 0);

        // Only receivers holding CONTACT_PERMISSION get this broadcast.
        mContext.sendBroadcast(intent, CONTACT_PERMISSION);
        LOG.f(TAG, "send restore broadcast to CONTACT team for settings file");

        try {
            LOG.i(TAG, "starting to wait");
            // Returns false on timeout, and the method goes on either way. The receiver's
            // countDown happens-before this await returns, so the broadcast_result written there
            // is visible below.
            boolean latchReturn = latch.await(120, TimeUnit.SECONDS);
            LOG.f(TAG, "lock relased" + latchReturn);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Runs after every wait, timed out or not, pairing with the registration init made at the
        // start of this call.
        unregisterReceiver();
        if (broadcast_result == 0) {
            result = true;
        }
        return result;
    }

    /**
     * Returns the path of contactbackup.vcf after writing every matching contact's vCard into it.
     * Returns the path of dummycontactbackup.vcf, created by BNRUtils.writeToFile, when the query
     * gives a null cursor or no rows. Returns null when the context is null or any exception is
     * thrown. A failed mkdirs is not reported; the later FileOutputStream then throws and null
     * comes back.
     */
    public String contactBackup() {

        String filePath = null;
        LOG.f(TAG, "BackupVcard() start");
        if (mContext == null) {
            LOG.f(TAG, "BackupVcard() _context == null");
        } else {
            File dir = new File(BNRUtils.BACKUP_CACHE_PATH_INTERNAL);
            if (!dir.exists()) // checks if directory already exists
            {
                if (dir.mkdirs()) { // if all the required directories doesn't
                    // exist ,create them
                    LOG.d(TAG, "Directory created");
                }
            }
            Cursor cursor = null;
            FileOutputStream mFileOutputStream = null;
            try {

                // Selects the lookup key of each contact whose link_accounts equals the _id of the
                // account with the given account_name, so contacts linked to other accounts are
                // not backed up.
                cursor = mContext
                        .getContentResolver()
                        .query(Uri.parse("content://com.android.contacts/contacts"),
                                new String[]{
                                        "lookup"
                                },
                                "link_accounts"
                                        + "="
                                        + "(select _id from accounts where account_name=\""
                                        + "vnd.sec.contact.phone"
                                        + "\")", null, null);

                filePath = BNRUtils.BACKUP_CACHE_PATH_INTERNAL + "contactbackup.vcf";

                if (cursor == null || cursor.getCount() <= 0) {
                    filePath = BNRUtils.BACKUP_CACHE_PATH_INTERNAL + "dummycontactbackup.vcf";
                    BNRUtils.writeToFile(filePath);
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                    LOG.f(TAG, "BackupVcard() No Contacts in Your Phone");
                } else {
                    cursor.moveToFirst();
                    // Append is false, so each backup replaces any earlier contactbackup.vcf
                    // rather than adding to it.
                    mFileOutputStream = new FileOutputStream(filePath, false);
                    // Runs getCount times from the first row and advances once per pass, so each
                    // row is visited once. The vCards are written back to back into one stream;
                    // for example, three contacts give one file holding three vCards in cursor
                    // order.
                    for (int i = 0; i < cursor.getCount(); i++) {
                        get(cursor, mFileOutputStream, mContext);
                        cursor.moveToNext();
                    }
                    cursor.close();
                    cursor = null;
                    mFileOutputStream.close();
                    mFileOutputStream = null;
                    LOG.f(TAG, "BackupVcard() end");
                }
            } catch (Exception e) {
                // Whatever was written before the failure stays on disk, but null is returned, so
                // callers must treat null as no backup.
                e.printStackTrace();

                // make sure cursor is properly closed and/or released.
                if (null != cursor) {
                    cursor.close();
                }

                // Close mFileOutputStream when mFileOutputStream is not null.
                if (null != mFileOutputStream) {
                    try {
                        mFileOutputStream.close();
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                        LOG.f(TAG,
                                "BackupVcard() - mFileOutputStream.close()"
                                        + ioException.getMessage());
                    }
                }

                LOG.f(TAG, "BackupVcard() " + e.getMessage());
                filePath = null;

            }
        }
        return filePath;
    }

    /**
     * Registers on the application context with CONTACT_PERMISSION, so only senders holding it can
     * deliver. With no handler, onReceive runs on the main thread, so the settings methods must
     * not be called on the main thread or the response is only handled after the wait times out.
     * unregisterReceiver uses the same application context, which must match.
     */
    private void init() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(KIES_SECURE_FOLDER_INTENT_RESPONSE_BACKUP_CONTACT_SETTINGS);
        filter.addAction(KIES_SECURE_FOLDER_INTENT_RESPONSE_RESTORE_CONTACT_SETTINGS);
        KnoxBNRApplication.getAppContext().registerReceiver(mStatusReceiver, filter, CONTACT_PERMISSION,
                null);
    }

    /**
     * Asks the contacts settings component to write its settings into
     * BackupAndRestoreConstant.BackupOtherDir and waits up to 120 seconds. Returns that directory
     * plus meta_data.txt when a response for this package carries RESULT 0. On failure, timeout or
     * interruption it returns an empty string, so callers must test for empty rather than null.
     */
    public String getContactSettingsFile() {
        LOG.f(TAG, "[Broadcast] ? for CONTACT settings file");
        init();

        Intent intent = new Intent();
        intent.setAction(KIES_SECURE_FOLDER_INTENT_REQUEST_BACKUP_CONTACT_SETTINGS);
        intent.putExtra(PATH_EXTRAS, BackupAndRestoreConstant.BackupOtherDir);
        intent.putExtra(SOURCE_EXTRAS, mContext.getPackageName().toString());
        intent.putExtra(ACTION_EXTRAS, 0);
        intent.putExtra(SESSION_EXTRAS, "1234");
        intent.putExtra(SECURITY_LEVEL_EXTRAS, 0);
        mContext.sendBroadcast(intent, CONTACT_PERMISSION);
        String s = "";
        try {
            LOG.f(TAG, "starting to wait");
            boolean latchReturn = latch.await(120, TimeUnit.SECONDS);
            LOG.f(TAG, "lock released " + latchReturn);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        unregisterReceiver();
        if (broadcast_result == 0) {
            LOG.f(TAG, "broadcast_result  " + broadcast_result);
            s = BackupAndRestoreConstant.BackupOtherDir + "meta_data.txt";
        }
        return s;
    }


    /**
     * Copies the vCard of the cursor's current contact into the shared output stream. A null
     * descriptor skips the contact. An IOException is logged and rethrown; it and other exceptions
     * propagate and fail the whole backup.
     */
    private void get(Cursor cursor, FileOutputStream mFileOutputStream, Context _context) throws Exception {
        String lookupKey = cursor.getString(cursor
                .getColumnIndex("lookup"));
        Uri uri;
        AssetFileDescriptor fd = null;
        FileInputStream fis = null;
        try {
            // Appending the lookup key to the as_vcard URI makes the provider return that single
            // contact's vCard.
            uri = Uri
                    .withAppendedPath(Uri.parse("content://com.android.contacts/contacts/as_vcard"),
                            lookupKey);
            fd = _context.getContentResolver().openAssetFileDescriptor(uri, "r");
            if (fd == null) {
                return;
            }
            fis = fd.createInputStream();
            // Copies in 16 * 1024 = 16384-byte chunks and writes only the count each read returns,
            // so a short last chunk of, say, 500 bytes adds exactly 500 bytes.
            byte[] buffer = new byte[16 * 1024];
            fis = fd.createInputStream();
            while (true) {
                int size = fis.read(buffer);
                if (size == -1) {
                    // End of this contact's stream. Returning here still runs finally, which
                    // closes the input stream and then the descriptor.
                    return;
                }
                mFileOutputStream.write(buffer, 0, size);
            }
        } catch (IOException ioe) {
            LOG.f(TAG, ioe.getMessage());
            throw ioe;
        } finally {
            if (fis != null) {
                fis.close();
            }
            if (fd != null) {
                fd.close();
            }
        }
    }

    /**
     * broadcast_result is set, and the latch released, only by a response with a matching action
     * whose SOURCE equals this package.
     */
    private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LOG.f(TAG, "received response from" + action);
            if (action.equals(KIES_SECURE_FOLDER_INTENT_RESPONSE_BACKUP_CONTACT_SETTINGS)
                    || action.equals(KIES_SECURE_FOLDER_INTENT_RESPONSE_RESTORE_CONTACT_SETTINGS)) {
                // Missing extras read as 100. For RESULT that is nonzero, so a response without it
                // counts as failure.
                int resultCode = intent.getIntExtra(RESULT, 100);
                int err_code = intent.getIntExtra(ERR_CODE, 100);
                int req_size = intent.getIntExtra(REQ_SIZE, 100);
                String source = intent.getStringExtra(SOURCE_EXTRAS);
                String finResult = "RESULT:" + resultCode + " ERR_CODE:" + err_code + " REQ_SIZE:" + req_size + " SOURCE:" + source;
                LOG.f(TAG, finResult);
                if (source != null && source.equals(mContext.getPackageName())) {
                    // Set before countDown, so the waiting thread reads this value once await
                    // returns.
                    broadcast_result = resultCode;
                    latch.countDown();
                    LOG.f(TAG, "latch count down happened ");
                } else {
                    LOG.f(TAG, "latch count down didnt happen ");
                }
            }
        }
    };

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * Catching it lets a repeated unregister be logged instead of failing the caller.
     */
    private void unregisterReceiver() {
        if (mStatusReceiver != null) {
            try {
                KnoxBNRApplication.getAppContext().unregisterReceiver(mStatusReceiver);
                LOG.f(TAG, "unregister the receiver");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

}
