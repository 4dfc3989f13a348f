/*
 * Hosts a KnoxMainFragment as the activity's whole content and routes the results of account
 * sign-in screens. On API 23 and later, onCreate sends the user back to MainActivity when either
 * GET_ACCOUNTS or READ_PHONE_STATE is denied, then installs the fragment and starts
 * EventsReceiverService. Each onResume with no account from CommonUtil.getSamsungAccount rebuilds
 * the fragment, or finishes if a permission is missing. onActivityResult dispatches on request
 * codes 1 to 4 to rebuild the fragment or open KnoxActivity or ManageStorageActivity.
 */
package com.samsung.knox.bnr.ui;

import android.Manifest;
import android.accounts.Account;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.samsung.knox.bnr.EventsReceiverService;
import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.MetaManager;
import com.samsung.knox.bnr.auth.common.CommonUtil;
import com.samsung.knox.bnr.auth.common.LOG;

/**
 * Initiates the KnoxMainFragment
 * Handles the events to pick the account
 */

public class MainFragmentActivity extends BaseActivity {

    private static final String TAG = MainFragmentActivity.class.getSimpleName();
    /**
     * Replaced by a new instance each time the content is rebuilt; only the latest one is held
     * here.
     */
    KnoxMainFragment mainFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.d("KnoxBNR", "MainFragmentActivity:onCreate");
        // Runtime permissions exist only from API 23 on; older versions go straight to building
        // the content.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Either permission being denied is enough to redirect; these are the same two
            // permissions MainActivity requests.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)==PackageManager.PERMISSION_DENIED
              || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {

                LOG.d("KnoxBNR", "MainFragActivity - oncreate no permisison start perm req &finish");

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Notification id 1 is cancelled here, while MainActivity cancels id 2 in its own
                // onCreate.
                mNotificationManager.cancel(1);

                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                // finish() only schedules this activity to close, so the fragment transaction and
                // service start below still run in this call.
                this.finish();

            }
        }
        mainFragment = new KnoxMainFragment();
        // replace on android.R.id.content makes the fragment the full visible content and removes
        // any fragment placed there before.
        getFragmentManager().beginTransaction().replace(android.R.id.content, mainFragment).commit();

        Intent intent = new Intent();
        intent.setClass(KnoxBNRApplication.getAppContext(), EventsReceiverService.class);
        // This runs on every onCreate; startService on a service that is already running delivers
        // the intent to it again rather than creating a second instance.
        KnoxBNRApplication.getAppContext().startService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LOG.f(TAG, "onResume");
        // The content is rebuilt only when no account is found; when an account exists, the
        // fragment from onCreate is kept.
        Account acc = CommonUtil.getSamsungAccount(this);
        if (acc == null) {
            LOG.f(TAG, "Launch Samsung Account login Page");
            //Stop activity from App Security screen check from App
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Negated form of the onCreate check: true only when both permissions are granted.
                if (!(ContextCompat.checkSelfPermission(
                        this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_DENIED ||
                        ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED)) {
                    mainFragment = new KnoxMainFragment();
                    getFragmentManager().beginTransaction().replace(android.R.id.content, mainFragment).commit();
                } else {
                    LOG.f(TAG, "Permission are not given ");
                    // Without both permissions the activity closes instead of showing content.
                    finish();
                }
            }else {
                mainFragment = new KnoxMainFragment();
                getFragmentManager().beginTransaction().replace(android.R.id.content, mainFragment).commit();
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LOG.d(TAG, "onActivityResult");

        // Request codes other than 1 to 4 are ignored. For code 2, every result (OK, cancelled or
        // other) ends in a fresh fragment; the branches differ only in what they log.
        if (requestCode == 2) {
            //Came from new Account addition
            if (resultCode == RESULT_OK) {
                LOG.f(TAG, "Samsung Account added");
                mainFragment = new KnoxMainFragment();
                getFragmentManager().beginTransaction().replace(android.R.id.content, mainFragment).commit();
            } else if (resultCode == RESULT_CANCELED) {
                LOG.f(TAG, "Samsung Account Login : cancelled");
                mainFragment = new KnoxMainFragment();
                getFragmentManager().beginTransaction().replace(android.R.id.content, mainFragment).commit();
            } else {
                LOG.f(TAG, "Samsung Account Login : other reasons" + " requestCode " + requestCode + " resultCode " + resultCode);
                mainFragment = new KnoxMainFragment();
                getFragmentManager().beginTransaction().replace(android.R.id.content, mainFragment).commit();
            }
        }
        else if (requestCode == 1) {
            //Came from new Account addition after backup seleciotn
            if (resultCode == RESULT_OK) {
                LOG.f(TAG, "Samsung Account added");
                // Code 1 opens KnoxActivity with is_backup set to true, but only on RESULT_OK; any
                // other result is only logged.
                Intent mIntent = new Intent().putExtra("is_backup", true);
                mIntent.setClass(KnoxBNRApplication.getAppContext(), KnoxActivity.class);
                startActivity(mIntent);
            } else if (resultCode == RESULT_CANCELED) {
                LOG.f(TAG, "Samsung Account Login : cancelled");
            } else {
                LOG.f(TAG, "Samsung Account Login : other reasons" + " requestCode " + requestCode + " resultCode " + resultCode);
            }
        }
        else if (requestCode == 4) {
            //Came from selection of restore option after adding backup account.
            if (resultCode == RESULT_OK) {
                // Code 4 opens KnoxActivity with is_backup set to false. The stored action is set
                // to 4 only when it is 0 or 5, before KnoxActivity starts. For example, 5 becomes
                // 4 while 3 is left as is.
                int action = MetaManager.getInstance(KnoxBNRApplication.getAppContext()).getAction();
                Intent mIntent = new Intent().putExtra("is_backup", false);
                mIntent.setClass(KnoxBNRApplication.getAppContext(), KnoxActivity.class);
                if(action == 0 || action == 5){
                    MetaManager.getInstance(KnoxBNRApplication.getAppContext()).setAction(4);
                }
                startActivity(mIntent);
            } else if (resultCode == RESULT_CANCELED) {
                LOG.f(TAG, "Samsung Account Login : cancelled");
            } else {
                LOG.f(TAG, "Samsung Account Login : other reasons" + " requestCode " + requestCode + " resultCode " + resultCode);
            }
        }else if (requestCode == 3) {
            //Came from new Account addition
            if (resultCode == RESULT_OK) {
                // Code 3 opens ManageStorageActivity on RESULT_OK; any other result is only
                // logged.
                Intent i = new Intent(KnoxBNRApplication.getAppContext(), ManageStorageActivity.class);
                startActivity(i);
            } else if (resultCode == RESULT_CANCELED) {
                LOG.f(TAG, "Samsung Account Login : cancelled");
            } else {
                LOG.f(TAG, "Samsung Account Login : other reasons" + " requestCode " + requestCode + " resultCode " + resultCode);
            }
        }
    }
}
