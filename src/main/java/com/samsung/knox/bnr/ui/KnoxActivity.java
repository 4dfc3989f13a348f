/*
 * Hosts the backup and restore screens and picks one from the launching intent's is_backup extra
 * and the action value stored in MetaManager, refusing with a toast when the stored action blocks
 * the requested mode. Launches from a notification, and intents re-delivered to onNewIntent, copy
 * the failure flags and server space into fields and MetaManager, cancel notification 1 and stop
 * NotificationService before a backup fragment is shown. The fields isNetworkFail, isMemoryError
 * and serverSpace are shared state: onCreate and onNewIntent set them before the fragment methods
 * read them into fragment arguments. Up navigation, the home key and results from started login
 * activities are routed to the back stack, the current fragment or a new main fragment.
 */
package com.samsung.knox.bnr.ui;

import android.accounts.Account;
import android.accounts.OnAccountsUpdateListener;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.widget.Toast;

import com.samsung.knox.bnr.BNRManager;
import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.MetaManager;
import com.samsung.knox.bnr.R;
import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.server.data.BackupDetails;

import java.util.ArrayList;

public class KnoxActivity extends Activity implements
        PreferenceFragment.OnPreferenceStartFragmentCallback, OnAccountsUpdateListener {
    private static final String TAG = KnoxActivity.class.getSimpleName();
    /**
     * Assigned in onResume, so it is null until the first resume; every use here null-checks it.
     */
    private BNRManager bnrManager;
    private MetaManager mMetaManager;
    Context mContext;
    /**
     * Holds the most recently created content fragment; each new fragment overwrites the
     * reference.
     */
    Fragment fragment;
    /**
     * Together with the two fields below, this is notification-supplied status passed to
     * KnoxBackupFragment as arguments; it is reset to false or 0 whenever the intent did not come
     * from a notification.
     */
    private boolean isNetworkFail = false;
    private boolean isMemoryError = false;
    private long serverSpace = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.d("KnoxBNR", "KnoxActivity:onCreate");

        mContext = getApplicationContext();
        mMetaManager = MetaManager.getInstance(mContext);
        Intent intent = getIntent();
        boolean fromNotification = intent.getBooleanExtra(
                "from_notification", false);
        LOG.f(TAG, "fromNotification " + fromNotification);
        // Notification extras are used only on a fresh launch; when the activity is recreated, the
        // fields take the defaults in the else branch.
        if (fromNotification && savedInstanceState == null) {
            boolean isFailure = intent.getBooleanExtra("failure", false);
            LOG.f(TAG, "isFailure" + isFailure);
            // The failure extra defaults to false, so an intent without it records no failure.
            mMetaManager.setOperationFail(isFailure);
            isNetworkFail = intent.getBooleanExtra("isNetworkFail", false);
            isMemoryError = intent.getBooleanExtra("isMemoryError", false);
            serverSpace = intent.getLongExtra("server_available_space", 0);
            mMetaManager.setNetworkFailState(isNetworkFail);
            mMetaManager.setHideClicked(false);
            stopNotificationService();
            NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationMgr.cancel(1);
            // For a backup intent this commits one replace, and startBackupRestoreFragment below
            // commits another, so the later fragment ends up in the content view.
            handleNotificationIntent(intent);

        } else {
            isNetworkFail = false;
            isMemoryError = false;
            serverSpace = 0;
        }
        // Up is offered only when the activity is not the root of its task.
        if (isTaskRoot()) {
            getActionBar().setHomeButtonEnabled(false);
            getActionBar().setDisplayHomeAsUpEnabled(false);
        } else {
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // After recreation the framework restores the existing fragment, so creating another here
        // would put a second one into the content view.
        if (savedInstanceState == null)
            startBackupRestoreFragment(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            FragmentManager fm = getFragmentManager();
            // Up first pops the fragment back stack; only when the stack is empty does it
            // unregister the receiver and close the activity.
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            } else {
                // The receiver is unregistered under KnoxRestoreFragment's simple name, not this
                // activity's.
                if (bnrManager != null)
                    bnrManager
                            .removeReceiver(KnoxRestoreFragment.class
                                    .getSimpleName());
                finish();
            }
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    private void handleNotificationIntent(Intent intent) {
        // is_backup defaults to true, so an intent without it is treated as a backup; for a
        // restore intent this method only stops the service.
        boolean isBackup = intent.getBooleanExtra("is_backup", true);
        LOG.f(TAG, "handleNotificationIntent:" + isBackup);
        if (isBackup) {
            // Starting backup fragment
            fragment = new KnoxBackupFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("isNetworkFail", isNetworkFail);
            bundle.putBoolean("isMemoryError", isMemoryError);
            bundle.putLong("server_available_space", serverSpace);
            fragment.setArguments(bundle);
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment).commit();
        }
        // from_notification is read again because onNewIntent calls this method for every intent,
        // not only those from a notification.
        boolean fromNotification = intent.getBooleanExtra(
                "from_notification", false);
        if (fromNotification)
            stopNotificationService();
    }

    private void startBackupRestoreFragment(Intent intent) {
        LOG.d("KnoxBNR", "startBackupRestoreFragment:action="
                + getIntent().getAction());
        boolean mIsBackup = intent.getBooleanExtra("is_backup", true);
        int action = mMetaManager.getAction();
        if (mIsBackup) {
            LOG.d("KnoxBNR", "startBackupRestoreFragment:mBackup is true");
             // When the stored action is 1, backup is refused, the restore-in-progress toast is
             // shown and the activity closes without adding a fragment.
             if (action == 1) {
                Toast.makeText(this,
                        mContext.getString(R.string.toast_restore_in_progress),
                        Toast.LENGTH_SHORT).show();
                finish();
            } else {
                LOG.d("KnoxBNR", "startBackupRestoreFragment:mBackup is true,start backup frag");

                fragment = new KnoxBackupFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("isNetworkFail", isNetworkFail);
                bundle.putBoolean("isMemoryError", isMemoryError);
                bundle.putLong("server_available_space", serverSpace);
                fragment.setArguments(bundle);
                getFragmentManager().beginTransaction()
                        .replace(android.R.id.content, fragment).commit();
            }
        } else {
            LOG.d("KnoxBNR", "startBackupRestoreFragment:mBackup is false");
            // Stored action values -1 and 7 block restore in the same way, with the
            // backup-in-progress toast.
            if (action == -1
                    || action == 7) {
                Toast.makeText(this,
                        mContext.getString(R.string.toast_backup_in_progress),
                        Toast.LENGTH_SHORT).show();
                finish();
            } 
            else if(action == 4){
            	 LOG.d("KnoxBNR", "startBackupRestoreFragment:else case");

                // For action 4 the fragment is added rather than replaced, and
                // commitAllowingStateLoss avoids the exception a plain commit throws after state
                // has been saved.
                fragment = new KnoxRestoreFragment();
                getFragmentManager().beginTransaction()
                        .add(android.R.id.content, fragment)
                        .commitAllowingStateLoss();
            }else{
                LOG.d("KnoxBNR", "startBackupRestoreFragment:mBackup is false - action restore");
                // putParcelableArrayList needs an ArrayList, so the list returned by MetaManager
                // must be one or this cast throws ClassCastException.
                ArrayList<BackupDetails> backupDetails = (ArrayList<BackupDetails>) mMetaManager
                        .getBackupDetails();
                int position = mMetaManager.getSelectedDeviceIndex(mContext);
                // When the list is null or empty, the fragment gets no arguments, so neither
                // DEVICE_LIST nor POSITION is present.
                if (backupDetails != null && backupDetails.size() > 0) {
                    fragment = new KnoxRestoreFragment();
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("DEVICE_LIST",
                            backupDetails);
                    bundle.putInt("POSITION", position);
                    fragment.setArguments(bundle);
                    getFragmentManager().beginTransaction()
                            .replace(android.R.id.content, fragment).commit();
                } else {
                    fragment = new KnoxRestoreFragment();
                    getFragmentManager().beginTransaction()
                            .replace(android.R.id.content, fragment).commit();
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Runs when an existing instance receives a new intent; unlike onCreate it does not call
        // setOperationFail.
        super.onNewIntent(intent);
        boolean fromNotification = intent.getBooleanExtra(
                "from_notification", false);
        LOG.f(TAG, "KnoxActivity - onNewIntent:" + fromNotification);
        if (fromNotification) {
            mMetaManager.setHideClicked(false);
            isNetworkFail = intent.getBooleanExtra("isNetworkFail", false);
            isMemoryError = intent.getBooleanExtra("isMemoryError", false);
            serverSpace = intent.getLongExtra("server_available_space", 0);
            mMetaManager.setNetworkFailState(isNetworkFail);
            NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationMgr.cancel(1);
        } else {
            isNetworkFail = false;
            isMemoryError = false;
            serverSpace = 0;
        }
        // Runs for every new intent, so a backup intent always replaces the current fragment, with
        // zeroed flags when the intent did not come from a notification.
        handleNotificationIntent(intent);
    }

    private void stopNotificationService() {
        Intent intent = new Intent(this, NotificationService.class);
        stopService(intent);
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment caller,
            Preference pref) {
        // Returning false leaves preference fragment switching to the default handling.
        return false;
    }

    @Override
    public void onAccountsUpdated(Account[] arg0) {
    }

    @Override
    public void onDestroy() {
        LOG.f(TAG, "ondestroy");
        super.onDestroy();
        if (bnrManager != null) {
            // The key here is this activity's simple name, which differs from the key used by up
            // navigation.
            bnrManager.removeReceiver(getClass().getSimpleName());
        }

    }

    @Override
    public void onResume() {
        LOG.i(TAG, "onResume");
        super.onResume();
        // The singleton is fetched again on every resume, using the application context rather
        // than the activity.
        bnrManager = BNRManager.getInstance(KnoxBNRApplication.getAppContext());
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        LOG.d("KnoxBNR", "Home key pressed!");
        // The home key is forwarded only when the stored action is neither 0 nor 4.
        if ((MetaManager.getInstance(this).getAction() != 0)
        		&& (MetaManager.getInstance(this).getAction() != 4)) {
            Fragment currentFrag = getFragmentManager().findFragmentById(
                    android.R.id.content);
            // Only the backup and restore fragments receive the event; any other fragment, or
            // none, is ignored.
            if (currentFrag != null) {
                if (currentFrag instanceof KnoxBackupFragment) {
                    LOG.d("KnoxBNR", "Home key - KnoxBackupFragment!");
                    ((KnoxBackupFragment) currentFrag)
                            .handleHomeKeyEvent();
                } else if (currentFrag instanceof KnoxRestoreFragment) {
                    LOG.d("KnoxBNR", "Home key - KnoxRestoreFragment!");
                    ((KnoxRestoreFragment) currentFrag)
                            .handleHomeKeyEvent();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LOG.f(TAG, "onActivityResult");
        // For request code 2: RESULT_OK keeps the current screen, RESULT_CANCELED replaces the
        // content with KnoxMainFragment, and any other result closes the activity.
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                // Account has been added.
                LOG.f(TAG, "Samsung Account added");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Login cancelled: go back to the main screen.
                LOG.f(TAG, "Samsung Account Login : cancelled");
                KnoxMainFragment mainFragment = new KnoxMainFragment();
                getFragmentManager().beginTransaction()
                        .replace(android.R.id.content, mainFragment).commit();
            } else {
                // Other login failure. finish process.
                LOG.f(TAG,
                        "Samsung Account Login : other reasons requestCode "
                                + requestCode + " resultCode " + resultCode);
                finish();
            }
        } else if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK) {
                // Account has been added.
                LOG.f(TAG, "Samsung Account added -1");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Login cancelled: go back to the main screen.
                LOG.f(TAG, "Samsung Account Login : cancelled");
                KnoxMainFragment mainFragment = new KnoxMainFragment();
                getFragmentManager().beginTransaction()
                        .replace(android.R.id.content, mainFragment).commit();
            } else {
                // Other login failure.
                LOG.f(TAG,
                        "Samsung Account Login : other reasons requestCode "
                                + requestCode + " resultCode " + resultCode);
            }
        }
    }
}
