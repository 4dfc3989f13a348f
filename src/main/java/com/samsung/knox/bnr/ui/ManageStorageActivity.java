/*
 * Lets the user pick backed-up packages held on the server and delete them. On resume it registers
 * a StatusReceiver with BNRManager and requests device details; each server answer comes back
 * through onResponse, which refreshes the list, reports errors or finishes after a delete.
 * Selection reaches deletableItems from two places: row taps arrive through
 * ManageStorageListAdapter's callback, and the select-all checkbox arrives through
 * onCheckedChanged. The delete menu item is shown only while isDataPresent is set. Deleting first
 * checks the network, then confirms in a dialog, then sets MetaManager's delete-in-progress flag,
 * which the response paths clear.
 */
package com.samsung.knox.bnr.ui;

import android.Manifest;
import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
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
import com.samsung.knox.bnr.server.data.BackupDetails;

import java.util.ArrayList;
import java.util.List;

public class ManageStorageActivity extends BaseActivity implements
		ManageStorageListAdapter.OnBackupItemSelectedListener, StatusReceiver.ResponseListener,
		CompoundButton.OnCheckedChangeListener {
	private ListView mListView;
	private Context mContext;
	private View progressLayout;
	/**
	 * True only while at least one item is selected; it controls the delete menu item and the
	 * title count.
	 */
	private boolean isDataPresent = false;
	/**
	 * Can be the adapter's own list, because the adapter passes that list to
	 * onBackupItemsSelected, so changes here and in the adapter affect the same list.
	 */
	private List<BackupDetails> deletableItems = null;
	private CheckBox selectAllBox;
	private StatusReceiver receiver = null;
	private BNRManager bnrManager;
	private View noDataView = null;
	private Dialog mDialog;
	private TextView titleTextView;
	private TextView allTxtView;
	private ManageStorageListAdapter mAdapter;
	private static final String TAG = ManageStorageActivity.class
			.getSimpleName();

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_cloud_storage_fragment);
		bnrManager = BNRManager.getInstance(this);
		mContext = getApplicationContext();
		mListView = (ListView) findViewById(R.id.manage_storage_items);
		noDataView = findViewById(R.id.manage_storage_txt_no_items);
		progressLayout = findViewById(R.id.manage_storage_layout_progress);
		TextView headerView = (TextView) findViewById(R.id.manage_storage_header);
		// Picks one of two header backgrounds by exact, case-insensitive match on Build.MODEL.
		boolean isGrace = Build.MODEL.equalsIgnoreCase("SM-N930");
		headerView
				.setBackground(getDrawable(isGrace ? R.drawable.backup_packages_txt_bg_grace
						: R.drawable.backup_packages_txt_bg_non_grace));
		String backup_package = getString(R.string.backup_packages);
		String summary = String.format(backup_package,
				BNRUtils.getTranslatedContainerName());
		headerView.setText(summary);
		setCustomView();
		getActionBar().setHomeButtonEnabled(true);
		// DialogManager is given a listener through a static call; onResume sets it again so
		// dialog actions keep routing to this activity.
		DialogManager.setListener(listener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.manage_storage_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		LOG.d(TAG, "OnResume");
		// With an account, the screen loads its data; without one, it starts adding an account,
		// and onActivityResult finishes the activity if that is canceled.
		Account account = CommonUtil.getSamsungAccount(this);
		if (account != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
					LOG.f(TAG, "READ_PHONE_STATE Permission is not given ");
					// finish() does not return from this method, so the receiver setup and
					// reinitiate below still run in this case.
					finish();
				}
			}
			// The receiver is created once and reused across resumes; setReceiver points its
			// callbacks at this activity each time.
			if (receiver == null)
				receiver = new StatusReceiver(new Handler());
			receiver.setReceiver(this);
			DialogManager.setListener(listener);
			reinitiate();
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_DENIED) {
					LOG.f(TAG, "Account Permission are not given ");
					// Accounts Permission is not given
					finish();
				} else {
					CommonUtil.addSamsungAccount(this);
				}
			} else {
				CommonUtil.addSamsungAccount(this);
			}

		}
		titleTextView
				.setText(getString(R.string.manage_storage_select_backup_items));
		// Resets select-all on every resume, because reinitiate clears the selection.
		selectAllBox.setChecked(false);
		// A delete confirmation left open from before a pause is dropped, since the data is being
		// reloaded.
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (menu != null) {
			// The delete action is both disabled and hidden while nothing is selected;
			// invalidateOptionsMenu calls elsewhere make this method run again.
			menu.findItem(R.id.menu_manage_storage_delete)
					.setEnabled(isDataPresent);
			menu.findItem(R.id.menu_manage_storage_delete).setVisible(
					isDataPresent);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		LOG.f(TAG, "on back pressed");
		// super is not called, so the activity does not finish here; back-key finishing and
		// selection clearing happen in onKeyDown.
		bnrManager.removeReceiver(this.getClass().getSimpleName());
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.menu_manage_storage_delete) {
			// Delete is skipped if a delete is already in progress, which stops a second request
			// while one is pending.
			if (isDataPresent && deletableItems != null && !isFinishing()
					&& !MetaManager.getInstance(mContext).isDeleteInProgess()) {
				// On Wi-Fi the confirmation shows at once; otherwise mobile-network checks decide
				// between a toast and a DialogManager dialog.
				if (CommonUtil.isWiFiConnected(KnoxBNRApplication
						.getAppContext())) {
					showAlert();
				} else {
					checkOtherStatusOfMobileNetwork();
				}

			}
		} else if (item.getItemId() == android.R.id.home) {
			setResult(RESULT_CANCELED);
			bnrManager.removeReceiver(this.getClass().getSimpleName());
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	private void showAlert() {
		mDialog = new AlertDialog.Builder(this)
				.setMessage(
						deletableItems.size() > 1 ? getString(
								R.string.delete_package,
								deletableItems.size()) : getString(R.string.delete_single_package))
						.setPositiveButton(R.string.manage_storage_menu_delete,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										mDialog.dismiss();
										// The flag is set before the request so that
										// showErrorToast, reached from the error responses, knows
										// a delete failed.
										MetaManager.getInstance(mContext)
												.setDeleteInProgess(true);
										showProgress();
										// Select-all is locked during the delete so the selection
										// cannot change while the request is running.
										selectAllBox.setEnabled(false);
										selectAllBox.setClickable(false);
										if (deletableItems != null)
											bnrManager
													.deleteServerItems(deletableItems);
									}
								}).setNegativeButton(android.R.string.cancel, null)
								.create();
		mDialog.show();
	}

	/**
	 * Check other status of mobile network
	 */
	protected void checkOtherStatusOfMobileNetwork() {
		if (CommonUtil.isFlightMode(KnoxBNRApplication.getAppContext())) {
			ShowToast(getString(R.string.toast_flight_mode_enable));

		} else if (BNRUtils.isMobileDataOff(KnoxBNRApplication.getAppContext())) {

			ShowToast(getString(R.string.toast_mobile_data_off));
		} else if (CommonUtil.isRoaming(KnoxBNRApplication.getAppContext())) {
			if(!CommonUtil.isRoamingOn(KnoxBNRApplication.getAppContext())){
				ShowToast(getString(R.string.toast_roaming_disable));
			} else {
				DialogManager.showDialogByID(this, 3, null);
			}		
		} else if (BNRUtils.isReachToDataLimit(KnoxBNRApplication
				.getAppContext())) {
			DialogManager.showDialogByID(this, 5, null);
		} else if (BNRUtils.isNoSignal(KnoxBNRApplication.getAppContext())) {
			DialogManager.showDialogByID(this, 7, null);
		} else {
			DialogManager.showDialogByID(this, 8, null);
		}
	}

	private void ShowToast(String text) {
		Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Show progress bar
	 */
	private void showProgress() {
		progressLayout.setVisibility(View.VISIBLE);
		// The list is hidden while loading; refreshData or onResponse makes it visible again.
		mListView.setVisibility(View.GONE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request code 2 is the account-login result; any result except RESULT_OK closes the
		// screen.
		case 2:
			if (resultCode == RESULT_OK) {
				LOG.d(TAG, "Samsung Account added");
			} else if (resultCode == RESULT_CANCELED) {
				LOG.d(TAG, "Samsung Account Login : cancelled");
				finish();
			} else {
				LOG.d(TAG,
						"Samsung Account Login : other reasons" + " requestCode "
								+ requestCode + " resultCode " + resultCode);
				finish();
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onResponse(final int ResultCode, final Bundle result) {
		// Every response ends the progress state, whatever the code.
		progressLayout.setVisibility(View.GONE);
		// After a delete succeeds, the toast uses the DeleteListSize count (1 gives the singular
		// text), RESULT_OK is set, and the screen closes.
		if (ResultCode == 212) {
			noDataView.setVisibility(View.GONE);
			if (result != null) {
				int deletedKeys = result.getInt("DeleteListSize");
				if (deletedKeys == 1)
					Toast.makeText(
							this,
							getString(R.string.manage_storage_selected_backup_pkg_deleted),
							Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(
							this,
							getString(
									R.string.manage_storage_selected_backup_multiple_pkgs_deleted,
									deletedKeys), Toast.LENGTH_SHORT).show();
			}
			setResult(RESULT_OK);
			bnrManager.removeReceiver(this.getClass().getSimpleName());
			finish();
		} else if (ResultCode == 213) {
			boolean isEmpty = false;
			if (result != null) {
				isEmpty = result.getBoolean("isEmpty", false);
			}
			if (isEmpty) {
				mListView.setVisibility(View.GONE);
				noDataView.setVisibility(View.VISIBLE);
				selectAllBox.setVisibility(View.GONE);
				allTxtView.setVisibility(View.GONE);
				isDataPresent = false;
				if (deletableItems != null)
					deletableItems.clear();
				this.invalidateOptionsMenu();
			} else {
				reinitiate();
			}
			showErrorToast();
		} else if (ResultCode == 100) {
			MetaManager.getInstance(mContext).setDeleteInProgess(false);
			isDataPresent = false;
			if (deletableItems != null)
				deletableItems.clear();
			refreshData();
		} else if (ResultCode == 101
				|| ResultCode == 309) {
			isDataPresent = false;
			mListView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			selectAllBox.setVisibility(View.GONE);
			allTxtView.setVisibility(View.GONE);
			showErrorToast();
		}
		// Runs after every branch so the title matches the selection that is left.
		setTitleText();
	}

	@Override
	public void onBackupItemsSelected(List<BackupDetails> backupItems) {
		isDataPresent = false;
		deletableItems = backupItems;
		// isDataPresent becomes true only for a non-null, non-empty list.
		isDataPresent = (deletableItems != null && deletableItems.size() > 0) ? true
				: false;
		// The first selection shows and enables select-all and hides the up arrow.
		if (!isSelectAllVisible()) {
			getActionBar().setDisplayHomeAsUpEnabled(false);
			selectAllBox.setVisibility(View.VISIBLE);
			selectAllBox.setClickable(true);
			selectAllBox.setEnabled(true);
			selectAllBox.setFocusable(true);
		}
		if (mListView != null) {
			// The first visible position and its pixel offset are read and applied again so the
			// list does not jump while it updates.
			final int index = mListView.getFirstVisiblePosition();
			final View v = mListView.getChildAt(0);
			final int i = (v == null) ? 0 : v.getTop();
			mListView.setSelectionFromTop(index, i);
		}
		int size = 0;
		List<BackupDetails> backupDetailList = MetaManager.getInstance(mContext)
				.getBackupDetails();
		if (backupDetailList != null)
			size = backupDetailList.size();
		if (deletableItems != null) {
			// Select-all follows the selection. If all 5 of 5 are chosen, it becomes checked. If 2
			// of 5 are chosen, the listener is detached first so that unchecking the box does not
			// run onCheckedChanged and clear the 2 chosen items.
			if (size == deletableItems.size())
				selectAllBox.setChecked(true);
			else if (deletableItems.size() == 0)
				selectAllBox.setChecked(false);
			else if (deletableItems.size() > 0) {
				selectAllBox.setOnCheckedChangeListener(null);
				selectAllBox.setChecked(false);
				selectAllBox.setOnCheckedChangeListener(this);
			}
		}

		setTitleText();
		this.invalidateOptionsMenu();

	}

	private void setTitleText() {
		titleTextView
				.setText(isDataPresent && deletableItems != null && deletableItems.size() > 0 ? "" + deletableItems.size()
						: getString(R.string.manage_storage_select_backup_items));
	}

	private void reinitiate() {
		showProgress();
		isDataPresent = false;
		// The selection is dropped because the reload builds new adapter data.
		deletableItems = null;
		this.invalidateOptionsMenu();
		selectAllBox.setEnabled(false);
		selectAllBox.setClickable(false);
		titleTextView.setClickable(false);
		titleTextView.setEnabled(false);
		BNRManager bnrManager = BNRManager.getInstance(this);
		// The receiver is registered under the class's simple name; removeReceiver uses that same
		// key when the screen leaves.
		bnrManager.setReceiver(this.getClass().getSimpleName(), receiver);
		// The result arrives later in onResponse.
		bnrManager.getDeviceDetails();
	}

	@SuppressLint("NewApi")
	private void refreshData() {
		List<BackupDetails> backupDetailsList = MetaManager.getInstance(
				ManageStorageActivity.this).getBackupDetails();
		if (backupDetailsList == null || backupDetailsList.size() <= 0) {
			mListView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			selectAllBox.setVisibility(View.GONE);
			allTxtView.setVisibility(View.GONE);
			// A null adapter clears the ListView when setAdapter runs below.
			mAdapter = null;
		} else {
			mListView.setVisibility(View.VISIBLE);
			selectAllBox.setVisibility(View.VISIBLE);
			selectAllBox.setEnabled(true);
			selectAllBox.setClickable(true);
			selectAllBox.setFocusable(true);
			titleTextView.setEnabled(true);
			titleTextView.setClickable(true);
			allTxtView.setVisibility(View.VISIBLE);
			MetaManager.getInstance(mContext).setDeleteInProgess(false);
			OnClickListenerForTitle();
			selectAllBox.setOnCheckedChangeListener(this);
			// The adapter gets a copy of the list, but the BackupDetails objects are shared, so
			// clearing their checked state also clears it in MetaManager's objects.
			List<BackupDetails> backupDetails = new ArrayList<BackupDetails>();
			backupDetails.addAll(MetaManager
					.getInstance(ManageStorageActivity.this)
					.getBackupDetails());
			for (BackupDetails bd : backupDetails) {
				bd.setItemChecked(false);
			}
			mAdapter = new ManageStorageListAdapter(backupDetails,
					ManageStorageActivity.this,
					ManageStorageActivity.this);
		}
		// Uses the new isDataPresent and deletableItems values set by the caller.
		setTitleText();
		mListView.setAdapter(mAdapter);
		this.invalidateOptionsMenu();
	}

	@Override
	protected void onDestroy() {
		// Closes any open DialogManager dialog so it does not outlive the activity.
		DialogManager.cancelDialog();
		super.onDestroy();
		LOG.i(TAG, "ManageStorageActivity:onDestroy");
	}

	private DialogManager.DialogListener listener = new DialogManager.DialogListener() {

		@SuppressLint("NewApi")
		@Override
		public void onAction(int dialogType, int action) {
			LOG.f(TAG, "onAction, dialogType :" + dialogType + " ,action :"
					+ action);
			// Only action 1 is handled. Dialog types 3 and 8 lead on to the delete confirmation;
			// types 1, 2 and 4 only show a toast.
			if (action == 1) {
				if (dialogType == 1) {

					ShowToast(getString(R.string.toast_flight_mode_enable));
				} else if (dialogType == 2) {

					ShowToast(getString(R.string.toast_mobile_data_off));

				} else if (dialogType == 4) {
					ShowToast(getString(R.string.toast_roaming_disable));
				} else if (dialogType == 3) {
					showAlert();
				} else if (dialogType == 8) {
					showAlert();
				}

			}
		}

	};

	private void showErrorToast() {
		// The toast appears only when a delete was pending, and the flag is cleared so the same
		// failure is reported once.
		if (MetaManager.getInstance(mContext).isDeleteInProgess()) {
			MetaManager.getInstance(mContext).setDeleteInProgess(false);
			// No connection gives the network-failure text; a connection that is present gives the
			// server text.
			if (!BNRUtils.isConnected(mContext))
				Toast.makeText(mContext, getString(R.string.network_fail),
						Toast.LENGTH_LONG).show();
			else
				Toast.makeText(mContext,
						getString(R.string.not_connect_to_server),
						Toast.LENGTH_LONG).show();
		}
	}

	@SuppressLint("InflateParams")
	private void setCustomView() {
		// The custom action-bar view holds select-all, the title and the "all" label; those fields
		// are assigned here, which is why later code uses them without null checks.
		final View v = getLayoutInflater().inflate(
				R.layout.manage_storage_delete_backup_custom_layout, null);
		selectAllBox = (CheckBox) v
				.findViewById(R.id.manage_storage_item_check_box);
		titleTextView = (TextView) v
				.findViewById(R.id.manage_storage_action_bar_title);
		allTxtView = (TextView) v
				.findViewById(R.id.manage_storage_select_all_txt);
		OnClickListenerForTitle();
		selectAllBox.setOnCheckedChangeListener(this);
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(v);
	}

	private void OnClickListenerForTitle() {
		titleTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the title toggles select-all, but only while the box is visible.
				if (isSelectAllVisible()) {
					selectAllBox.setChecked(!selectAllBox.isChecked());
				}
			}
		});
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView,
			final boolean isChecked) {
		// This works on MetaManager's list directly, unlike refreshData, so the checked state set
		// here lives on in its objects.
		List<BackupDetails> bds = MetaManager.getInstance(mContext).getBackupDetails();
		if (deletableItems == null)
			deletableItems = new ArrayList<BackupDetails>();
		if (buttonView.getId() == selectAllBox.getId()) {
			for (int i = 0; i < bds.size(); i++) {
				bds.get(i).setItemChecked(isChecked);
				if(isChecked){
					// The contains check stops a duplicate when select-all is checked over items
					// that were already tapped.
					if (!deletableItems.contains(bds.get(i))){
						deletableItems.add(bds.get(i));
					}
				} else {
					deletableItems.remove(bds.get(i));
				}
				isDataPresent = (deletableItems.size() > 0) ? true : false;
				// A new adapter is set over the changed list; the adapter's getView adds checked
				// items to its own list.
				mAdapter = new ManageStorageListAdapter(
						bds, ManageStorageActivity.this, ManageStorageActivity.this);
				mListView.setAdapter(mAdapter);
				this.invalidateOptionsMenu();
			}
		}
		// The count is shown only after checking. Unchecking always goes back to the prompt text.
		titleTextView.setText(isChecked && isDataPresent && deletableItems.size() > 0 ? ""
				+ deletableItems.size()
				: getString(R.string.manage_storage_select_backup_items));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Back closes the screen only when nothing is selected. When select-all is visible,
			// back instead clears the selection, rebuilds the list and consumes the key by
			// returning true.
			if (!selectAllBox.isChecked() && !isDataPresent) {									
				setResult(RESULT_CANCELED);
				finish();
			} else if (isSelectAllVisible()) {
				selectAllBox.setChecked(false);
				isDataPresent = false;
				deletableItems.clear();
				refreshData();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private boolean isSelectAllVisible() {
		return selectAllBox.getVisibility() == View.VISIBLE ? true : false;
	}

}
