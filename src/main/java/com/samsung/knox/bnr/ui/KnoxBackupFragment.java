/*
 * Shows a preference screen with one checkable row per installed backup source, and lets the user
 * start a manual backup or switch auto-backup on and off. Both actions first pass
 * runtime-permission and account checks. A manual backup is handed to the backup manager, and its
 * numeric result codes come back through onResponse, which updates one reused ProgressDialog, the
 * row states and the menu. State lives in the meta manager singleton and is shared with the
 * background side: action, backup type, progress values, failure flags, the hide flag and a
 * Handler. onResume reads that state to rebuild the screen after the user leaves and returns
 * during or after a backup.
 */
package com.samsung.knox.bnr.ui;

import android.Manifest;
import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.knox.bnr.BNRManager;
import com.samsung.knox.bnr.BNRUtils;
import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.MetaManager;
import com.samsung.knox.bnr.R;
import com.samsung.knox.bnr.StatusReceiver;
import com.samsung.knox.bnr.auth.common.CommonUtil;
import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.autobackup.AutoBackupUtil;
import com.samsung.knox.bnr.db.DBHelper;
import com.samsung.knox.bnr.ui.permission.PermissionDialogView;
import com.samsung.knox.bnr.util.KnoxUsageStore;
import com.samsung.knox.bnr.util.ReflectionUtil;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts both as the status-receiver listener, which gets backup result codes, and as the row click
 * listener, which gets selection changes from each CustomBackupItemPreference.
 */
public class KnoxBackupFragment extends PreferenceFragment implements
        StatusReceiver.ResponseListener, UIPreferenceClickListener {
    private static final String TAG = "KnoxBackupFragment";
    /**
     * Menu id used both when adding the action-bar backup item and when matching it in
     * onPrepareOptionsMenu and onOptionsItemSelected.
     */
    private static final int MENU_ID = 2;
    private static final int MSG_REMOVE_LOCAL_PRG_DIALOG = 1000;
    /**
     * Dialog type ids for the private showDialogByID below. Each picks one of its branches. They
     * are separate from the small numeric ids given to DialogManager.showDialogByID.
     */
    private static final int MSG_SHOW_SERVER_STORAGE_DIALOG = 1004;
    private static final int MSG_SHOW_BACKUP_FAILED_DIALOG = 1005;
    private static final int MSG_SHOW_PERMISSION_RATIONALE = 1006;
    /**
     * Key of the preference category in backup_preference. initUI adds one row per installed
     * source into this category.
     */
    private static final String BACKUP_ITEM_KEY = "backup_item";
    private List<String> mSourceList;
    /**
     * Keyed by source name. Only installed sources get an entry, so lookups for other sources
     * return null, and callers check for that before using a row.
     */
    private HashMap<String, CustomBackupItemPreference> mSourcePreferenceMap;
    private MetaManager mMetaManager;
    private Context mContext;
    private int num_locked_notes = 0;
    /**
     * The single progress dialog reused for every backup phase. It is set to null after each
     * dismissal so that onResume and the response handlers can tell whether one exists.
     */
    ProgressDialog mProgressDialog;
    private Dialog mDialog;
    StatusReceiver mReceiver;
    PreferenceCategory prefCategory;
    BNRManager bnrManager;
    private MenuItem button;
    TextView backupButton;
    private LinearLayout backupButtonLayout;
    Preference mAutoBackup;
    View mainLayout;

    /**
     * Sets the action to 2 before asking the manager to cancel. The later result code 1 or 3 then
     * sees action 2 and takes the cancel path: code 1 skips a second cancel, and code 3 shows the
     * cancelled toast instead of the error dialog. The running dialog is then replaced by a
     * spinner.
     */
    DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            LOG.f(TAG, "Cancel button click");
            mMetaManager.setAction(2);
            bnrManager.cancelBackup();
            showCancelDialog();
        }
    };

    NotificationCompat.Builder mBuilder;
    /**
     * Taken from the fragment arguments in onCreate. They are only read in onResume, when the meta
     * manager reports a failed operation, to pick which failure dialog appears.
     */
    private boolean isNetworkFailed = false;
    private boolean isMemoryError = false;
    private Toast mToastMsg = null;
    /**
     * Server free space in bytes, taken from the arguments and passed on to the storage dialog
     * when isMemoryError is set.
     */
    private Long serverSpace = 0L;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
            if (mMetaManager.getAction() != -1) {
                setEnablePreference(true);
                setLastBackupTime();
            }
        }
    };

    /**
     * Runs when Hide is pressed. The dialog is always dismissed, but the backup moves to the
     * background only while progress is still below max.
     */
    DialogInterface.OnClickListener hideButtonListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(mProgressDialog != null){
                boolean _isCloudProgress = false;
                LOG.f(TAG, "Hide button click" + ":" + mProgressDialog.getProgress());
                // The completed dialog sets progress equal to max, so Hide there only closes it.
                // The initial indeterminate dialog has progress 0 and the default max of 100, so 0
                // < 100 counts as still running.
                if (mProgressDialog.getProgress() < mProgressDialog.getMax()) {
                    _isCloudProgress = true;
                }
                mProgressDialog.dismiss();
                mProgressDialog = null;
                if (_isCloudProgress) {
                    Context context = KnoxBNRApplication.getAppContext();
                    if (context != null) {
                        LOG.d("KnoxBNR", "starting notification service - Backup");
                        Intent intent = new Intent(context, NotificationService.class);
                        intent.putExtra("is_Backup", true);
                        intent.putExtra("processSource", mMetaManager.getProcessedSource());
                        // The notification service takes over progress display using the current
                        // processed source. The hide flag and handler tell onResume and the
                        // background side to refresh through the handler. Removing this fragment's
                        // receiver stops responses reaching a dialog that no longer exists.
                        context.startService(intent);
                        mMetaManager.setHideClicked(true);
                        mMetaManager.setHandler(handler);
                        bnrManager.removeReceiver(KnoxBackupFragment.class.getSimpleName());
                    } else {
                        LOG.f(TAG, "context null");
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.i(TAG, "onCreate");
        setHasOptionsMenu(true);
        mContext = getActivity();
        mMetaManager = MetaManager.getInstance(mContext);
        bnrManager = BNRManager.getInstance(mContext);
        addPreferencesFromResource(R.xml.backup_preference);
        // onDestroy clears the listener, so onResume registers it again.
        DialogManager.setListener(listener);
        prefCategory = (PreferenceCategory) findPreference(BACKUP_ITEM_KEY);
        initUI();
        // All three arguments are optional. Without a bundle the flags stay false and serverSpace
        // stays 0.
        if ((getArguments() != null)) {
            isNetworkFailed = getArguments().getBoolean("isNetworkFail", false);
            isMemoryError = getArguments().getBoolean("isMemoryError", false);
            serverSpace = getArguments().getLong("server_available_space", 0);
        }
        mAutoBackup = (TwoStatePreference) findPreference("pref_autobackup");
        String autobackup_desc = KnoxBNRApplication.getAppContext().getString(BNRUtils.getStringId(R.string.auto_backup_dialog_message));
        // DecimalFormat with pattern "0" formats 1 as "1". That text fills the placeholder in
        // smaller_than_x_gb, which becomes the second summary line under the auto-backup
        // description.
        String aFormattedStr = new DecimalFormat("0").format(1);
        String smaller_than_x_gb = String.format(KnoxBNRApplication.getAppContext().getString(R.string.smaller_than_x_gb), aFormattedStr);
        mAutoBackup.setSummary(autobackup_desc
                + "\n"
                + smaller_than_x_gb);
        ((TwoStatePreference) mAutoBackup).setChecked(BNRUtils.getAutoBackupStatus(KnoxBNRApplication.getAppContext()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        String formatText = KnoxBNRApplication.getAppContext().getString(R.string.pref_backup_title);
        String insertTextKnoxName = BNRUtils.getTranslatedContainerName();
        String title = String.format(formatText, insertTextKnoxName);
        getActivity().getActionBar().setTitle(title);
        mainLayout = inflater.inflate(R.layout.knox_backup_data_select_layout, container, false);
        backupButtonLayout = (LinearLayout)mainLayout.findViewById(R.id.backup_button);
        backupButton = (TextView)mainLayout.findViewById(R.id.backup_restore_button);
        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                LOG.f(TAG, "[Button Clicked] ? startBackup");
                // The mobile-data preference is reset to false on every press. It becomes true
                // again only through dialog types 3 and 8 in the listener, just before
                // startBackup.
                BNRUtils.saveMobileDataPreference(KnoxBNRApplication.getAppContext(), false);
                // From API 23 permissions are requested at runtime. The calendar permission is
                // only requested when the calendar source, mAppList[1], is selected for backup.
                if (Build.VERSION.SDK_INT >= 23) {
                    boolean result = false;
                    if (BNRUtils.getSelectionBackup(KnoxBNRApplication.getAppContext(), MetaManager.mAppList[1])) {
                        result = handleRuntimePermissions(
                                new String[] {
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_PHONE_STATE,
                                        Manifest.permission.READ_CALENDAR,
                                        Manifest.permission.GET_ACCOUNTS
                                }, 1001);
                    } else {
                        result = handleRuntimePermissions(
                                new String[] {
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_PHONE_STATE,
                                        Manifest.permission.GET_ACCOUNTS
                                }, 1001);
                    }
                    // A false result means a permission request or the settings dialog is pending.
                    // For request code 1001, onRequestPermissionsResult later resumes the flow by
                    // calling checkInitialConditionsAndStartBackup.
                    if (result) {
                        LOG.f(TAG, "All Permisison are granted");
                        Boolean isValid = CommonUtil.checkAccountValidation(KnoxBNRApplication.getAppContext());
                        LOG.f(TAG, "[SA is valid] : " + isValid);
                        if(!isValid) {
                            // If the account is not valid, the backup does not start. Instead the
                            // password confirmation flow is opened with mode 4.
                            CommonUtil.confirmPassword(getActivity(), 4);
                        } else {
                            checkInitialConditionsAndStartBackup();
                        }
                    }
                } else {
                    // Below API 23 permissions are granted at install, so only the account check
                    // applies.
                    Boolean isValid = CommonUtil.checkAccountValidation(KnoxBNRApplication.getAppContext());
                    LOG.f(TAG, "[SA is valid] : " + isValid);
                    if(!isValid) {
                        CommonUtil.confirmPassword(getActivity(), 4);
                    } else {
                        checkInitialConditionsAndStartBackup();
                    }
                }
            }
        });
        return mainLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.post(new Runnable() {
            @Override
            public void run() {
                View v = view.findViewById(R.id.switchWidget);
                if (v != null) {
                    Switch autobackupSwitch = (Switch) v;
                    autobackupSwitch.setChecked(
                            BNRUtils.getAutoBackupStatus(KnoxBNRApplication.getAppContext()));
                    autobackupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton bu, boolean check) {
                            if (mAutoBackup != null) {
                                switchStateChanged(check);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Turning the switch on goes through the same permission check as a manual backup, using
     * request code 1002, before auto-backup is scheduled. Turning it off clears the stored status
     * and stops the manager at once.
     */
    protected void switchStateChanged(boolean isChecked) {
        if (isChecked) {
            if (Build.VERSION.SDK_INT >= 23) {
                boolean result = false;
                if (BNRUtils.getSelectionBackup(KnoxBNRApplication.getAppContext(), MetaManager.mAppList[1])) {
                    result = handleRuntimePermissions(
                            new String[] {
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_PHONE_STATE,
                                    Manifest.permission.READ_CALENDAR,
                                    Manifest.permission.GET_ACCOUNTS
                            }, 1002);
                } else {
                    result = handleRuntimePermissions(
                            new String[] {
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_PHONE_STATE,
                                    Manifest.permission.GET_ACCOUNTS
                            }, 1002);
                }
                if (result) {
                    startAutoBackup();
                } else {
                    // When permissions are pending or refused, the switch is turned back off. If
                    // the request later succeeds, onRequestPermissionsResult starts auto-backup
                    // for code 1002.
                    View v = getView().findViewById(R.id.switchWidget);
                    if (v != null) {
                        Switch autobackupSwitch = (Switch) v;
                        autobackupSwitch.setChecked(false);
                    }
                }
            } else {
                startAutoBackup();
            }
        } else {
            BNRUtils.setAutoBackupStatus(KnoxBNRApplication.getAppContext(), false);
            AutoBackupUtil.stopAutoBackupManager(KnoxBNRApplication.getAppContext());
        }
        // The usage entry records the state the user asked for, ON or OFF. It does not record
        // whether the permission check let it take effect.
        if (mMetaManager.isSecureFolder()) {
            KnoxUsageStore.CONTAINER_USAGE_API.updateKnoxSettingsDb(getActivity(),
                    String.valueOf(ReflectionUtil.getMyUserId()),
                    "AUTO_BACKUP",
                    isChecked ? "ON"
                            : "OFF");
        }
    }

    /**
     * Compares the source's resource id against each known string id in turn and returns the
     * matching description. A label that matches none returns an empty string, so its summary
     * starts with a bare newline.
     */
    public String getDescText(String label) {
        String descText = "";
        if (mMetaManager.getResID(label) == R.string.documents) {
            descText = KnoxBNRApplication.getAppContext().getString(R.string.documents_desc);
        } else if (mMetaManager.getResID(label) == R.string.contacts) {
            descText = KnoxBNRApplication.getAppContext().getString(R.string.contacts_desc);
        } else if (mMetaManager.getResID(label) == R.string.memo) {
            descText = KnoxBNRApplication.getAppContext().getString(R.string.memo_desc);
        } else if (mMetaManager.getResID(label) == R.string.note) {
            descText = KnoxBNRApplication.getAppContext().getString(R.string.snote_desc);
        } else if (mMetaManager.getResID(label) == R.string.calendar) {
            descText = KnoxBNRApplication.getAppContext().getString(R.string.calendar_desc);
        } else if (mMetaManager.getResID(label) == R.string.photos) {
            descText = KnoxBNRApplication.getAppContext().getString(R.string.photos_desc);
        } else if (mMetaManager.getResID(label) == BNRUtils.getStringId(R.string.samsungnote)) {
            descText = KnoxBNRApplication.getAppContext().getString(R.string.samsung_notes_desc);
            // The notes description gets a second line here. getLockedNotesSummary depends on this
            // exact layout, description then newline then locked text, to find the part to colour
            // red.
            descText = descText + "\n" + getResources().getString(R.string.locked_notes_description);
        } else if (mMetaManager.getResID(label) == R.string.videos) {
            descText = KnoxBNRApplication.getAppContext().getString(R.string.videos_desc);
        } else if (mMetaManager.getResID(label) == R.string.audio) {
            descText = KnoxBNRApplication.getAppContext().getString(R.string.music_desc);
        } else if (mMetaManager.getResID(label) == R.string.knox_settings) {
            if (mMetaManager.isSecureFolder()) {
                descText = KnoxBNRApplication.getAppContext().getString(
                        R.string.securefolder_desc);
            } else {
                descText = KnoxBNRApplication.getAppContext().getString(
                        BNRUtils.getStringId(R.string.knoxsettings_desc));
            }
            LOG.f(TAG, descText);
        } else if (mMetaManager.getResID(label) == R.string.application_list) {
            if (MetaManager.getInstance(KnoxBNRApplication.getAppContext())
                    .isSubUserBackupSupported()) {
                descText = KnoxBNRApplication.getAppContext().getString(
                        R.string.application_desc_subuser);
            } else {
                descText = KnoxBNRApplication.getAppContext().getString(R.string.application_desc);
            }
        }
        return descText;
    }

    /**
     * Colours only the locked-notes line red. The span starts one past the notes description,
     * skipping the newline, and runs for the length of the locked text. For example, lengths 20
     * and 15 give the span 21 to 36. The last-backup line after it stays uncoloured.
     */
    private Spannable getLockedNotesSummary(String summary){
        Spannable colouredSummary = new SpannableString(summary);
        int startLen = KnoxBNRApplication.getAppContext().getString(R.string.samsung_notes_desc)
                .length();
        int endLen = KnoxBNRApplication.getAppContext().getString(R.string.locked_notes_description)
                .length();
        colouredSummary.setSpan(new ForegroundColorSpan(KnoxBNRApplication.getAppContext()
                .getColor(R.color.red_color)), (startLen + 1),
                (startLen + 1 + endLen), 0);
        return colouredSummary;
    }

    /**
     * Creates one preference row for each source whose package is installed, sets its title and
     * its description plus last-backup summary, and shares the resulting map with the meta
     * manager. mSourceList and mSourcePreferenceMap are used by every later loop, so this must run
     * before them.
     */
    private void initUI() {
        mMetaManager.initValidEntryList();
        mSourceList = mMetaManager.getSourceList();
        String summaryFormat = KnoxBNRApplication.getAppContext().getString(R.string.last_backed_up);
        mSourcePreferenceMap = new HashMap<String, CustomBackupItemPreference>();
        for (String source : mSourceList) {
            // Sources whose package is not installed get no row and no map entry. The other loops
            // skip them through null checks.
            if(mMetaManager.isInstalledApplication(mMetaManager.getSourcePackageMap().get(source))){
                LOG.f(TAG, "Init UI, Key :" + source);
                CustomBackupItemPreference checkPref = new CustomBackupItemPreference(mContext, 0);
                checkPref.setData(this, source);
                String title = (KnoxBNRApplication.getAppContext().getString(mMetaManager.getResID(source)));
                // The settings row takes its title from the container name. A name that contains
                // "secure", in any case, uses a dedicated string. Otherwise the fixed product word
                // in the title is replaced by the translated container name.
                if (source.equalsIgnoreCase("KNOX_SETTINGS")) {
                    String containerName = BNRUtils.getKnoxName();
                    LOG.f(TAG, "Container Name " + containerName);
                    if (containerName.toLowerCase(Locale.getDefault()).contains("secure")) {
                        title = KnoxBNRApplication.getAppContext().getString(R.string.secure_folder_settings);
                    }else{
                        title = title.replace("Knox", BNRUtils.getTranslatedContainerName());
                    }
                }
                checkPref.setTitle(title);
                String insertText = "";
                long backupTime = BNRUtils.getBackupCompletionTime(mContext, source);
                // A stored completion time of 0 means this source has never finished a backup, so
                // the "never" string is shown instead of a date.
                if (backupTime == 0) {
                    insertText = KnoxBNRApplication.getAppContext().getString(R.string.never);
                } else {
                    insertText = BNRUtils.getDate(backupTime);
                }
                String descText = getDescText(source);
                checkPref.setData(this, source);
                prefCategory.addPreference(checkPref);
                mSourcePreferenceMap.put(source, checkPref);
                String summary = String.format(summaryFormat, insertText);
                // A summary has two lines: the source description, then the last-backup line built
                // from the last_backed_up format.
                summary = descText + "\n" + summary;
                if(mSourcePreferenceMap.get(source) != null) {
                    if (mMetaManager.getResID(source) == BNRUtils.getStringId(R.string.samsungnote)) {
                        mSourcePreferenceMap.get(source).setSummary(getLockedNotesSummary(summary));
                    }else{
                        mSourcePreferenceMap.get(source).setSummary(summary);
                    }
                }
                // The same map object is passed on every pass, so the meta manager ends up holding
                // every row added in this loop.
                MetaManager.getInstance(KnoxBNRApplication.getAppContext()).setSourcePreferenceMap(
                        mSourcePreferenceMap);
            }
        }
        // Refreshes the menu so the backup item's enabled state matches the current selection.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Rebuilds every row summary from the latest stored completion times, the same way initUI
     * does. It does nothing when the fragment is detached, because it reads resources through the
     * activity.
     */
    private void setLastBackupTime() {
        Activity activity = getActivity();
        if(activity != null) {
            String summaryFormat = getActivity().getResources().getString(
                    R.string.last_backed_up);
            for (String source : mSourceList) {
                String descText = getDescText(source);
                String insertText = "";
                long backupTime = BNRUtils.getBackupCompletionTime(mContext,
                        source);
                if (backupTime == 0) {
                    insertText = KnoxBNRApplication.getAppContext().getString(
                            R.string.never);
                } else {
                    insertText = BNRUtils.getDate(backupTime);
                }
                String summary = String.format(summaryFormat, insertText);
                summary = descText + "\n" + summary;
                if (mSourcePreferenceMap.get(source) != null) {
                    if (mMetaManager.getResID(source) == BNRUtils.getStringId(R.string.samsungnote)) {
                        mSourcePreferenceMap.get(source).setSummary(getLockedNotesSummary(summary));
                    } else {
                        mSourcePreferenceMap.get(source).setSummary(summary);
                    }
                }
            }
        }
    }

    /**
     * Enables or disables the row of each installed source together. Rows are disabled while a
     * backup runs so the selection cannot change mid-backup.
     */
    private void setEnablePreference(Boolean value) {
        for (String source : mSourceList) {
            if (mSourcePreferenceMap.get(source) != null)
                mSourcePreferenceMap.get(source).setEnabled(value);
        }
    }

    /**
     * Posted to the button's queue so it runs after the current layout pass. It enables the bottom
     * button, and the menu item if one exists, only when some source is selected. Otherwise it
     * dims the button to 40 percent opacity.
     */
    private void refreshBackupVisibility() {
        if (backupButton != null) {
            backupButton.post(new Runnable() {
                @Override
                public void run() {
                    boolean isPresent = areItemsSelected();
                    backupButton.setEnabled(isPresent);
                    backupButton.setAlpha(isPresent ? 1f : 0.4f);
                    if (button != null) {
                        button.setEnabled(isPresent);
                    }
                }
            });
        }
    }

    /**
     * Returns true when the first installed source with a stored selection flag is found. It
     * returns false when the list is empty or nothing is selected.
     */
    private boolean areItemsSelected() {
        boolean isPresent = false;
        for (String source : mSourceList) {
            if (mSourcePreferenceMap.get(source) != null &&
                    BNRUtils.getSelectionBackup(mContext, source)) {
                isPresent = true;
                break;
            }
        }
        return isPresent;
    }

    @Override
    public void onResume() {
        super.onResume();
        Account account = CommonUtil.getSamsungAccount(mContext);
        if (account != null) {
            // A single StatusReceiver is created for the fragment's life and reused. Attaching
            // this fragment as its listener again is what routes onResponse here.
            if (mReceiver == null) {
                mReceiver = new StatusReceiver(new Handler());
            }
            mReceiver.setReceiver(this);
            DialogManager.setListener(listener);
            if (!mMetaManager.getHideClicked()) {
                LOG.f(TAG, "on Resume, Action: " + mMetaManager.getAction()
                        + " ");
                // Action -1 with type 100 is the state startBackup sets. This screen's backup is
                // still running, so the receiver is registered again and the rows are disabled.
                if (mMetaManager.getAction() == -1
                        && mMetaManager.getBackupType() == 100) {
                    bnrManager.setReceiver(getClass().getSimpleName(), mReceiver);
                    setEnablePreference(false);
                    // The manager is asked to send code 210 only while the meta manager reports
                    // the service as active.
                    if (mMetaManager.getServiceActive()) {
                        bnrManager.sendResponse(210, null);
                    }
                    if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                        LOG.i(TAG, "onResume:mMetaManager.getAction()=BACKUP:progressdialog not null");
                        mProgressDialog.show();
                    } else if (mProgressDialog == null && mBuilder == null) {
                        LOG.i(TAG, "onResume:mMetaManager.getAction()=BACKUP:progressdialog + mbuilder null");
                        // The dialog is chosen from the stored progress. Max and current both at 0
                        // means nothing has been measured yet, so the indeterminate dialog is
                        // shown. Current at or above max, for example 10 and 10, gives the
                        // finished dialog. Anything else, for example max 10 and current 4, gives
                        // the running cloud progress dialog.
                        float max = mMetaManager.getMaxRelativeBackupProgress();
                        float current = mMetaManager.getCurrentProgress();
                        if (max == 0 && current == 0) {
                            showInitialProgressDialog();
                        } else if (current >= max) {
                            showCompletedProgressDialog(max);
                        } else {
                            showCloudProgressDialog(max, current);
                        }
                    }
                } else if (mMetaManager.getAction() == -1
                        && mMetaManager.getBackupType() == 102) {
                    setEnablePreference(false);
                } else if (mMetaManager.getAction() == 0) {
                    // Action 0: notification 1 is cancelled. On API 23 and up, the screen closes
                    // if the phone-state permission has been revoked.
                    NotificationManager notificationMgr = ((NotificationManager) getActivity()
                            .getSystemService(Context.NOTIFICATION_SERVICE));
                    notificationMgr.cancel(1);
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
                            LOG.f(TAG, "READ_PHONE_STATE Permission is not given ");
                            getActivity().finish();
                        }
                    }
                    boolean isFailure = MetaManager.getInstance(
                            KnoxBNRApplication.getAppContext()).getOperationFailValue();
                    setEnablePreference(true);
                    LOG.d("KnoxBNR", "KnoxBackupFragment- on Resume - isFailure:" + isFailure);
                    if (isFailure) {
                        // The failure flag is cleared as soon as it is read, so the failure dialog
                        // appears only once and not again on the next resume.
                        MetaManager.getInstance(KnoxBNRApplication.getAppContext()).setOperationFail(
                                false);
                        // Failure dialogs are checked in order: a storage error from the arguments
                        // first, then a network failure from the arguments or the meta manager,
                        // then the stored error status.
                        if (isMemoryError) {
                            Bundle bundleValue = new Bundle();
                            bundleValue.putLong("server_available_space", serverSpace);
                            LOG.f(TAG, "serverSpace is: " + serverSpace);
                            showDialogByID(MSG_SHOW_SERVER_STORAGE_DIALOG, bundleValue);
                        } else if (isNetworkFailed || mMetaManager.getNetworkFailState()) {
                            mMetaManager.setNetworkFailState(false);
                            Bundle b = new Bundle();
                            b.putString("Title", KnoxBNRApplication.getAppContext().getString(
                                    R.string.backup_failed_dialog_header));
                            b.putBoolean("isBackup", true);
                            DialogManager.showDialogByID(getActivity(), 9, b);
                        } else {
                            // Status 325 goes to DialogManager type 13. Status 327 and every other
                            // status use the private backup-failed dialog, which itself shows a
                            // single OK button for 327.
                            if(mMetaManager.getErrorStatus() == 325) {
                                LOG.f(TAG, "show calendar backup fail");
                                Bundle b = new Bundle();
                                b.putBoolean("isBackup", true);
                                DialogManager.showDialogByID(mContext,
                                        13, b);
                            } else if(mMetaManager.getErrorStatus() == 327) {
                                showDialogByID(MSG_SHOW_BACKUP_FAILED_DIALOG, null);
                            } else {
                                showDialogByID(MSG_SHOW_BACKUP_FAILED_DIALOG, null);
                            }
                        }
                        // The error status is reset after its dialog is chosen, so a later failure
                        // does not reuse it.
                        mMetaManager.setErrorStatus(0);
                    } else {
                        setLastBackupTime();
                    }
                }
            } else {
                LOG.f(TAG, "on Resume getHideClicked is true , Action: "
                        + mMetaManager.getAction() + " ");
                // Hide was pressed earlier. While the backup still runs, the handler is installed
                // so that its finish refreshes this screen. Otherwise the notification is
                // cancelled and the rows are enabled.
                if (mMetaManager.getAction() == -1) {
                    mMetaManager.setHandler(handler);
                    setEnablePreference(false);
                } else {
                    NotificationManager notificationMgr = ((NotificationManager) getActivity()
                            .getSystemService(Context.NOTIFICATION_SERVICE));
                    notificationMgr.cancel(1);
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
                            LOG.f(TAG, "READ_PHONE_STATE Permission is not given ");
                            getActivity().finish();
                        }
                    }
                    setEnablePreference(true);
                }
            }
            getActivity().invalidateOptionsMenu();
            hideSoftKeyPad();
        } else {
            // With no account, API 23 and up needs the accounts permission before adding one. If
            // that permission is denied, the activity closes.
            if (Build.VERSION.SDK_INT >= 23) {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_DENIED) {
                    LOG.f(TAG, "Permission are not given " );
                    getActivity().finish();
                } else {
                    CommonUtil.addSamsungAccount(getActivity());
                }
            } else {
                CommonUtil.addSamsungAccount(getActivity());
            }
        }
    }

    /**
     * Hides the soft keyboard for this fragment's window. It does nothing if the input service or
     * the view is missing.
     */
    private void hideSoftKeyPad() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null && getView() != null) {
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    /**
     * The status flag is stored before the manager starts, so anything that reads it sees
     * auto-backup as on.
     */
    private void startAutoBackup() {
        BNRUtils.setAutoBackupStatus(KnoxBNRApplication.getAppContext(), true);
        AutoBackupUtil.startAutoBackupManager(getActivity());
    }

    /**
     * Starts a manual backup of every installed, selected source. It refuses with a toast while
     * action 1 is set. It resets the shared backup state, sets the running action and type,
     * registers the receiver and starts the manager, then shows the indeterminate dialog.
     */
    private void startBackup() {
        LOG.f(TAG, "[Start Backup], KnoxBnR App version 1.2.52");
        // The failure flag is cleared first, so onResume does not show an old failure dialog
        // during this run.
        mMetaManager.setOperationFail(false);
        if (mMetaManager.getAction() == 1) {
            ShowToast(KnoxBNRApplication.getAppContext().getString(
                    R.string.toast_restore_in_progress));
        } else {
            // Shared progress state and flags are reset, and any leftover notification is
            // cancelled through the service's CANCEL_NOTIFICATION action, before the new selection
            // is built.
            mMetaManager.resetBackupFlag();
            mMetaManager.clear();
            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), NotificationService.class);
                intent.setAction("CANCEL_NOTIFICATION");
                getActivity().startService(intent);
            } else {
                LOG.f(TAG, "getActivity() null");
            }
            BackupSelection backupSelection = new BackupSelection();
            // The selection holds each source that is both installed and marked for backup. In the
            // container mode reported by the meta manager, each selected source is also written to
            // the usage store.
            for (String source : mSourceList) {
                if(mMetaManager.isInstalledApplication(mMetaManager.getSourcePackageMap().get(source))){
                    if (BNRUtils.getSelectionBackup(mContext, source)) {
                        backupSelection.setSelection(source);
                        if(mMetaManager.isSecureFolder()) {
                            KnoxUsageStore.CONTAINER_USAGE_API.updateKnoxSettingsDb(getActivity(),
                                    String.valueOf(ReflectionUtil.getMyUserId()),
                                    "BACKUP", source);
                        }
                    }
                }
            }
            // With nothing selected, no backup starts and no dialog appears. Otherwise the action
            // and type are set before startBackUp, so onResume and the handler treat the run as
            // running. The receiver is registered first so early responses are not lost. Clearing
            // the auto-backup state marks the run as manual.
            if (backupSelection.getSelection().size() > 0) {
                mMetaManager.setAction(-1);
                mMetaManager.setBackupType(100);
                bnrManager.setReceiver(getClass().getSimpleName(), mReceiver);
                bnrManager.setSelectionBackup(backupSelection);
                MetaManager.getInstance(mContext).setAutoBackupState(false);
                bnrManager.startBackUp();
                setEnablePreference(false);
                getActivity().invalidateOptionsMenu();
                showInitialProgressDialog();
            }
            // The handler and hide flag are reset even when nothing was selected, so a later
            // response does not go to an old handler.
            mMetaManager.setHandler(null);
            mMetaManager.setHideClicked(false);
        }
    }

    /**
     * Shows the first-phase dialog: horizontal style but indeterminate, with no number or percent
     * text, Hide enabled and Cancel disabled. Code 203 enables Cancel once the real upload
     * progress starts.
     */
    private void showInitialProgressDialog() {
        mProgressDialog = new ProgressDialog(getActivity());
        // -1 means no source is being collected yet, so a connecting title is shown. Any other
        // value is used as the string id of the app name inserted into collecting_data.
        if(mMetaManager.getProcessedSource() == -1) {
            mProgressDialog.setTitle(KnoxBNRApplication.getAppContext().getString(R.string.connecting_to_server));
        } else {
            mProgressDialog.setTitle(
                    KnoxBNRApplication.getAppContext().getString(R.string.collecting_data,
                            getString(
                                    mMetaManager.getProcessedSource())));
        }
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setButton(ProgressDialog.BUTTON_POSITIVE,
                KnoxBNRApplication.getAppContext().getString(R.string.hide)
                        .toUpperCase(BNRUtils.getCurrentLocale()),
                hideButtonListener);
        mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
                KnoxBNRApplication.getAppContext().getString(android.R.string.cancel),
                cancelButtonListener);
        LOG.f(TAG, "showInitialProgressDialog");
        mProgressDialog.setProgressNumberFormat(null);
        mProgressDialog.setProgressPercentFormat(null);
        // Buttons exist only after show, which is why their enabled states are set after it.
        mProgressDialog.show();
        mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Returns true only when every listed permission is granted. Missing permissions the system
     * may still prompt for, or any missing permission on the first attempt, are requested. A
     * permanently refused storage or phone permission opens the settings dialog. A permanently
     * refused accounts or calendar permission only unchecks the matching source row.
     */
    private boolean handleRuntimePermissions(String[] permissions, int requestCode) {
        boolean result = false;
        LOG.f(TAG, "handleRuntimePermissions");
        ArrayList<String> additionalPermissionSet = new ArrayList<String>();
        ArrayList<String> reqPermissions = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this.getActivity(),
                    permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                // shouldShowRequestPermissionRationale is false both before the first prompt and
                // after "never ask again". The first-attempt flag separates these two cases.
                if (FragmentCompat.shouldShowRequestPermissionRationale(this, permissions[i])
                        || BNRUtils.isFirstBackupAttempt(KnoxBNRApplication.getAppContext())) {
                    LOG.f(TAG, "To be requested permission -" + permissions[i]);
                    reqPermissions.add(permissions[i]);
                } else {
                    LOG.f(TAG, "Never ask again is checked for -" + permissions[i]);
                    // Storage and phone state are required for any backup, so they are sent to the
                    // settings dialog. Accounts and calendar only affect their own source:
                    // mAppList[0] for accounts and mAppList[1] for calendar. The selection is
                    // saved as off, and the row is unchecked if it exists.
                    if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE) || permissions[i]
                            .equals(Manifest.permission.READ_PHONE_STATE)) {
                        additionalPermissionSet.add(permissions[i]);
                    } else if (permissions[i].equals(Manifest.permission.GET_ACCOUNTS)) {
                        BNRUtils.saveSelectionBackup(KnoxBNRApplication.getAppContext(),
                                MetaManager.mAppList[0], false);
                        if (mSourcePreferenceMap.get(MetaManager.mAppList[0]) != null) {
                            mSourcePreferenceMap.get(MetaManager.mAppList[0]).setChecked(false);
                        }
                    } else if (permissions[i].equals(Manifest.permission.READ_CALENDAR)) {
                        BNRUtils.saveSelectionBackup(KnoxBNRApplication.getAppContext(),
                                MetaManager.mAppList[1], false);
                        if (mSourcePreferenceMap.get(MetaManager.mAppList[1]) != null) {
                            mSourcePreferenceMap.get(MetaManager.mAppList[1]).setChecked(false);
                        }
                    }
                }
            }
        }
        // The first-attempt flag is cleared once any request is made, so a later refusal counts as
        // permanent. The result stays false, and onRequestPermissionsResult continues with the
        // same request code.
        if (reqPermissions.size() > 0) {
            BNRUtils.setFirstBackupAttempt(KnoxBNRApplication.getAppContext(), false);
            String[] tobeRequested = new String[reqPermissions.size()];
            String[] tobeRequested1 = reqPermissions.toArray(tobeRequested);
            FragmentCompat.requestPermissions(this,
                    tobeRequested1, requestCode);
            reqPermissions.clear();
        } else if (additionalPermissionSet.size() > 0) {
            LOG.f(TAG, "handleRuntimePermissions - [launch settings dialog]");
            final String[] rationalPermissionsArray = new String[additionalPermissionSet.size()];
            ArrayList<String> arrlist = new ArrayList<String>();
            for (int k = 0; k < additionalPermissionSet.size(); k++) {
                rationalPermissionsArray[k] = additionalPermissionSet.get(k);
                arrlist.add(additionalPermissionSet.get(k));
            }
            Bundle data = new Bundle();
            data.putStringArray("revoked_permissions", rationalPermissionsArray);
            // Request code 1002 comes from the auto-backup switch. The flag picks the auto-backup
            // wording in the settings dialog.
            if(requestCode == 1002) {
                data.putBoolean("auto-backup", true);
            } else {
                data.putBoolean("auto-backup", false);
            }
            showDialogByID(MSG_SHOW_PERMISSION_RATIONALE, data);
        } else if (reqPermissions.size() == 0 && additionalPermissionSet.size() == 0) {
            LOG.f(TAG, "handleRuntimePermissions - [All permissions are granted]");
            result = true;
        }
        return result;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(MENU_ID);
        if (item != null) {
            if (areItemsSelected()) {
                item.setEnabled(true);
            } else {
                item.setEnabled(false);
            }
        }
        handleBackupButtonVisibility();
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        LOG.f(TAG, "[onCreateOptionsMenu], Action" + mMetaManager.getAction());
        button = menu.findItem(MENU_ID);
        // The item from findItem is replaced straight away by a newly added one, so the field
        // always refers to the item created here.
        button = menu.add(0, MENU_ID, 0, KnoxBNRApplication.getAppContext().getString(
                R.string.backup_now));
        button.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
        handleBackupButtonVisibility();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            backupButtonLayout.setVisibility(View.GONE);
            button.setVisible(true);
        } else {
            backupButtonLayout.setVisibility(View.VISIBLE);
            button.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Action 0 enables both controls, then refreshBackupVisibility, once posted, applies the
     * selection-based state. Action -1 dims and disables both. Any other action leaves both
     * unchanged.
     */
    private void handleBackupButtonVisibility() {
        if (mMetaManager.getAction() == 0) {
            button.setEnabled(true);
            backupButton.setEnabled(true);
            backupButton.setAlpha(1f);
            refreshBackupVisibility();
        } else if (mMetaManager.getAction() == -1) {
            button.setEnabled(false);
            backupButton.setEnabled(false);
            backupButton.setAlpha(0.4f);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ID) {
            LOG.f(TAG, "onOptionsItemSelected");
            if (Build.VERSION.SDK_INT >= 23) {
                boolean result = false;
                if (BNRUtils.getSelectionBackup(KnoxBNRApplication.getAppContext(), MetaManager.mAppList[1])) {
                    result = handleRuntimePermissions(
                        new String[] {
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.READ_CALENDAR,
                                Manifest.permission.GET_ACCOUNTS
                        }, 1001);
                } else {
                    result = handleRuntimePermissions(
                            new String[] {
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_PHONE_STATE,
                                    Manifest.permission.GET_ACCOUNTS
                            }, 1001);
                }
                if (result) {
                    checkInitialConditionsAndStartBackup();
                }
            } else {
                checkInitialConditionsAndStartBackup();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResponse(int ResultCode, Bundle result) {
        LOG.f(TAG, "onResponse :" + ResultCode + " Action :"
                + mMetaManager.getAction());
        if (ResultCode == 0) {
            // The completion toast gets one extra line when locked notes exist and the notes
            // source was selected. One note uses the single-note text. More than one fills the
            // count into the plural format.
            if (MetaManager.getLockedNotes() > 0 && BNRUtils
                    .getSelectionBackup(mContext, "SAMSUNGNOTE")) {
                if(MetaManager.getLockedNotes() == 1){
                    ShowToast(KnoxBNRApplication.getAppContext().getString(
                            R.string.backup_complete_toast) + "\n" + KnoxBNRApplication.getAppContext()
                            .getString(R.string.num_locked_single_note_toast_description));
                }else{
                    ShowToast(KnoxBNRApplication.getAppContext().getString(R.string.backup_complete_toast)
                            + "\n" + String.format(KnoxBNRApplication.getAppContext()
                            .getString(R.string.num_locked_notes_toast_description),
                            MetaManager.getLockedNotes()));
                }
            } else {
                ShowToast(KnoxBNRApplication.getAppContext().getString(
                        R.string.backup_complete_toast));
            }
            // Action 0 is set before the menu refresh, so handleBackupButtonVisibility enables the
            // controls again.
            mMetaManager.setAction(0);
            getActivity().invalidateOptionsMenu();
            if (mProgressDialog != null) {
                mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            bnrManager.removeReceiver(getClass().getSimpleName());
            mMetaManager.clear();
            mMetaManager.resetBackupFlag();
            setEnablePreference(true);
            setLastBackupTime();
            BNRUtils.saveMobileDataPreference(KnoxBNRApplication.getAppContext(), false);
            // The internal backup cache is emptied only after a successful run.
            BNRUtils.clearDirectory(BNRUtils.BACKUP_CACHE_PATH_INTERNAL);
        } else if (ResultCode == 4) {
            // Code 4 ends the run like success but with no toast, no summary refresh and no cache
            // cleanup.
            mMetaManager.setAction(0);
            mMetaManager.clear();
            mMetaManager.resetBackupFlag();
            setEnablePreference(true);
            getActivity().invalidateOptionsMenu();
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            bnrManager.removeReceiver(getClass().getSimpleName());
            BNRUtils.saveMobileDataPreference(KnoxBNRApplication.getAppContext(), false);
        } else if (ResultCode == 1) {
            // Code 1 re-enables rows without changing the action or removing the receiver. If the
            // action is not 2, the user did not press Cancel, so the manager's cancel is called
            // and the summaries are refreshed.
            mMetaManager.clear();
            mMetaManager.resetBackupFlag();
            setEnablePreference(true);
            if (mMetaManager.getAction() != 2) {
                BNRManager.getInstance(KnoxBNRApplication.getAppContext()).cancelBackup();
                setLastBackupTime();
            }
        } else if (ResultCode == 202) {
            // Updates the running dialog's title, buttons and numbers. It has no effect when the
            // dialog was hidden or dismissed.
            LOG.d("KnoxBNR", "update backup cloud progress");
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.setTitle(KnoxBNRApplication.getAppContext().getString(
                        R.string.backup_progress_msg));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setButton(ProgressDialog.BUTTON_POSITIVE,
                        KnoxBNRApplication.getAppContext().getString(R.string.hide).toUpperCase(BNRUtils.getCurrentLocale()),
                        hideButtonListener);
                mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
                        KnoxBNRApplication.getAppContext().getString(android.R.string.cancel),
                        cancelButtonListener);
                long totalProgress = result.getLong("current_total");
                // current_total is divided by 1024, for example 2048 becomes 2.0.
                // setProgressParams then scales it using the stored size flag.
                float iProgress = totalProgress / 1024f;
                int flag = mMetaManager.getBackupSizeFlag();
                iProgress = mMetaManager.setProgressParams(iProgress, flag);
                String progressParam = mMetaManager.setProgressNumberparams(true);
                mProgressDialog.setProgressNumberFormat(progressParam);
                // ProgressDialog takes ints, so values are multiplied by 100 to keep two decimals.
                // For example, 12.34 becomes progress 1234 out of a max of 5000 for 50.0.
                mProgressDialog.setProgress((int)(iProgress * 100f));
                mProgressDialog.setMax((int)(mMetaManager.getMaxRelativeBackupProgress() * 100f));
            }
        } else if (ResultCode == 203) {
            // Switches the dialog to determinate mode, enables Cancel, and fixes the max used by
            // later code 202 updates.
            LOG.d("KnoxBNR", "Actual cloud progress start");
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.setTitle(KnoxBNRApplication.getAppContext().getString(
                        R.string.backup_progress_msg));
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setProgressPercentFormat(NumberFormat.getPercentInstance());
                mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
                float max = mMetaManager.getMaxBackupProgress();
                max = max / (1024f);
                // One percent of max is added as headroom, at least 1. For example, 512000 / 1024
                // = 500 adds 5 to give 505. A max of 50000 gives 48.83, where (int)0.49 is 0, so 1
                // is added to give 49.83.
                int addition = (int) (0.01f * max);
                if (addition <= 0) {
                    addition = 1;
                }
                max = max + addition;
                float iMax = mMetaManager.computeMax(max, true)[0];
                mMetaManager.setMaxRelativeBackupProgress(iMax);
                String progressParam = mMetaManager.setProgressNumberparams(true);
                mProgressDialog.setProgressNumberFormat(progressParam);
                mProgressDialog.setMax((int)(iMax * 100f));
                mProgressDialog.setProgress(0);
            }
        } else if(ResultCode == 218) {
            // Code 218 puts the dialog back into the indeterminate collecting state for the app
            // whose string id is in appNameResId, as showInitialProgressDialog does. Cancel is
            // disabled again until code 203.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                int appNameResId = result.getInt("appNameResId");
                LOG.f(TAG, "collect-data" + getString(appNameResId));
                mProgressDialog.setTitle(
                        KnoxBNRApplication.getAppContext().getString(R.string.collecting_data,
                                getString(appNameResId)));
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setButton(ProgressDialog.BUTTON_POSITIVE,
                        KnoxBNRApplication.getAppContext().getString(R.string.hide).toUpperCase(BNRUtils.getCurrentLocale()),
                        hideButtonListener);
                mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
                        KnoxBNRApplication.getAppContext().getString(android.R.string.cancel),
                        cancelButtonListener);
                LOG.f(TAG, "showInitialProgressDialog");
                mProgressDialog.setProgressNumberFormat(null);
                mProgressDialog.setProgressPercentFormat(null);
                mProgressDialog.show();
                mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
            }
        } else if (ResultCode == 211) {
            // Code 211 shows the finished dialog only while this screen's backup is still running.
            // The dialog stays until code 0 dismisses it.
            if (mProgressDialog != null && mProgressDialog.isShowing() && mMetaManager.getAction() == -1) {
                float max = mMetaManager.getMaxRelativeBackupProgress();
                showCompletedProgressDialog(max);
            }
        } else if (ResultCode == 2) {
            // Code 2 ends the run and shows the storage dialog built from the response bundle,
            // which is expected to hold server_available_space.
            setEnablePreference(true);
            mMetaManager.setAction(0);
            getActivity().invalidateOptionsMenu();
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            bnrManager.removeReceiver(getClass().getSimpleName());
            showDialogByID(MSG_SHOW_SERVER_STORAGE_DIALOG, result);
        } else if(ResultCode == 3) {
            // Code 3 ends a failed or cancelled run. Action 2, set by the Cancel button, gives the
            // cancelled toast. Any other action shows showErrorDialog.
            LOG.d("KnoxBackupFragment",
                    "KnoxBackupFragment Backup fail- Cancel completed : "
                            + MetaManager.getInstance(KnoxBNRApplication.getAppContext())
                            .getAction());
            if(mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            mMetaManager.clear();
            mMetaManager.resetBackupFlag();
            setEnablePreference(true);
            if(mMetaManager.getAction() == 2){
                ShowToast(KnoxBNRApplication.getAppContext().getString(R.string.toast_backup_cancelled));
            } else {
                LOG.f(TAG, "[Backup Failed] :( , ShowErrorDialog");
                showErrorDialog();
            }
            getActivity().invalidateOptionsMenu();
            bnrManager.removeReceiver(getClass().getSimpleName());
            BNRUtils.saveMobileDataPreference(KnoxBNRApplication.getAppContext(), false);
            // The action is reset to 0 only after the branch above has read it.
            mMetaManager.setAction(0);
        }
        LOG.f(TAG, "onResponse End :" + ResultCode + " Action :" + mMetaManager.getAction());
    }

    @SuppressLint("NewApi")
    private void showErrorDialog(){
        if(mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        Bundle b = new Bundle();
        b.putBoolean("isBackup", true);
        if(BNRUtils.isConnected(KnoxBNRApplication.getAppContext()) && mMetaManager.getErrorStatus() != 323) {
            if (mMetaManager.getErrorStatus() == 325) {
                LOG.f(TAG, "backup failed due to cal permission error");
                DialogManager.showDialogByID(mContext, 13, b);
            } else if(mMetaManager.getErrorStatus() == 327) {
                showDialogByID(MSG_SHOW_BACKUP_FAILED_DIALOG, null);
            } else {
                showDialogByID(MSG_SHOW_BACKUP_FAILED_DIALOG, null);
            }
        } else {
            b.putString("Title", KnoxBNRApplication.getAppContext().getString(
                    R.string.could_not_backup));
            DialogManager.showDialogByID(getActivity(), 9, b);
        }
        mMetaManager.setErrorStatus(0);
    }

    /**
     * Dismisses any dialog already shown, then builds the one for dialogType. The rationale branch
     * shows its dialog itself. The other branches rely on the final check to show mDialog, which
     * may be the previous, already dismissed dialog if none was built.
     */
    private void showDialogByID(int dialogType, Bundle data) {
        if(mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        LOG.f(TAG, "[dialogType] ? " + dialogType);
        if (dialogType == MSG_SHOW_BACKUP_FAILED_DIALOG) {
            // Status 327 gets a single OK button. Every other status gets Retry and Later.
            if(mMetaManager.getErrorStatus() == 327) {
                mDialog = new AlertDialog.Builder(mContext)
                        .setTitle(KnoxBNRApplication.getAppContext().getString(
                                R.string.could_not_backup))
                        .setMessage(KnoxBNRApplication.getAppContext().getString(
                                R.string.unknow_error))
                        .setPositiveButton(
                                KnoxBNRApplication.getAppContext().getString(
                                        android.R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @SuppressLint("NewApi")
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mDialog.dismiss();
                                    }
                                }).create();
            } else {
                mDialog = new AlertDialog.Builder(mContext)
                        .setTitle(KnoxBNRApplication.getAppContext().getString(
                                R.string.could_not_backup))
                        .setMessage(KnoxBNRApplication.getAppContext().getString(
                                R.string.unknow_error))
                        .setPositiveButton(
                                KnoxBNRApplication.getAppContext().getString(
                                        R.string.retry_dialog_button),
                                new DialogInterface.OnClickListener() {
                                    @SuppressLint("NewApi")
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mDialog.dismiss();
                                        // Retry checks connectivity again. Without a connection it
                                        // shows DialogManager type 9. With one it calls
                                        // startBackup directly, skipping the Wi-Fi, roaming and
                                        // data-limit checks in
                                        // checkInitialConditionsAndStartBackup.
                                        if (!BNRUtils.isConnected(KnoxBNRApplication
                                                .getAppContext())) {
                                            Bundle b = new Bundle();
                                            b.putString("Title", KnoxBNRApplication.getAppContext()
                                                    .getString(R.string.backup_failed_dialog_header));
                                            b.putBoolean("isBackup", true);
                                            DialogManager.showDialogByID(getActivity(), 9, b);
                                        } else {
                                            startBackup();
                                        }
                                    }
                                })
                        .setNegativeButton(
                                KnoxBNRApplication.getAppContext().getString(
                                        R.string.later_dialog_button),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mDialog.dismiss();

                                    }
                                })
                        .create();
            }
        } else if (dialogType == MSG_SHOW_SERVER_STORAGE_DIALOG) {
            // Without a bundle only a generic error toast is shown, and mDialog is left as it was.
            if (data != null) {
                long server_space = data.getLong("server_available_space");
                long backupSize = DBHelper.getInstance(getActivity()).getAllBackupItemSize();
                String converted_space = Formatter.formatFileSize(mContext, server_space);
                // The formatted size is split into number and unit by cutting the last three
                // characters, then taking the last two. For example, 1.50 GB gives "1.50" and
                // "GB". Both go into the message separately, next to the formatted local backup
                // size.
                String converted_size = converted_space.subSequence(0,
                        converted_space.length() - 3).toString();
                String converted_units = converted_space.subSequence(converted_space.length() - 2,
                        converted_space.length()).toString();
                String converted_backupSize = Formatter.formatFileSize(mContext,
                        backupSize);
                LOG.i(TAG, "showDialog : 1004Server space is :"
                        + server_space
                        + "backup size is " + converted_backupSize);
                StringBuilder sBuilder = new StringBuilder();
                sBuilder.append(KnoxBNRApplication
                        .getAppContext().getString(R.string.unable_to_backup_dialog_body,
                                converted_backupSize, BNRUtils.getTranslatedContainerName(),
                                converted_size, converted_units));
                String msg_body = sBuilder.toString();
                mDialog = new AlertDialog.Builder(mContext)
                    .setTitle(KnoxBNRApplication.getAppContext().getString(
                            R.string.could_not_backup))
                    .setMessage(msg_body)
                    .setPositiveButton(
                            KnoxBNRApplication.getAppContext().getString(
                                    android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    return;
                                }
                            })
                    .create();
            } else {
                ShowToast(KnoxBNRApplication.getAppContext().getString(R.string.unknow_error));
            }
        } else if (dialogType == MSG_SHOW_PERMISSION_RATIONALE) {

            // The bundle comes from handleRuntimePermissions and always carries the permission
            // array and the auto-backup flag.
            final String[] mPermission = data.getStringArray("revoked_permissions");
            Boolean isAutoBackup = data.getBoolean("auto-backup");
            ArrayList<String> arrlist = new ArrayList<String>();
            // Only the four permissions this screen asks for are passed to the permission view.
            for (String s : mPermission) {
                if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(s)) {
                    arrlist.add(s);
                } else if (Manifest.permission.GET_ACCOUNTS.equals(s)) {
                    arrlist.add(s);
                } else if (Manifest.permission.READ_CALENDAR.equals(s)) {
                    arrlist.add(s);
                } else if (Manifest.permission.READ_PHONE_STATE.equals(s)) {
                    arrlist.add(s);
                }
            }
            String args = "";
            if (isAutoBackup) {
                args = KnoxBNRApplication.getAppContext().getString(R.string.auto_backup);
            } else {
                args = KnoxBNRApplication.getAppContext().getString(R.string.backup_dialog_title);
            }
            // The mode name is wrapped in bold tags, placed into function_permission, and the
            // result is parsed as HTML.
            Spanned text = BNRUtils.fromHtml(KnoxBNRApplication.getAppContext().getString(
                    R.string.function_permission,
                    new StringBuilder("<b>").append(args).append("</b>").toString()).toString());
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    mContext);
            alertDialogBuilder
                    .setTitle(KnoxBNRApplication.getAppContext().getString(
                            R.string.permission_dialog_title))
                    .setView(new PermissionDialogView(mContext)
                            .makePermissionDialogView(arrlist, text))
                    .setPositiveButton(R.string.action_settings,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens this package's app-details settings in a new task so
                                    // the user can grant the permission. A missing settings
                                    // activity is ignored.
                                    try {
                                        dialog.dismiss();
                                        Intent intent = new Intent(
                                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.parse("package:com.samsung.knox.bnr"));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException e) {

                                    }
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int keyCode) {
                                    dialog.dismiss();
                                    // Cancel closes the whole activity, because a backup cannot
                                    // run without these permissions.
                                    getActivity().finish();
                                }
                            });
            mDialog = alertDialogBuilder.create();
            // This dialog cannot be dismissed by back or outside taps, so the user must choose
            // Settings or Cancel.
            mDialog.setCancelable(false);
            mDialog.show();
        }
        // Shows the dialog built by the branches above. For the rationale branch it is already
        // showing, so this does nothing.
        if ((mDialog != null) && (!mDialog.isShowing())) {
            mDialog.show();
        }
    }

    /**
     * Puts the dialog into its finished look: progress equal to max, Cancel hidden and Hide
     * relabelled OK but disabled. It stores max as the current progress so onResume picks this
     * dialog again. Because progress equals max, hideButtonListener treats it as finished.
     */
    private void showCompletedProgressDialog(float max) {
        LOG.d("KnoxBNR", "showCompletedProgressDialog");
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
        }
        mProgressDialog.setTitle(KnoxBNRApplication.getAppContext().getString(
                R.string.backup_progress_msg));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setButton(ProgressDialog.BUTTON_POSITIVE,
                KnoxBNRApplication.getAppContext().getString(R.string.hide).toUpperCase(BNRUtils.getCurrentLocale()),
                hideButtonListener);
        mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
                KnoxBNRApplication.getAppContext().getString(android.R.string.cancel),
                cancelButtonListener);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mMetaManager.setCurrentProgress(max);
        String progressParam = mMetaManager.setProgressNumberparams(true);
        mProgressDialog.setProgressNumberFormat(progressParam);
        mProgressDialog.setMax((int)(max * 100f));
        mProgressDialog.show();
        mProgressDialog.setProgress((int)(max * 100f));
        // Done after show because buttons do not exist earlier. setProgress is also called after
        // show, with the same scaled value as max.
        mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.INVISIBLE);
        mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(
                KnoxBNRApplication.getAppContext().getString(android.R.string.ok));
        mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

    }

    /**
     * Reopens the running dialog after a resume. It takes max and current from the meta manager,
     * scaled by 100, so it matches the values the 202 and 203 updates wrote.
     */
    private void showCloudProgressDialog(float max, float current) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
        }
        mProgressDialog.setTitle(KnoxBNRApplication.getAppContext().getString(
                R.string.backup_progress_msg));
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getText(android.R.string.cancel),
                cancelButtonListener);
        mProgressDialog.setButton(ProgressDialog.BUTTON_POSITIVE,
                KnoxBNRApplication.getAppContext().getString(R.string.hide).toUpperCase(BNRUtils.getCurrentLocale()),
                hideButtonListener);
        mProgressDialog.show();
        LOG.f(TAG, "showCloudProgressDialog");
        String progressParam = mMetaManager.setProgressNumberparams(true);
        mProgressDialog.setProgressNumberFormat(progressParam);
        mProgressDialog.setMax((int)(mMetaManager.getMaxRelativeBackupProgress() * 100f));
        mProgressDialog.setProgress((int)(mMetaManager.getCurrentProgress() * 100f));
    }

    @Override
    public void onDestroy() {
        DialogManager.cancelDialog();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        DialogManager.cancelDialog();
        LOG.f(TAG, "onDestroy");
        bnrManager.removeReceiver(getClass().getSimpleName());
        mMetaManager.setHandler(null);
        DialogManager.setListener(null);
        super.onDestroy();
    }

    /**
     * Replaces the progress dialog with a spinner and no title. The window feature must be
     * requested before show. The spinner stays until a code 1, 3 or other ending response, or the
     * home key, dismisses it.
     */
    private void showCancelDialog() {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setCancelable(false);
        mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(KnoxBNRApplication.getAppContext().getString(
                R.string.cancelling_message));
        mProgressDialog.show();
    }

    @Override
    public void onPreferenceClick(String key, boolean isChecked) {
        BNRUtils.saveSelectionBackup(mContext, key, isChecked);
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Public so the hosting activity can call it. It closes the dialog and unregisters the
     * receiver, and for backup type 100 it starts the notification service, whether the run is
     * still going or not.
     */
    public void handleHomeKeyEvent() {
        LOG.d("KnoxBNR", "Home key - KnoxBackupFragment - handleHomeKeyEvent!");
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        bnrManager.removeReceiver(KnoxBackupFragment.class.getSimpleName());
        if (mMetaManager.getBackupType() == 100) {
            LOG.d("KnoxBNR", "starting notification service - Backup");
            if(getActivity() != null) {
                Intent intent = new Intent(getActivity(), NotificationService.class);
                intent.putExtra("is_Backup", true);
                intent.putExtra("processSource", mMetaManager.getProcessedSource());
                getActivity().startService(intent);
            } else {
                LOG.f(TAG, "getActivity() null");
            }
        }
    }

    /**
     * Receives choices from DialogManager dialogs. Only action 1 is handled. Types 1, 2 and 4 show
     * a toast. Types 3 and 8 allow mobile data and start the backup. Types 5, 7 and 13 do nothing
     * beyond logging.
     */
    private DialogManager.DialogListener listener = new DialogManager.DialogListener() {
        @Override
        @SuppressLint("NewApi")
        public void onAction(int dialogType, int action) {
            LOG.f(TAG, "onAction, dialogType :" + dialogType + " ,action :" + action);
            if (action == 1) {
                if (dialogType == 1) {
                    ShowToast(KnoxBNRApplication.getAppContext().getString(
                            R.string.toast_flight_mode_enable));
                } else if (dialogType == 2) {
                    ShowToast(KnoxBNRApplication.getAppContext().getString(
                            R.string.toast_mobile_data_off));
                } else if (dialogType == 4) {
                    ShowToast(KnoxBNRApplication.getAppContext().getString(
                            R.string.toast_roaming_disable));
                } else if (dialogType == 3) {
                    BNRUtils.saveMobileDataPreference(KnoxBNRApplication.getAppContext(), true);
                    startBackup();
                } else if (dialogType == 5 || dialogType == 7) {

                } else if (dialogType == 8) {
                    BNRUtils.saveMobileDataPreference(KnoxBNRApplication.getAppContext(), true);
                    startBackup();
                } else if (dialogType == 13) {
                    LOG.f(TAG, "cancelled backup");
                }
            }
        }
    };

    /**
     * The first matching condition decides what happens. A running type-102 backup blocks the
     * start. Wi-Fi starts it at once. Flight mode, mobile data off, and roaming with data roaming
     * disabled each show a toast. Roaming with data roaming allowed, the data limit, no signal,
     * and plain mobile data each open a DialogManager dialog: types 3, 5, 7 and 8.
     */
    private void checkInitialConditionsAndStartBackup() {
        if (mMetaManager.getAction() == -1 && mMetaManager.getBackupType() == 102) {
            setEnablePreference(false);
            handleBackupButtonVisibility();
        } else if (CommonUtil.isWiFiConnected(KnoxBNRApplication.getAppContext())) {
            startBackup();
        } else if (CommonUtil.isFlightMode(KnoxBNRApplication.getAppContext())) {
            ShowToast(KnoxBNRApplication.getAppContext().getString(R.string.toast_flight_mode_enable));
        } else if (BNRUtils.isMobileDataOff(KnoxBNRApplication.getAppContext())) {
            ShowToast(KnoxBNRApplication.getAppContext().getString(R.string.toast_mobile_data_off));
        } else if (CommonUtil.isRoaming(KnoxBNRApplication.getAppContext())) {
            if (!CommonUtil.isRoamingOn(KnoxBNRApplication.getAppContext())) {
                ShowToast(KnoxBNRApplication.getAppContext().getString(R.string.toast_roaming_disable));
            } else {
                DialogManager.showDialogByID(getActivity(), 3, null);
            }
        } else if (BNRUtils.isReachToDataLimit(KnoxBNRApplication.getAppContext())) {
            DialogManager.showDialogByID(getActivity(), 5, null);
        } else if (BNRUtils.isNoSignal(KnoxBNRApplication.getAppContext())) {
            DialogManager.showDialogByID(getActivity(), 7, null);
        } else {
            DialogManager.showDialogByID(getActivity(), 8, null);
        }
    }

    /**
     * A toast is built on every call. It is shown only if its view is not already on screen.
     */
    private void ShowToast(String text) {
        mToastMsg = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
        if (mToastMsg != null && !mToastMsg.getView().isShown()) {
            mToastMsg.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        LOG.d("KnoxBNR", "onRequestPermissionsResult:" + grantResults.length);
        // An empty result, as when the prompt is interrupted, counts as not granted.
        boolean result = grantResults.length > 0;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                result = false;
            }
        }
        if (result && requestCode == 1001) {
            checkInitialConditionsAndStartBackup();
        } else if (result && requestCode == 1002) {
            startAutoBackup();
        } else {
            // Starts as true. For storage and then phone, if the permission is still missing, the
            // flag is set from that permission's entry in this result. It becomes false when the
            // permission was not part of this request.
            boolean required = true;
            int index;
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                index = Arrays.asList(permissions).indexOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE);
                if (index == -1) {
                    required = false;
                } else if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    required = true;
                } else {
                    required = false;
                }
            }
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                index = Arrays.asList(permissions).indexOf(
                        Manifest.permission.READ_PHONE_STATE);
                if (index == -1) {
                    required = false;
                } else if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    required = true;
                } else {
                    required = false;
                }
            }
            if (required) {
                LOG.f(TAG, "All required permission granted ");
                // The source list is read again from the meta manager before the optional
                // permissions are handled.
                mSourceList = mMetaManager.getSourceList();
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                    int accountsIndex = Arrays.asList(permissions).indexOf(
                            Manifest.permission.GET_ACCOUNTS);
                    if (accountsIndex != -1
                            && grantResults[accountsIndex] == PackageManager.PERMISSION_DENIED) {
                        BNRUtils.saveSelectionBackup(KnoxBNRApplication.getAppContext(),
                                MetaManager.mAppList[0], false);
                        if (mSourcePreferenceMap.get(MetaManager.mAppList[0]) != null) {
                            mSourcePreferenceMap.get(MetaManager.mAppList[0]).setChecked(false);
                        }
                    }
                }
                if (ContextCompat
                        .checkSelfPermission(this.getActivity(), Manifest.permission.READ_CALENDAR)
                        != PackageManager.PERMISSION_GRANTED) {
                    int index1 = Arrays.asList(permissions).indexOf(
                            Manifest.permission.READ_CALENDAR);
                    LOG.f(TAG,
                            " Calendar Permission is not granted. Present in current list :"
                                    + index1);
                    if (index1 == -1) {
                    } else if (grantResults[index1] == PackageManager.PERMISSION_DENIED) {
                        // Uncheck the calendar item.
                        BNRUtils.saveSelectionBackup(KnoxBNRApplication.getAppContext(),
                                MetaManager.mAppList[1], false);
                        mSourcePreferenceMap.get(MetaManager.mAppList[1]).setChecked(false);
                    }
                }
                // For request code 1001 the backup checks run even if accounts or calendar were
                // refused, because those sources were unchecked above.
                if (requestCode==1001) {
                    checkInitialConditionsAndStartBackup();
                } else if (required && requestCode == 1002) {
                    startAutoBackup();
                }
            } else {
                LOG.d("KnoxBNR",
                        "permission denied, boo! Disable the functionality that depends on this permission.");
                // The switch listener already turned the switch off. This also unchecks the
                // auto-backup preference for request code 1002.
                if (requestCode == 1002) {
                    // restore the state of auto-backup preference
                    ((TwoStatePreference) mAutoBackup).setChecked(false);
                }
            }
        }
    }
}
