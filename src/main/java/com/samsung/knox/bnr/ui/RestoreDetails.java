/*
 * Shows the restorable backups as a preference list and records which backup the user picks. The
 * outer fragment swaps its activity's content to a base layout and hosts a ListPreferenceFragment
 * in the fragment container, saving and restoring that child under one key across recreation. The
 * child turns each BackupDetails from MetaManager into a clickable preference keyed by its list
 * index and highlights the currently selected index. On a click it writes the choice back to
 * MetaManager and pops the back stack. On resume it checks for a Samsung account and, lacking one,
 * either prompts to add it or finishes the activity.
 */
package com.samsung.knox.bnr.ui;

import android.Manifest;
import android.accounts.Account;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.knox.bnr.BNRUtils;
import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.MetaManager;
import com.samsung.knox.bnr.R;
import com.samsung.knox.bnr.auth.common.CommonUtil;
import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.server.data.BackupDetails;

import java.util.List;

/**
 * The restore detail fragment, where the list of restorable backups is
 * presented with title and summary.
 */
public class RestoreDetails extends PreferenceFragment {

    /**
     * Shared by the outer and nested fragment, so both log under the outer class's simple name.
     */
    public static String TAG = RestoreDetails.class.getSimpleName();

    /**
     * Create an instance of meta file and place holder for list fragment
     * instance.
     */
    public MetaManager metaManager = null;
    private ListPreferenceFragment fragment;

    /**
     * Initializes the meta manager, sets the content layout and loads the
     * list fragment into its container.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the hosting activity's whole content view, which must supply the R.id.fragment
        // container used below.
        getActivity().setContentView(R.layout.base_list_layout);
        metaManager = MetaManager.getInstance(KnoxBNRApplication.getAppContext());
        // After recreation the saved child is looked up by the key written in onSaveInstanceState;
        // both places must use the same "restore_list_fragment" string.
        if (savedInstanceState != null) {
            fragment = (ListPreferenceFragment) getFragmentManager()
                    .getFragment(savedInstanceState, "restore_list_fragment");
        }
        if (fragment == null) {
            fragment = new ListPreferenceFragment();
        }
        getFragmentManager().beginTransaction().replace(R.id.fragment,
                fragment).commit();
    }

    /**
     * Places the instance of list fragments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores a reference to the current child fragment so onCreate can reuse it instead of
        // creating a new one.
        getFragmentManager().putFragment(outState, "restore_list_fragment",
                fragment);
    }

    /**
     * Reports the home item as handled.
     *
     * @see (android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home item is reported as consumed without any action; every other item returns
            // false so other handlers can process it.
            case android.R.id.home:
                return true;
            default:
                return false;
        }
    }

    public static class ListPreferenceFragment extends PreferenceFragment implements
            Preference.OnPreferenceClickListener {

        /**
         * Define screen instance and meta file instance as null, and
         * initialize empty string to append id.
         */
        PreferenceScreen screen = null;
        /**
         * Assigned in onCreateView; onPreferenceClick reads it, so clicks depend on the view
         * having been created first.
         */
        public MetaManager mMetaManager = null;
        /**
         * Appended to the loop index to turn it into a preference key, e.g. 3 becomes "3".
         */
        String empty = "";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LOG.f(TAG, "ListPreferenceFragment : onCreate");
            // Load the preferences from XML resource.
            addPreferencesFromResource(R.xml.info_preference);
            // screen must be found here, before onCreateView adds one preference per backup to it.
            screen = (PreferenceScreen) findPreference("detail_screen");
        }

        /**
         * Adds a preference for each backup, highlighting the selected device.
         *
         * @return View
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            LOG.f(TAG, "ListPreferenceFragment : onCreateView");
            View view = super.onCreateView(inflater, container, savedInstanceState);
            mMetaManager = MetaManager.getInstance(view.getContext());
            List<BackupDetails> backupDetailList = mMetaManager.getBackupDetails();
            for (int i = 0; i < backupDetailList.size(); i++) {
                BackupDetails device = backupDetailList.get(i);
                Preference prefrence = new Preference(view.getContext());
                prefrence.setLayoutResource(R.layout.restore_details_layout);
                String containerName = device.getKnoxName();
                if (containerName.toLowerCase().contains("secure")) {
                    containerName = KnoxBNRApplication.getAppContext().getString(R.string.container_name);
                }
                // Unlike the spinner adapter's format, there is no space before the parenthesis.
                String title = device.getAlias() + "(" + containerName + ")";
                // The whole title gets a foreground color span: the selected color for the stored
                // index, the other color for every other row.
                if (i == mMetaManager.getSelectedDeviceIndex(KnoxBNRApplication.getAppContext())) {
                    SpannableString ss = new SpannableString(title);
                    ss.setSpan(new ForegroundColorSpan(getContext().getColor(R.color.item_selected_dropdown)), 0, title.length(), 0);
                    prefrence.setTitle(ss);
                } else {
                    SpannableString ss = new SpannableString(title);
                    ss.setSpan(new ForegroundColorSpan(getContext().getColor(R.color.item_notselected_dropdown)), 0, title.length(), 0);
                    prefrence.setTitle(ss);
                }
                String date = BNRUtils.getDate(device.getBackupTime());
                prefrence.setSummary(date);
                // onPreferenceClick parses this key back with Integer.parseInt, so it must stay a
                // plain decimal index.
                prefrence.setKey(i + empty);
                prefrence.setOnPreferenceClickListener(this);
                screen.addPreference(prefrence);
            }
            return view;
        }

        /**
         * Asks for a Samsung account if none is present, or closes the
         * activity when the accounts permission is denied.
         */
        @Override
        public void onResume() {
            super.onResume();
            Account account = CommonUtil.getSamsungAccount(getActivity());
            if (account == null) {
                LOG.f(TAG, "Account is null");
                // From Android M, GET_ACCOUNTS is a runtime permission; if it is denied the
                // activity is closed, otherwise the add-account flow starts. Older versions skip
                // the check and go straight to adding the account.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permissionCheck = ContextCompat.checkSelfPermission(
                            getActivity(), Manifest.permission.GET_ACCOUNTS);
                    if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                        LOG.f(TAG, "Permission are not given ");
                        getActivity().finish();
                    } else {
                        CommonUtil.addSamsungAccount(getActivity());
                    }
                }
                else {
                    CommonUtil.addSamsungAccount(getActivity());
                }
            }
        }

        /**
         * Handles preference clicks for list of restore group list.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The key was set to the backup's list index in onCreateView, e.g. "1" gives 1.
            int deviceSelected = Integer.parseInt(preference.getKey());
            // Clicking the already selected backup only raises the same-device flag; a different
            // backup updates the stored index and clears the flag.
            if (mMetaManager.getSelectedDeviceIndex(KnoxBNRApplication.getAppContext()) == deviceSelected) {
                mMetaManager.setSameDeviceSelected(true);
            } else {
                mMetaManager.setSelectedIndex(KnoxBNRApplication.getAppContext(), deviceSelected);
                mMetaManager.setSameDeviceSelected(false);
                LOG.f(TAG, "preference.getKey() :  " + preference.getKey());
            }
            // Returns to the previous screen after any click; true tells the framework the click
            // was handled.
            getFragmentManager().popBackStack(); // implicitly pop the back stack.
            return true;
        }

        /**
         * Logs the back stack entry count when the fragment is destroyed.
         */
        @Override
        public void onDestroy() {
            // The back stack count is read before super.onDestroy, for logging only.
            int count = getFragmentManager().getBackStackEntryCount();
            LOG.f(TAG, "onDestory Count :" + count);
            super.onDestroy();
        }
    }
}
