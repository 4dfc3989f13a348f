/*
 * Builds the main preference screen and keeps its backup, restore, delete and account entries in
 * step with whether an account is present. onCreate loads the preferences through init and
 * registers a broadcast receiver, which onDestroy unregisters. onResume, refresh and the receiver
 * all re-run updateUIPrefs, which rebuilds titles and summaries and either enables the entries or
 * dims and disables them, depending on checkAccount. Clicks go through onPreferenceClick, which
 * checks connectivity, then account validity, then the action code stored in MetaManager before
 * opening the backup, restore, storage or account screens. The description preference reports its
 * server load back through listener, which may clear backup tables and rewrite the saved backup
 * selection.
 */
package com.samsung.knox.bnr.ui;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.samsung.knox.bnr.BNRUtils;
import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.MetaManager;
import com.samsung.knox.bnr.R;
import com.samsung.knox.bnr.auth.common.CommonUtil;
import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.db.DBHelper;

import java.util.List;

/**
 * Main screen with the backup, restore, delete and account preferences.
 */
public class KnoxMainFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    /**
     * Log tag; every log call in this class passes it, apart from the date trace in updateUIPrefs.
     */
    private static final String TAG = KnoxMainFragment.class.getSimpleName();

    /**
     * Group found under the key "category_bnr"; onResume adds it to the preference screen through
     * showPreference.
     */
    PreferenceGroup mBNRCategory;
    Preference mBackupPreference;
    Preference mRestorePreference;
    Preference mDeletePreference;
    Preference mAuthPreference;
    BNRDescriptionPreference bnrDescriptionPreference;
    View mainLayout;
    /**
     * Created on the first offline click and then reused, so repeated clicks show one toast
     * instead of queueing several.
     */
    Toast mToastMsg = null;
    private MenuItem info;
    /**
     * Id for the info menu item; onOptionsItemSelected matches against it to open InfoActivity.
     */
    private static final int MENU_ID = 2;

    /**
     * Callback that init sets on the description preference, so it runs whenever that preference
     * finishes loading its server data.
     */
    private BNRDescriptionPreference.PreferenceDataListener listener = new BNRDescriptionPreference.PreferenceDataListener() {
        @SuppressLint("NewApi")
        @Override
        public void onDataLoad(boolean isServerSuccess, boolean hasCurrentDeviceData) {
            // The result can arrive after the fragment is hidden or the server call has failed; in
            // both cases nothing is changed.
            if (!isVisible()) {
                // This fragment is no longer visible so return
                return;
            } else if (!isServerSuccess) {

                return;
            }

            // Cleanup happens only when the server reports no data for this device and the stored
            // action is not -1; both the backup and old tables are then cleared.
            if (!hasCurrentDeviceData) {
                int action = MetaManager.getInstance(KnoxBNRApplication.getAppContext()).getAction();
                if (action != -1) {
                    DBHelper.getInstance(KnoxBNRApplication.getAppContext()).clearBackupTable();
                    DBHelper.getInstance(KnoxBNRApplication.getAppContext()).clearOldTable();
                    // For any action other than 1, the deselected sources survive the reset.
                    // Example: with sources A, B and C where only B is deselected, B is collected,
                    // "Settings" is cleared, and only B is written back as false.
                    if(action != 1) {
                        // Keep only the sources that were deselected for backup
                        BackupSelection backupSelection = new BackupSelection();
                        MetaManager mMetaManager = MetaManager.getInstance(KnoxBNRApplication.getAppContext());
                        for (String key : mMetaManager.getSourceList()) {
                            if (false == BNRUtils.getSelectionBackup(KnoxBNRApplication.getAppContext(), key)) {
                                backupSelection.setSelection(key);
                            }
                        }
                        // The deselected keys must be gathered before this clear, because
                        // clearPreference wipes the stored selections they are read from.
                        BNRUtils.clearPreference("Settings", KnoxBNRApplication.getAppContext());
                        List<String> selectionList = backupSelection.getSelection();
                        for (int i = 0; i < selectionList.size(); i++) {
                            BNRUtils.saveSelectionBackup(KnoxBNRApplication.getAppContext(), selectionList.get(i), false);
                        }
                    }
                }

            }
        }
    };

    /**
     * Receives the completion, failure and cancellation of backup and restore, and last backup time updates,
     * to refresh the UI.
     */
    private BroadcastReceiver actionCompletetionReceiver = new BroadcastReceiver() {

        // Receives the broadcasts registered in registerActionCompletionReceiver; an intent of
        // null is ignored.
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            if (arg1 != null) {
                switch (arg1.getAction()) {
                    case "com.samsung.knox.bnr.ACTION_BACKUP_COMPLETED":
                    // There is no break here, so these two cases fall through to refresh, which
                    // calls updateUIPrefs again and also posts the description refresh.
                    case "com.samsung.knox.bnr.ACTION_LASTBACKUP_TIME_UPDATED":
                        LOG.f(TAG, "arg1.getAction(): " + arg1.getAction());
                        updateUIPrefs();
                    case "com.samsung.knox.bnr.ACTION_BACKUP_FAILED":
                    case "com.samsung.knox.bnr.ACTION_BACKUP_CANCELLED":
                    case "com.samsung.knox.bnr.ACTION_RESTORE_CANCELLED":
                    case "com.samsung.knox.bnr.ACTION_RESTORE_COMPLETED":
                    case "com.samsung.knox.bnr.ACTION_RESTORE_FAILED":
                        refresh();
                        break;
                }
            }
        }
    };

    /**
     * Posted to the fragment view by refresh, so the description refresh runs on the view's
     * message queue after the current work.
     */
    private Runnable onCompletionRefreshJob = new Runnable() {

        @Override
        public void run() {
            // The description preference is set only once init has run, hence the null guard.
            if (bnrDescriptionPreference != null)
                bnrDescriptionPreference.refresh();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Declares the options menu so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        LOG.i(TAG, "KnoxMainFragment:onCreate");
        // From API 23, a denied GET_ACCOUNTS permission pops the back stack when it has entries;
        // onCreate still goes on to build the screen.
        if (Build.VERSION.SDK_INT >= 23) {
            // Permission is not granted
            if ( ContextCompat.checkSelfPermission ( getActivity(), Manifest.permission.GET_ACCOUNTS)== PackageManager.PERMISSION_DENIED){
                LOG.d(TAG, "KnoxMAinFragment - oncreate no permisison finish");
                FragmentManager fm = getFragmentManager();
                if (fm != null && fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                }
            }
        }

        getActivity().getActionBar().setHomeButtonEnabled(true);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        getActivity().getActionBar().setTitle(R.string.app_name);
        // init runs before the receiver is registered, so broadcasts that reach updateUIPrefs find
        // the preference fields already set.
        init();
        registerActionCompletionReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getActivity().getActionBar().setTitle(getString(R.string.app_name));
        // Inflates the fragment's own layout and stores it in mainLayout.
        mainLayout=inflater.inflate(R.layout.initial_layout, container, false);

        return mainLayout;
    }

    /**
     * Must run once before updateUIPrefs, which uses every field set here. Only the auth entry
     * gets its click listener here; backup, restore and delete get theirs in the account-present
     * branch of updateUIPrefs.
     */
    private void init() {
        addPreferencesFromResource(R.xml.main_preference);
        mBNRCategory = (PreferenceGroup) findPreference("category_bnr");
        mAuthPreference = findPreference("pref_auth");
        mBackupPreference = findPreference("pref_backup");
        mDeletePreference = findPreference("pref_delete");
        mRestorePreference = findPreference("pref_restore");

        // The cast relies on the XML entry "sync_description" being a BNRDescriptionPreference.
        bnrDescriptionPreference = (BNRDescriptionPreference) findPreference("sync_description");
        bnrDescriptionPreference.setListener(listener);
        mAuthPreference.setOnPreferenceClickListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        info = menu.findItem(MENU_ID);
        // A new info item is added each time the menu is built; invalidateOptionsMenu in onResume
        // rebuilds the menu, so its visibility follows checkAccount.
        info = menu.add(0, MENU_ID, 0, getString(R.string.info));

        if (!checkAccount()) {
            info.setVisible(false);
        } else {
            info.setVisible(true);
        }

        info.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity; the event is always passed on to super as well.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
        } else if (item.getItemId() == MENU_ID) {

            Intent intent = new Intent();
            intent.setClass(KnoxBNRApplication.getAppContext(), InfoActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        LOG.d(TAG, "KnoxMainFragment:onReusme");
        // Re-adds the category, then notifyDataSetChanged forces the list to redraw with the
        // current preference state.
        showPreference(mBNRCategory, getPreferenceScreen(), true);
        ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
        // Rebuilds the options menu so the info item reflects the current account state.
        getActivity().invalidateOptionsMenu();
        updateUIPrefs();
    }

    @SuppressLint("NewApi")
    private void updateUIPrefs(){
        // The backup title and the delete title are both format strings filled with the translated
        // container name.
        String formatText = getString(R.string.pref_backup_title);
        String insertTextKnoxName = BNRUtils.getTranslatedContainerName();
        String title = String.format(formatText, insertTextKnoxName);

        String deleteformatText = getString(R.string.delete_backup);
        String deletetitle = String.format(deleteformatText, insertTextKnoxName);
        String restoreFormatText,restoreInsertText1;
        String summary,prefix,date=null;
        // The two branches use different format resources: the first gets only the cloud name, the
        // second gets the cloud name and the container name.
        if (BNRUtils.isSecBrandAsGalaxy("CscFeature_Common_ReplaceSecBrandAsGalaxy") && (MetaManager.getInstance(KnoxBNRApplication.getAppContext()).isSecureFolder())) {
            //getString of restore summary for specific to japan
            restoreFormatText = getString(R.string.pref_restore_summary_jpn);

            //samsung_cloud string for the insert text
            restoreInsertText1 = getString(BNRUtils.getStringId(R.string.samsung_cloud));
            restoreFormatText = String.format(restoreFormatText, restoreInsertText1);
        } else {
            restoreFormatText = getString(R.string.pref_restore_summary);

            //samsung_cloud string for the insert text
            restoreInsertText1 = getString(BNRUtils.getStringId(R.string.samsung_cloud));
            restoreFormatText = String.format(restoreFormatText, restoreInsertText1, BNRUtils.getTranslatedContainerName());
        }

        summary = String.format(restoreFormatText, restoreInsertText1);

        prefix = getString(R.string.last_backed_up);
        // Time of the last backup stored under the key "system". Example: 0 skips getDate and
        // shows the "never" string; a non-zero time that getDate maps to null also shows "never".
        long previousBackup = BNRUtils.getBackupCompletionTime(getActivity(), "system");
        if (previousBackup != 0) {
            date = BNRUtils.getDate(previousBackup);
        }
        LOG.d("KnoxBNR","KnoxMainFragment:initUI::Date::"+date);
        if (previousBackup == 0 || date == null)
            date = getString(R.string.never);

        // Fills the "last backed up" format with either the date or "never", and uses the result
        // as the backup summary in both branches.
        prefix = String.format(prefix, date);
        //Backup Preference
        if(!checkAccount()){//account not added
            SpannableString sstr = new SpannableString(title);
            // Context.getColor needs API 23, which is why the method is annotated with
            // SuppressLint NewApi.
            sstr.setSpan(new ForegroundColorSpan(KnoxBNRApplication.getAppContext().getColor(R.color.dimmed)),0, sstr.length(), 0);
            mBackupPreference.setTitle(sstr);
            mBackupPreference.setSummary(prefix);
            mBackupPreference.setEnabled(false);
            mBackupPreference.setSelectable(false);
            //Restore Preference
            sstr = new SpannableString(KnoxBNRApplication.getAppContext().getString(R.string.restore_backup));
            sstr.setSpan(new ForegroundColorSpan(KnoxBNRApplication.getAppContext().getColor(R.color.dimmed)),0, sstr.length(), 0);
            mRestorePreference.setTitle(sstr);
            mRestorePreference.setSummary(summary);
            mRestorePreference.setEnabled(false);
            mRestorePreference.setSelectable(false);
            //Delete Preference
            sstr = new SpannableString(deletetitle);
            sstr.setSpan(new ForegroundColorSpan(KnoxBNRApplication.getAppContext().getColor(R.color.dimmed)),0, sstr.length(), 0);
            mDeletePreference.setTitle(sstr);

            mDeletePreference.setEnabled(false);
            mDeletePreference.setSelectable(false);

            //To set different layout to the account preference

            mAuthPreference.setLayoutResource(R.layout.add_account_layout);
            mAuthPreference.setIcon(R.drawable.list_icon_create);
            mAuthPreference.setTitle(R.string.add_account);
            mAuthPreference.setSummary(BNRUtils.getStringId(R.string.add_account_details));
            mAuthPreference.setOnPreferenceClickListener(this);
            PreferenceCategory prefCat=(PreferenceCategory)findPreference("category_bnr");
            sstr = new SpannableString(KnoxBNRApplication.getAppContext().getString(R.string.pref_category_bnr));
            sstr.setSpan(new ForegroundColorSpan(KnoxBNRApplication.getAppContext().getColor(R.color.text_gray_color)),0, sstr.length(), 0);
            // The category title is tinted gray in this state, and reset to plain text in the
            // account-present branch.
            prefCat.setTitle(sstr);

        } else{//account present
            // With an account, titles are plain, the entries are enabled and selectable, and click
            // listeners are attached.
            mBackupPreference.setTitle(title);
            mBackupPreference.setSummary(prefix);
            mBackupPreference.setEnabled(true);
            mBackupPreference.setSelectable(true);
            mBackupPreference.setOnPreferenceClickListener(this);
            mRestorePreference.setTitle(R.string.restore_backup);
            mRestorePreference.setSummary(summary);
            mRestorePreference.setEnabled(true);
            mRestorePreference.setSelectable(true);
            mRestorePreference.setOnPreferenceClickListener(this);
            //Delete Preference
            mDeletePreference.setTitle(deletetitle);
            mDeletePreference.setEnabled(true);
            mDeletePreference.setSelectable(true);
            mDeletePreference.setOnPreferenceClickListener(this);
            //To set different layout to the account added preference
            mAuthPreference.setLayoutResource(R.layout.account_added);
            Account acc = CommonUtil.getSamsungAccount(KnoxBNRApplication.getAppContext());

            // The summary shows the account name when one is returned; otherwise only a log line
            // is written.
            if(acc != null)
                mAuthPreference.setSummary(acc.name);
            else
                LOG.f(TAG, "Account is null");

            mAuthPreference.setTitle(BNRUtils.getStringId(R.string.samsung_account));
            bnrDescriptionPreference.setEnabled(true);
            PreferenceCategory prefCat=(PreferenceCategory)findPreference("category_bnr");
            prefCat.setTitle(KnoxBNRApplication.getAppContext().getString(R.string.pref_category_bnr));
        }
    }

    //Handles clicks on the backup, restore, account and delete preferences
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The action code is read once per click, and every branch below uses this snapshot.
        int action = MetaManager.getInstance(getActivity()).getAction();
        LOG.f(TAG, "Clicked Preference ? " + preference.getKey()+ "  Action ? " + action);

        // When offline, only the toast is shown and no screen opens.
        if(!BNRUtils.isConnected(KnoxBNRApplication.getAppContext())){
            if(mToastMsg==null){
                mToastMsg = Toast.makeText(getActivity(),getString(R.string.network_fail), Toast.LENGTH_LONG);
            }
            // isShown keeps the toast from showing again while it is still on screen.
            if (mToastMsg != null && !mToastMsg.getView().isShown()) {
                mToastMsg.show();
            }
        } else {
            // When validation fails, confirmPassword is called with 1 for backup, 4 for restore
            // and 3 for delete, and the requested screen is not opened.
            Boolean isValid = CommonUtil.checkAccountValidation(KnoxBNRApplication.getAppContext());
            LOG.f(TAG, "[SA is valid] : "+isValid);

            // Each click is routed by comparing it against the preference references kept from
            // init.
            if (preference.equals(mBackupPreference)) {
                if (!isValid) {
                    CommonUtil.confirmPassword(getActivity(), 1);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("is_backup", true);
                    intent.setClass(KnoxBNRApplication.getAppContext(), KnoxActivity.class);
                    startActivity(intent);
                }
            } else if (preference.equals(mRestorePreference)) {
                if (!isValid) {
                    CommonUtil.confirmPassword(getActivity(), 4);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("is_backup", false);
                    intent.setClass(KnoxBNRApplication.getAppContext(), KnoxActivity.class);
                    // Before restore opens, an action code of 0 or 5 is replaced with 4; any other
                    // code is left as it is.
                    if (action == 0 ||
                            action == 5) {
                        MetaManager.getInstance(getActivity()).setAction(4);
                    }
                    startActivity(intent);
                }
            } else if (preference.equals(mAuthPreference)) { // Auth layout click
                // The account screen is launched only when CommonUtil.checkAccount returns true.
                if ( CommonUtil.checkAccount(getActivity())) {
                    launchSA();
                }
            } else if (preference.equals(mDeletePreference)) {
                if (!isValid) {
                    CommonUtil.confirmPassword(getActivity(), 3);
                } else {
                    String main;
                    // Delete is blocked with a toast for action codes -1 and 1, each with its own
                    // message; any other code opens ManageStorageActivity.
                    if (action == -1) {
                        main = KnoxBNRApplication.getAppContext().getString(R.string.toast_unable_to_delete_during_backup);
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), main, Toast.LENGTH_SHORT).show();
                        } else {
                            LOG.f(TAG, "Context is null");
                        }
                    } else if (action == 1) {
                        main = KnoxBNRApplication.getAppContext().getString(R.string.toast_unable_to_delete);
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), main, Toast.LENGTH_SHORT).show();
                        } else {
                            LOG.f(TAG, "Context is null");
                        }

                    } else {
                        Intent intent = new Intent(KnoxBNRApplication.getAppContext(), ManageStorageActivity.class);
                        startActivity(intent);
                    }
                }
            }
        }
        // Always returns true, so every click counts as handled.
        return true;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; it runs before super so that the activity is
        // still reachable.
        unregisterActionCompletionReceiver();
        super.onDestroy();
    }

    // Utility methods
    private void showPreference(Preference pref, PreferenceGroup preferenceGroup, boolean isShow) {
        // Does nothing when either argument is null, such as a category that findPreference did
        // not find.
        if (preferenceGroup == null || pref == null)
            return;

        if (isShow) {
            preferenceGroup.addPreference(pref);
        } else {
            preferenceGroup.removePreference(pref);
        }
    }

    /**
     * Registers for the same seven actions that the receiver's switch handles.
     */
    private void registerActionCompletionReceiver() {
        IntentFilter IF = new IntentFilter();
        IF.addAction("com.samsung.knox.bnr.ACTION_BACKUP_CANCELLED");
        IF.addAction("com.samsung.knox.bnr.ACTION_BACKUP_COMPLETED");
        IF.addAction("com.samsung.knox.bnr.ACTION_BACKUP_FAILED");
        IF.addAction("com.samsung.knox.bnr.ACTION_RESTORE_CANCELLED");
        IF.addAction("com.samsung.knox.bnr.ACTION_RESTORE_COMPLETED");
        IF.addAction("com.samsung.knox.bnr.ACTION_RESTORE_FAILED");
        IF.addAction("com.samsung.knox.bnr.ACTION_LASTBACKUP_TIME_UPDATED");
        getActivity().registerReceiver(actionCompletetionReceiver, IF);
    }

    private void unregisterActionCompletionReceiver() {
        getActivity().unregisterReceiver(actionCompletetionReceiver);
    }

    /**
     * updateUIPrefs runs at once; the description refresh is posted only when the view exists, so
     * it is skipped before onCreateView or after the view is destroyed.
     */
    public void refresh() {
        View v = getView();
        updateUIPrefs();
        if (v != null) {
            v.post(onCompletionRefreshJob);
        }
    }

    /**
     * True exactly when CommonUtil.getSamsungAccount returns a non-null account.
     */
    public boolean checkAccount() {
        Account account = CommonUtil.getSamsungAccount(KnoxBNRApplication.getAppContext());
        if (account == null)
            return false;
        else return true;
    }

    /**
     * Starts the account settings intent only if AccountManager holds at least one account of the
     * given type; otherwise nothing happens.
     */
    public void launchSA(){
        AccountManager accountmanager = AccountManager.get(KnoxBNRApplication.getAppContext());
        Account[] accountArr = accountmanager.getAccountsByType("com.osp.app.signin");
        if (accountArr.length > 0) {
            final Intent intent = new Intent("com.solvalor.action.samsungaccount.accountsetting");
            startActivity(intent);
        }
    }


}
