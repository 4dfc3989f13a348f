/*
 * Drives the restore screen as a preference list. It asks BNRManager for the devices that have
 * backups, lets the user pick one in a spinner preference, fetches that device's per-category
 * sizes, and adds one checkable row per restorable category, whose choices are gathered in a
 * RestoreSelection. Results come back through onResponse via a StatusReceiver registered under the
 * class's simple name, and each result code moves MetaManager's shared action value and the
 * progress dialog along. A restore starts only after runtime permissions, DialogManager
 * confirmations handled by the listener field, network checks and a free-space check all pass.
 */
package com.samsung.knox.bnr.ui;

import android.Manifest;
import android.accounts.Account;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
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
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v13.app.FragmentCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spanned;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alleno.path_animation.PathAnimatorListener;
import com.alleno.path_animation.PathLineAnimationView;
import com.alleno.path_animation.PathListener;
import com.samsung.knox.bnr.BNRManager;
import com.samsung.knox.bnr.BNRUtils;
import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.MetaManager;
import com.samsung.knox.bnr.R;
import com.samsung.knox.bnr.StatusReceiver;
import com.samsung.knox.bnr.auth.common.CommonUtil;
import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.server.data.BackupDetails;
import com.samsung.knox.bnr.ui.appslistdialog.AppsListDialogView;
import com.samsung.knox.bnr.ui.permission.PermissionDialogView;
import com.samsung.knox.bnr.util.KnoxUsageStore;
import com.samsung.knox.bnr.util.ReflectionUtil;
import com.samsung.knox.bnr.util.animation.SineInOut33;
import com.samsung.knox.bnr.util.animation.SineInOut70;
import com.samsung.knox.bnr.util.animation.SineInOut90;
import com.samsung.knox.bnr.util.animation.SineOut80;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class KnoxRestoreFragment extends PreferenceFragment implements
		StatusReceiver.ResponseListener, UIPreferenceClickListener, View.OnClickListener {

	/**
	 * Id of the action-bar restore item; onCreateOptionsMenu adds the item with it and
	 * onOptionsItemSelected matches on it.
	 */
	private static final int MENU_ID = 2;
	ListView lv;
	/**
	 * Devices with backups. Several methods reload it from MetaManager, and startRestore indexes
	 * it with the adapter's current position, so the list and the adapter must describe the same
	 * devices.
	 */
	List<BackupDetails> mBackupDetailsList = new ArrayList<BackupDetails>();
	/**
	 * Created only in showSelectedRestoreDevice. While it is null, onCreateOptionsMenu keeps the
	 * restore buttons disabled and the dialog-driven restore paths return early.
	 */
	private BackupDetailListAdapter mAdapter;
	StatusReceiver mReceiver;
	BNRManager bnrManager;
	NotificationManager notificationMgr;
	ProgressDialog mProgressDialog;
	private Context mContext;
	private MetaManager mMetaManager;
	Dialog mDialog;
	/**
	 * Category keys the user chose for restore. Wherever a category is toggled, its companion key
	 * moves with it: APK with APK_LAYOUT, CALENDAR with CAL_SETTINGS, CONTACTS with
	 * CONTACT_SETTINGS.
	 */
	private RestoreSelection mRestoreSelection = new RestoreSelection();
	private MenuItem button;
	private TextView restorebutton;
	private PreferenceScreen prefscreen;
	private RestoreSummaryPreference restore_desc;
	private RestoreSpinnerPreference backedupDeviceListPreference;
	private PreferenceCategory select_device;
	private PreferenceCategory content_to_restore;
	/**
	 * Maps a category key to the row built for it in showSourceDatails. showSelectedRestoreDevice
	 * removes these rows from the screen before a rebuild, and setEnablePreference switches them
	 * on and off.
	 */
	private final HashMap<String, Preference> sourceCategoryPreferences = new HashMap<String, Preference>();
	/**
	 * Id of the spinner the user last opened through the click listener in refreshDevicesList.
	 * onItemSelected compares it with the reporting spinner's id to tell a user pick from a
	 * selection the spinner reports on its own.
	 */
	private int touchedSpinnerId = 0;
	/**
	 * Bytes that must still be free after the sizes of the selected categories are subtracted from
	 * available storage; checked in startRestore.
	 */
	public static final long STORAGE_LOW_SIZE = 393216000L;
	/**
	 * Held so ShowToast can cancel the previous toast before showing the next one.
	 */
	private Toast mToastMsg = null;
	/**
	 * Held so the OK button of the failed-apps dialog can dismiss it.
	 */
	private AlertDialog appsListDialog = null;
	private static final String TAG = KnoxRestoreFragment.class.getSimpleName();
	View mainLayout;
	public static final String DEVICE_LIST = "DEVICE_LIST";
	public static final String POSITION = "POSITION";
	/**
	 * Bundle key under which result code 217 carries the categories whose apps are unavailable.
	 */
	public static final String SELECTED_APPS_LIST = "SELECTED_APPS_LIST";
	public static final int MSG_SHOW_LOCAL_PRG_DIALOG = 1000;
	/**
	 * Dialog kinds for the private showDialogByID overload. They are separate from the numeric ids
	 * passed to DialogManager.showDialogByID.
	 */
	public static final int MSG_NO_STORAGE_SPACE_DIALOG = 1001;
	public static final int MSG_RESTORE_FAILED_DIALOG = 1002;
	public static final int MSG_LESS_STORAGE_SPACE_DIALOG = 1003;

	/**
	 * Receives button presses from dialogs raised through DialogManager; onCreate and onResume
	 * register it. With action 1, types 1, 2 and 4 only show a toast, types 3 and 8 save the
	 * mobile-data preference and call startRestore, types 9 and 13 reset the stored progress and
	 * cancel, type 10 may chain to type 12, and type 12 runs the network checks. With action 2,
	 * only type 10 is handled.
	 */
	private DialogManager.DialogListener listener = new DialogManager.DialogListener() {
	   
		@SuppressLint("NewApi")
		@Override
		public void onAction(int dialogType, int action) {
			LOG.f(TAG, "onAction, dialogType :" + dialogType + " ,action :"
					+ action);
			if (action == 1) {
				if (dialogType == 1) {
					ShowToast(KnoxBNRApplication.getAppContext().getString(
									R.string.toast_flight_mode_enable));
				} else if (dialogType == 2) {
					ShowToast(KnoxBNRApplication.getAppContext().getString(R.string.toast_mobile_data_off));
				} else if (dialogType == 4) {
					ShowToast(KnoxBNRApplication.getAppContext().getString(
									R.string.toast_roaming_disable));
				} else if (dialogType == 3) {
					// startRestore indexes mBackupDetailsList by the adapter's position, so both
					// must exist before it is reached from dialog types 3 and 8.
					if ((mBackupDetailsList == null)
							|| (mAdapter == null)) {
						LOG.f(TAG, "Either List or adapter is null");
						return;
					}
					BNRUtils.saveMobileDataPreference(
							KnoxBNRApplication.getAppContext(), true);
					startRestore();
				} else if (dialogType == 5 || dialogType == 7) {
					// nothing to do for these dialogs
				} else if (dialogType == 8) {
					if ((mBackupDetailsList == null)
							|| (mAdapter == null)) {
						LOG.f(TAG, "Either List or adapter is null");
						return;
					}
					BNRUtils.saveMobileDataPreference(
							KnoxBNRApplication.getAppContext(), true);
					startRestore();
				} else if (dialogType == 9) {
					// The stored maximum and the restore flag in MetaManager are reset before
					// BNRManager is told to cancel, so nothing from this run is left in the
					// progress values.
					mMetaManager.setMaxRestoreProgress(0);
					mMetaManager.resetRestoreFlag();
					bnrManager.cancelRestore();
				} else if (dialogType == 10) {
					// After type 10 is confirmed, a selection that holds MEMO or SNOTE on an
					// isDreamOrAbove device needs one more confirmation (type 12) before the
					// network checks. Any other selection goes straight to the checks.
					if (BNRUtils.isDreamOrAbove()
							&& (mRestoreSelection.getSelection().contains(
									"MEMO")
							|| mRestoreSelection.getSelection().contains(
									"SNOTE"))) {
						DialogManager.showDialogByID(mContext,
								12, null);
					} else {
						checkInitialConditionsAndStartRestore();
					}
				} else if (dialogType == 12) {
					checkInitialConditionsAndStartRestore();
				} else if (dialogType == 13) {
					LOG.f(TAG, "cancelled restore");
					mMetaManager.setMaxRestoreProgress(0);
					mMetaManager.resetRestoreFlag();
					bnrManager.cancelRestore();
				}
			} else if (action == 2) {
				// Action 2 on type 10 drops the app category. Its row checkbox is cleared, APK and
				// APK_LAYOUT leave the selection, and the restore goes on only if some other
				// category is still selected. Declining when only apps were chosen therefore
				// starts nothing.
				if (dialogType == 10) {
					if (sourceCategoryPreferences != null) {
						RestoreCategoryPreference pref = (RestoreCategoryPreference) sourceCategoryPreferences
								.get("APK");
						if (pref != null) {
							pref.setPreferenceCategoryCheckBox("APK",
									false);
						}
					}
					// Same MEMO and SNOTE rule as in the action 1 branch, applied to whatever is
					// left of the selection.
					if (mRestoreSelection != null) {
						if (mRestoreSelection.getSelection().contains(
								"APK")) {
							mRestoreSelection.removeSelection("APK");
							mRestoreSelection
									.removeSelection("APK_LAYOUT");
						}
						if (mRestoreSelection.getSelection().size() > 0) {
							if (BNRUtils.isDreamOrAbove()
									&& (mRestoreSelection.getSelection()
											.contains("MEMO")
									|| mRestoreSelection.getSelection()
											.contains("SNOTE"))) {
								DialogManager
										.showDialogByID(
												mContext,
												12,
												null);
							} else {
								checkInitialConditionsAndStartRestore();
							}
						}
					}
				}
			}

		}

	};

	/**
	 * Gets the MetaManager and BNRManager singletons, clears the same-device flag, registers the
	 * dialog listener and loads the preference XML. The preferences must be loaded here because
	 * onActivityCreated looks them up by key.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		LOG.i(TAG, "onCreate");
		setHasOptionsMenu(true);
		mMetaManager = MetaManager.getInstance(mContext);
		bnrManager = BNRManager.getInstance(mContext);
		mMetaManager.setSameDeviceSelected(false);
		DialogManager.setListener(listener);
		addPreferencesFromResource(R.xml.manual_restore_preference);
		// An action of 0 or 5 becomes 4 here, so onActivityCreated takes its branch that fetches a
		// fresh device list. Action 1 and other values are kept.
		if (mMetaManager.getAction() == 0
				|| mMetaManager.getAction() == 5) {
		    MetaManager.getInstance(getActivity()).setAction(4);
		}
	}

	/**
	 * Sets the action bar title and inflates the layout that holds the list, the progress and
	 * empty-state views and the bottom restore button. mainLayout is kept because later methods
	 * look up views in it directly.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
			getActivity()
				.getActionBar()
				.setTitle(
					KnoxBNRApplication.getAppContext().getString(
							R.string.pref_restore_title));
		mainLayout = inflater.inflate(R.layout.bnr_baselist_layout, container, false);
		return mainLayout;
	}
	
	/**
	 * Looks up the preferences and the restore button and registers the receiver under the class's
	 * simple name, the same key every removeReceiver call in this class uses. Action 4 removes the
	 * device selector and both headers and requests device details; result code 100 adds them
	 * back. Action 0 or 1 shows the device list MetaManager already holds.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        restorebutton = (TextView)mainLayout.findViewById(R.id.restore_button);
		prefscreen = (PreferenceScreen) getPreferenceScreen().findPreference(
				"screen");
		restore_desc = (RestoreSummaryPreference) findPreference("restore_description");
		backedupDeviceListPreference = (RestoreSpinnerPreference) findPreference("backedup_device_list_preference");
		select_device = (PreferenceCategory) findPreference("samsung_manualrestore_selectdevice_header");
		content_to_restore = (PreferenceCategory) findPreference("backed_up_data_header");
		// The description shows free storage: the byte count from getAvailableStorage is turned
		// into a size string by Formatter and inserted into the restore_desc text.
		restore_desc.setTitle(getContext().getString(
				BNRUtils.getStringId(R.string.restore_desc), Formatter
						.formatFileSize(
								KnoxBNRApplication.getAppContext(),
								BNRUtils.getAvailableStorage())));
		mReceiver = new StatusReceiver(new Handler());
		mReceiver.setReceiver(this);
		bnrManager = BNRManager.getInstance(mContext);
		bnrManager.setReceiver(this.getClass().getSimpleName(), mReceiver);
		bnrManager.setSelectionBackup(null);
		// No device is known yet, so the restore selection is cleared and the selector rows are
		// taken off the screen until a device list arrives.
		if (mMetaManager.getAction() == 4) {
			bnrManager.setSelectionRestore(null);
			prefscreen.removePreference(backedupDeviceListPreference);
			prefscreen.removePreference(getPreferenceScreen().findPreference(
					"backed_up_data_header"));
			prefscreen.removePreference(getPreferenceScreen().findPreference(
					"samsung_manualrestore_selectdevice_header"));
			bnrManager.getDeviceDetails();
		} else if (mMetaManager.getAction() == 0
				|| mMetaManager.getAction() == 1) {
			mBackupDetailsList = mMetaManager.getBackupDetails();
			refreshDevicesList();
		}
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Writes the adapter's position back into the cached device list, marking only that entry as
	 * checked. For example, position 2 in a list of 4 marks index 2 true and 0, 1 and 3 false. The
	 * same index is stored as MetaManager's selected index. Nothing is saved until an adapter
	 * exists.
	 */
	@Override
 	public void onSaveInstanceState(Bundle outState) {
		if (mAdapter != null) {
			List<BackupDetails> bds = mMetaManager.getBackupDetails();
			if (bds != null) {
				int currentPosition = mAdapter.getCurPosition();
				for (int i = 0; i < bds.size(); ++i) {
					bds.get(i).setItemChecked(currentPosition == i);
				}
			}
			mMetaManager.setSelectedIndex(KnoxBNRApplication.getAppContext(),
					mAdapter.getCurPosition());
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Requests the full size details for one device. A receiver is created if none exists and is
	 * registered so the reply reaches onResponse. Both selections on BNRManager are cleared first,
	 * so the request carries none.
	 */
	private void getSizeForDevice(BackupDetails device) {
		LOG.f(TAG, "getSizeForDevice");
		if (mReceiver == null) {
			mReceiver = new StatusReceiver(new Handler());
		}
		// Action 5 keeps the restore buttons disabled in onCreateOptionsMenu while the size
		// request is outstanding.
		MetaManager.getInstance(getActivity()).setAction(5);
		bnrManager.setReceiver(this.getClass().getSimpleName(), mReceiver);
		bnrManager.setSelectionBackup(null);
		bnrManager.setSelectionRestore(null);
		bnrManager.getDeviceFullSizeDetails(device);
	}

	/**
	 * Empty-state path animation and its caption. Both are looked up in initiateNoItemsAnimation,
	 * so reset and showInitAnimation must not run before that call.
	 */
	PathLineAnimationView no_item_animation;
	View text;

	/**
	 * Sets up the empty-state drawing: round-capped black lines whose width scales with display
	 * density. A tap replays it. A one-time pre-draw listener starts it 200 ms after the view is
	 * first about to draw.
	 */
	private void initiateNoItemsAnimation() {
		no_item_animation = (PathLineAnimationView) getActivity().findViewById(
				R.id.no_item_animation);
		text = getView().findViewById(R.id.text);
		no_item_animation.setSVG(R.raw.icloud);
		no_item_animation.setOnPathListener(new PathListener() {
			@Override
			public int getLineWidth(int position) {
				// Two pixels scaled by display density; on a screen with density 3.0 this gives 6
				// pixels.
				return (int) (2 * Resources.getSystem().getDisplayMetrics().density);
			}

			@Override
			public int getLineColor(int position) {
				return Color.parseColor("#000000");
			}

			@Override
			public Paint.Cap getLineCapStyle(int position) {
				return Paint.Cap.ROUND;
			}
		});
		no_item_animation
				.setOnPathAnimatorListener(new PathAnimatorListener() {

					// Timing arrays with six entries each, indexed by the path number the
					// animation view passes in. Path 0 runs 333 ms from time 0 in direction 1.
					// Paths 1 to 5 run 200 to 300 ms, start 150 to 400 ms later and use direction
					// -1. The first four paths use SineOut80, the last two SineInOut70.
					private int[] mDuration = { 333, 200, 200, 200, 300, 200 };
					private int[] mDelay = { 0, 150, 200, 250, 350, 400 };
					private int[] mDirection = { 1, -1, -1, -1, -1, -1 };
					private TimeInterpolator[] mInterpolator = { new SineOut80(), new SineOut80(), new SineOut80(), new SineOut80(),
							new SineInOut70(), new SineInOut70() };

					@Override
					public TimeInterpolator getInterpolator(int i) {
						return mInterpolator[i];
					}

					@Override
					public long getDuration(int i) {
						return mDuration[i];
					}

					@Override
					public long getDelay(int i) {
						return mDelay[i];
					}

					@Override
					public int getRepeatMode(int i) {
						return 0;
					}

					@Override
					public int getRepeatCount(int i) {
						return 0;
					}

					@Override
					public int getDirection(int i) {
						return mDirection[i];
					}

					@Override
					public int getStartPoint(int i) {
						return 0;
					}
				});

		no_item_animation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				showInitAnimation();
			}
		});

		// The pre-draw hook fires only once the view has been laid out, which is later than this
		// setup code runs.
		ViewTreeObserver observer = no_item_animation.getViewTreeObserver();
		observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// The listener removes itself so later frames do not schedule the animation again.
				// Returning true lets the current frame draw.
				no_item_animation.getViewTreeObserver()
						.removeOnPreDrawListener(this);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						showInitAnimation();
					}
				}, 200);
				return true;
			}

		});

	}

	/**
	 * Rebuilds the category rows for the device MetaManager has stored as selected. A new adapter
	 * focused on that index is created and the spinner adapter is set to the same index. The old
	 * rows are removed, then one of three paths runs: with action 1 the rows are redrawn but left
	 * disabled; after a fresh pick the inputs are disabled and that device's sizes are requested;
	 * otherwise the stored selection is shown, or the empty-state animation when no selection is
	 * stored.
	 */
	private void showSelectedRestoreDevice() {
		mBackupDetailsList = mMetaManager.getBackupDetails();
		int selectedDeviceIndex = mMetaManager
				.getSelectedDeviceIndex(KnoxBNRApplication.getAppContext());
		mAdapter = new BackupDetailListAdapter(mBackupDetailsList, getActivity());
		mAdapter.setfoucsPosition(selectedDeviceIndex);
		backedupDeviceListPreference.getAdapter().setSelected(
				selectedDeviceIndex);
		backedupDeviceListPreference.getAdapter().notifyDataSetChanged();
		getView().findViewById(R.id.knox_restore_fragment_progress)
				.setVisibility(View.VISIBLE);
		getView().findViewById(R.id.no_items_layout).setVisibility(View.GONE);
		LOG.f(TAG, "showRestoreItems - "+ Thread.currentThread().getStackTrace()[3].toString());

		// Rows from the previously shown device are taken off the screen. The map itself is
		// emptied only by showSourceDatails or by the empty branch below.
		for (Preference pref : sourceCategoryPreferences.values()) {
			prefscreen.removePreference(pref);
		}
		setPreferenceScreen(prefscreen);
		// With action 1 a restore is running, so the rows are rebuilt with isShow false and stay
		// disabled.
		if (mMetaManager.getAction() == 1) {
			showSourceDatails(false);
		} else if (mBackupDetailsList != null
				&& mBackupDetailsList.size() > 0
				&& !mMetaManager.isSameDeviceSelected()) {
			setEnablePreference(false);
			BackupDetails backupDetail = mBackupDetailsList.get(mMetaManager
					.getSelectedDeviceIndex(KnoxBNRApplication.getAppContext()));
			getSizeForDevice(backupDetail);
		} else {
			ArrayList<String> selection = mMetaManager.getRestoreSelection();
			if (selection != null && !selection.isEmpty()) {
				showSourceDatails(true);
			} else {
				sourceCategoryPreferences.clear();
				initiateNoItemsAnimation();
				getView().findViewById(R.id.no_items_layout).setVisibility(
						View.VISIBLE);
				getView().findViewById(android.R.id.list).setVisibility(
						View.VISIBLE);
				getView().findViewById(R.id.knox_restore_fragment_progress)
						.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Puts the caption 25 density-scaled pixels below its resting place and makes it fully
	 * transparent. These are the start values showInitAnimation animates from.
	 */
	private void reset() {
		text.setTranslationY(25 * Resources.getSystem().getDisplayMetrics().density);
		text.setAlpha(0f);
	}

	/**
	 * Restarts the path drawing and runs two caption animations together: a slide up to
	 * translation 0 over 500 ms and a fade to full opacity over 333 ms. reset must come first;
	 * without it a replay would start from the already-finished values and show no motion.
	 */
	private void showInitAnimation() {
		reset();
		no_item_animation.start();
		ObjectAnimator transAnim = ObjectAnimator.ofFloat(text, "translationY",
				new float[] { 0 });
		transAnim.setDuration(500);
		transAnim.setInterpolator(new SineInOut90());
		ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(text, "alpha",
				new float[] { 1 });
		alphaAnim.setDuration(333);
		alphaAnim.setInterpolator(new SineInOut33());
		AnimatorSet set1 = new AnimatorSet();
		set1.playTogether(alphaAnim, transAnim);
		set1.start();
	}

	/**
	 * Binds the device list to the spinner preference with a selection listener and a click
	 * listener, then shows the selected device's categories. The screen and spinner preference are
	 * looked up again before use.
	 */
	private void refreshDevicesList() {
		mainLayout.findViewById(android.R.id.list)
				.setVisibility(View.VISIBLE);
		prefscreen = (PreferenceScreen) getPreferenceScreen()
				.findPreference("screen");
		backedupDeviceListPreference = (RestoreSpinnerPreference) findPreference("backedup_device_list_preference");
		backedupDeviceListPreference.setEnabled(true);
		backedupDeviceListPreference.setData(mBackupDetailsList,
				new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
					    // Only a selection that follows a user tap on this spinner is stored. Any
					    // other callback, such as the spinner reporting its initial item, is
					    // replaced by the stored index, so the shown device does not jump back to
					    // position 0.
					    if (touchedSpinnerId == parent.getId()) {
					        mMetaManager.setSelectedIndex(KnoxBNRApplication.getAppContext(),
									position);
						} else {
							position = mMetaManager.getSelectedDeviceIndex(KnoxBNRApplication.getAppContext());
						}
						backedupDeviceListPreference.getAdapter().setSelected(position);
						parent.setSelection(position);
						mMetaManager.setSelectedIndex(
								KnoxBNRApplication.getAppContext(), position);
						// Only a user pick clears the same-device flag and rebuilds the rows; with
						// the flag cleared, showSelectedRestoreDevice takes its branch that
						// requests sizes.
						if (touchedSpinnerId == parent.getId()) {
							mMetaManager.setSameDeviceSelected(false);
							showSelectedRestoreDevice();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				}, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						LOG.i(TAG, "startBackupList");
						// With more than five devices, a click opens the spinner and also replaces
						// the whole content with RestoreDetails.ListPreferenceFragment on the back
						// stack. It flags the same device as selected and unregisters this
						// fragment's receiver. With five or fewer it only opens the spinner. Both
						// paths expect the clicked view's parent FrameLayout to hold, at index 0,
						// a FrameLayout whose first child is the Spinner.
						if (mBackupDetailsList != null
								&& mBackupDetailsList.size() > 5) {
							FrameLayout parent = (FrameLayout) v.getParent();
							FrameLayout child = (FrameLayout) parent
									.getChildAt(0);
							Spinner spinner = (Spinner) child.getChildAt(0);
							touchedSpinnerId = spinner.getId();
							spinner.performClick();
							mMetaManager.setSameDeviceSelected(true);
							RestoreDetails.ListPreferenceFragment list = new RestoreDetails.ListPreferenceFragment();
							String backStateName = list.getClass().getSimpleName();
							getFragmentManager()
									.beginTransaction()
									.replace(android.R.id.content, list)
									.addToBackStack(backStateName).commit();
							bnrManager.removeReceiver(KnoxRestoreFragment.class.getSimpleName());
						} else {
							FrameLayout parent = (FrameLayout) v.getParent();
							FrameLayout child = (FrameLayout) parent
									.getChildAt(0);
							Spinner spinner = (Spinner) child.getChildAt(0);
							touchedSpinnerId = spinner.getId();
							spinner.performClick();
						}
					}
				});
		backedupDeviceListPreference.getAdapter().notifyDataSetChanged();
		showSelectedRestoreDevice();
	}

	/**
	 * Without an account, it finishes the activity when GET_ACCOUNTS is denied on Android M or
	 * later, and otherwise opens account sign-in. With an account, it registers the receiver and
	 * dialog listener again and then branches on MetaManager's hide flag. If the flag is not set,
	 * action 1 rebuilds the progress dialog from stored progress, and action 0 cancels
	 * notification 1 and reports any stored failure.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onResume() {
		super.onResume();
		LOG.d(TAG, "OnResume");
		Account account = null;
		account = CommonUtil.getSamsungAccount(mContext);
		if (account != null) {
			if (mReceiver == null) {
				mReceiver = new StatusReceiver(new Handler());
			}       
			mReceiver.setReceiver(this);
			DialogManager.setListener(listener);
			if (!mMetaManager.getHideClicked()) {
				mainLayout.setAlpha(1);
				mainLayout.setEnabled(true);
				LOG.f(TAG,
						"on Resume, Action: " + mMetaManager.getAction()
								+ " ");
				// With action 1 the restore is still running, so the receiver is registered again
				// under the class's simple name and onResponse keeps getting progress.
				if (mMetaManager.getAction() == 1) {
					bnrManager.setReceiver(this.getClass().getSimpleName(),
							mReceiver);

					if (mMetaManager.getServiceActive())
						bnrManager.sendResponse(210,
								null);

					if ((mProgressDialog != null)
							&& (!mProgressDialog.isShowing())) {
						LOG.i(TAG,
								"onResume: Restore progressdialog not null");
						mProgressDialog.show();
					} else if (mProgressDialog == null) {
						LOG.i(TAG,
								"onResume: Restore progressdialog + mbuilder null");
						// Chooses which dialog to rebuild from the saved values. A processed
						// source other than -1 gives the per-app indeterminate dialog. max and
						// current both 0 give the connecting dialog. current at or above max gives
						// the full bar. Anything else resumes the bar; for example, max 50 and
						// current 20 show 2000 of 5000 units.
						float max = mMetaManager.getMaxRelativeRestoreProgress();
						float current = mMetaManager.getCurrentProgress();
						if(mMetaManager.getProcessedSource() != -1) {
						    String appName = mMetaManager.getAppNameOnRestoringProgress();
						    ShowRestoringData(appName);
						}
						else if((max == 0) && (current == 0)) {
						    showProgressDialog();
						} else if(current >= max) {
						    showCompletedProgressDialog(max);
						} else {
						    showCloudProgressDialog(max, current);
						}
						
					}
				} else if (mMetaManager.getAction() == 0) {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}

					NotificationManager mNotificationManager = (NotificationManager) getActivity()
							.getSystemService(Context.NOTIFICATION_SERVICE);
					mNotificationManager.cancel(1);

					// When the phone-state permission is denied on Android M or later, the
					// activity is finished, but the rest of this method still runs.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
					    if (ContextCompat.checkSelfPermission(getActivity(),
							    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
					    	LOG.f(TAG,
							        "READ_PHONE_STATE Permission is not given ");
                        	getActivity().finish();
                        }
					}
                    // The failure flag and error status are read from MetaManager before any of
                    // them is cleared below.
                    boolean isFailure = MetaManager.getInstance(
                                                        KnoxBNRApplication.getAppContext()).getOperationFailValue();

                    LOG.f(TAG, "isFailure " + isFailure);
                    LOG.f(TAG, "mMetaManager.getErrorStatus() " + mMetaManager.getErrorStatus());
                    LOG.f(TAG, "mMetaManager.getFailedAppsRestoreList().size() " +
                    		mMetaManager.getFailedAppsRestoreList().size());

					setEnablePreference(true);
                    // A stored failure is reported once: its flag is cleared before a dialog is
                    // chosen. A network failure shows DialogManager type 9 with the failure title,
                    // status 325 shows type 13, and any other status shows this class's failure
                    // dialog.
                    if(isFailure) {
						Bundle b = new Bundle();
                        b.putBoolean("isBackup", false);
                        MetaManager.getInstance(
                                KnoxBNRApplication.getAppContext()).setOperationFail(false);
                        if(mMetaManager.getNetworkFailState()) {
                            mMetaManager.setNetworkFailState(false);
                            b.putString("Title", KnoxBNRApplication.getAppContext().getString
                                    (R.string.restore_failed_dialog_header));
                            DialogManager.showDialogByID(getActivity(),
                                    9, b);
                        }
                        else if (mMetaManager.getErrorStatus() == 325){
					          LOG.f(TAG,"show calendar restore fail");             
                              DialogManager.showDialogByID(mContext, 13,b);
                        } else if(mMetaManager.getErrorStatus() == 327) {
						    showDialogByID(MSG_RESTORE_FAILED_DIALOG, 0);
					    } else {
						    showDialogByID(MSG_RESTORE_FAILED_DIALOG, 0);
					    }
					    // The status is reset only after the dialog is built, because the private
					    // showDialogByID reads it to choose between OK only and retry plus later.
					    mMetaManager.setErrorStatus(0);
				    }else if (mMetaManager.getFailedAppsRestoreList().size() > 0 ) {
							ShowFailedAppsDialog();
							mMetaManager.getFailedAppsRestoreList().clear();
					}
				}
			} else {
				LOG.f(TAG,
						"on Resume, getHideClicked is true, Action: "
								+ mMetaManager.getAction() + " ");
				// When the dialog was hidden and the restore is still running, the Handler is
				// registered with MetaManager again. Its handleMessage refreshes the menu and
				// closes the dialog once action is 0. An empty device list shows the no-items
				// text.
				if (mMetaManager.getAction() == 1) {
					mMetaManager.setHandler(handler);
					List<BackupDetails> lBackupDetailsList = mMetaManager
							.getBackupDetails();
					if (lBackupDetailsList == null
							|| lBackupDetailsList.size() == 0) {
						getView().findViewById(R.id.knox_restore_fragment_txt_no_items)
								.setVisibility(View.VISIBLE);
					}
				} else {
					NotificationManager mNotificationManager = (NotificationManager) getActivity()
							.getSystemService(Context.NOTIFICATION_SERVICE);
					mNotificationManager.cancel(1);
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
					if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
							== PackageManager.PERMISSION_DENIED) {
						LOG.f(TAG,
								"READ_PHONE_STATE Permission is not given ");
						getActivity().finish();
					   }
				    }
				}
			}
			// Recreates the options menu so onCreateOptionsMenu recomputes the restore buttons for
			// the current action.
			if (getActivity() != null) {
				getActivity().invalidateOptionsMenu();
			}
			hideSoftKeyPad();
		} else {
			LOG.d(TAG, "Launch Samsung Account login Page");
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) ==
						PackageManager.PERMISSION_DENIED) {
					LOG.f(TAG,
							"Permission are not given ");
					getActivity().finish();
				}
				else{
					CommonUtil.addSamsungAccount(getActivity());		
				}
			}else{
				CommonUtil.addSamsungAccount(getActivity());		
			}
		}

	}

	/**
	 * Hides the soft keyboard using this fragment's window token; with no view, it only logs.
	 */
	private void hideSoftKeyPad() {		
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm!=null){
            if(getView()!=null)
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            else
                LOG.f(TAG,
                                "View is null");
        }
		
    }
	/**
	 * Runs only when something is selected. It adds up each selected category's size for the
	 * device at the adapter's position and compares that with free storage. For example,
	 * 1,000,000,000 bytes free minus 500,000,000 selected leaves more than STORAGE_LOW_SIZE, so
	 * the restore starts. 700,000,000 selected leaves 300,000,000 and shows the low-storage
	 * dialog. 1,100,000,000 selected leaves a negative amount and shows the no-space dialog with
	 * the free size.
	 */
	@SuppressLint("NewApi")
	private void startRestore() {
		LOG.f(TAG, "startRestore()");
		mMetaManager.setOperationFail(false);
		if (mRestoreSelection.getSelection().size() > 0) {
			if(getActivity()!=null)
			{
			Intent intent = new Intent(getActivity(),
					NotificationService.class);
			intent.setAction("CANCEL_NOTIFICATION");
			getActivity().startService(intent);
			}
			else
			{
				LOG.f(TAG,
						"getActivity() null");
			}
			long selectedSpace = 0L;
			long availableSpace = BNRUtils.getAvailableStorage();
			// The adapter's position picks the device, so mAdapter must be set and
			// mBackupDetailsList must match the list it was built from.
			BackupDetails bd = mBackupDetailsList.get(mAdapter.getCurPosition());
			for (String key : mRestoreSelection.getSelection()) {
				selectedSpace += bd.getSize(key);
				// When MetaManager reports isSecureFolder, each selected key is also counted in
				// the usage store under the current user id.
				if (mMetaManager.isSecureFolder()) {
					// update total usage count for secure folder.
					KnoxUsageStore.CONTAINER_USAGE_API.updateKnoxSettingsDb(
							getActivity(),
							String.valueOf(ReflectionUtil.getMyUserId()),
							"RESTORE", key);
				}
			}

			// The selection list is saved before the space check, so it is stored even when the
			// restore does not start.
			mMetaManager.setRestoreSelectionList(mRestoreSelection.getSelection());
			LOG.f("KnoxBNR", "Available space :"
					+ availableSpace + " SelectedSpace:" + selectedSpace);
			// Only this branch sets action 1 and starts the restore. The other two outcomes only
			// show a dialog, whose OK button re-enables the inputs.
			if (availableSpace - selectedSpace > STORAGE_LOW_SIZE) {
				mMetaManager.setAction(1);
				bnrManager.setReceiver(this.getClass().getSimpleName(),
						mReceiver);
				// The receiver is registered and the selection and device are handed to BNRManager
				// before startRestore, so the started restore has its inputs and its responses
				// reach onResponse.
				bnrManager.setSelectionRestore(mRestoreSelection);
				bnrManager.setRestoreDevice(bd);
				mAdapter.notifyDataSetChanged();
				bnrManager.startRestore();
				showProgressDialog();
				if (getActivity() != null)
					getActivity().invalidateOptionsMenu();

			} else if((availableSpace - selectedSpace) <= 0) {

			    showDialogByID(MSG_NO_STORAGE_SPACE_DIALOG, availableSpace);

            } else {
                showDialogByID(MSG_LESS_STORAGE_SPACE_DIALOG, 0);
            }
			// The Handler and the hide flag are reset in all three outcomes, so a later onResume
			// takes its branch for a visible dialog.
			mMetaManager.setHandler(null);
			mMetaManager.setHideClicked(false);
		}
	}

	/**
	 * Retry entry used by the failure dialog. It sets action 1, registers the receiver, passes the
	 * current selection and calls BNRManager.resumeRestore, with no storage check and no device or
	 * selection-list update, then shows a fresh progress dialog.
	 */
	private void resumeRestore() {
		mMetaManager.setOperationFail(false);
		setEnablePreference(false);
		mMetaManager.setAction(1);
		bnrManager.setReceiver(this.getClass().getSimpleName(), mReceiver);
		bnrManager.setSelectionRestore(mRestoreSelection);
		bnrManager.resumeRestore();
		mMetaManager.setHandler(null);
		mMetaManager.setHideClicked(false);
		showProgressDialog();
		if (getActivity() != null)
			getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getActivity() != null)
			getActivity().invalidateOptionsMenu();
	}

	/**
	 * Cancels the previous toast first, so quick messages replace each other instead of queueing.
	 * Nothing is shown while the fragment is detached from its activity.
	 */
	private void ShowToast(String text) {
		if (mToastMsg != null) {
			mToastMsg.cancel();
		}

		if (getActivity() != null) {
			mToastMsg = Toast.makeText(getActivity(), text,
					Toast.LENGTH_SHORT);
			if (mToastMsg != null && !mToastMsg.getView().isShown()) {
				mToastMsg.show();
			}
		} else {
			LOG.f(TAG, "Context is Null");
		}
	}

	
	/**
	 * Network checks before a restore. On Wi-Fi it disables the inputs and either starts the
	 * restore or, when account validation fails, asks for the password with request 4. Off Wi-Fi
	 * the first match wins: flight mode and mobile data off show toasts; roaming shows a toast if
	 * the roaming setting is off and dialog 3 otherwise; then data limit gives dialog 5, no signal
	 * dialog 7, anything else dialog 8.
	 */
	private void checkInitialConditionsAndStartRestore() {
		if (CommonUtil.isWiFiConnected(KnoxBNRApplication.getAppContext())) {
			// Returns before disabling anything when the list or adapter is missing, because
			// startRestore indexes the list through the adapter.
			if (mBackupDetailsList == null || mAdapter == null) {
				return;
			}
			setEnablePreference(false);
			Boolean isValid = CommonUtil
					.checkAccountValidation(KnoxBNRApplication
							.getAppContext());
			LOG.f(TAG, "[SA is valid] : " + isValid);
			if (!isValid) {
				CommonUtil.confirmPassword(getActivity(),
						4);
			} else {
				startRestore();
			}
		} else if (CommonUtil.isFlightMode(KnoxBNRApplication
				.getAppContext())) {
			ShowToast(KnoxBNRApplication
					.getAppContext()
					.getString(R.string.toast_flight_mode_enable));
		} else if (BNRUtils.isMobileDataOff(KnoxBNRApplication
				.getAppContext())) {
		    ShowToast(KnoxBNRApplication
					.getAppContext().getString(R.string.toast_mobile_data_off));
		} else if (CommonUtil.isRoaming(KnoxBNRApplication
				.getAppContext())) {
			if (!CommonUtil.isRoamingOn(KnoxBNRApplication
					.getAppContext())) {
				ShowToast(KnoxBNRApplication
						.getAppContext()
						.getString(R.string.toast_roaming_disable));
			} else {
				DialogManager.showDialogByID(
						getActivity(),
						3, null);
			}
		} else if (BNRUtils.isReachToDataLimit(KnoxBNRApplication
				.getAppContext())) {
			DialogManager.showDialogByID(
					getActivity(),
					5, null);
		} else if (BNRUtils.isNoSignal(KnoxBNRApplication
				.getAppContext())) {
			DialogManager.showDialogByID(getActivity(), 
				7, null);
		} else {				
			DialogManager.showDialogByID(getActivity(),
					8, null);
		}
	}

	// Runtime permission handling
	private boolean handleRuntimePermissions(String[] permissions, int permType) {
		// Splits each ungranted permission into one of two lists. If no rationale would be shown
		// and this is not the first restore attempt, the permission goes to the settings dialog;
		// otherwise it is requested. Requesting takes priority, and it clears the first-attempt
		// flag. The method returns true only when every permission is already granted; a request
		// result arrives later in onRequestPermissionsResult with the given code.
		LOG.f(TAG, "handleRuntimePermissions");
		boolean result = false; 
		ArrayList<String> additionalPermissionSet = new ArrayList<String>();
		ArrayList<String> reqPermissions = new ArrayList<String>();
		for (int i = 0; i < permissions.length; i++) {
			if (ContextCompat.checkSelfPermission(getActivity(), permissions[i])
					!= PackageManager.PERMISSION_GRANTED) {
				// The first-attempt check is needed because shouldShowRequestPermissionRationale
				// is also false before a permission has ever been requested, which would look the
				// same as a permission the user chose never to be asked about again.
				if (!FragmentCompat.shouldShowRequestPermissionRationale(this, permissions[i])
						&& !BNRUtils.isFirstRestoreAttempt(KnoxBNRApplication.getAppContext())) {
					LOG.f(TAG, "Never ask again is checked for -" + permissions[i]);
					additionalPermissionSet.add(permissions[i]);
				} else {
					LOG.f(TAG, "To be requested permission -" + permissions[i]);
					reqPermissions.add(permissions[i]);
				}
			}
		}
		
		// For example, storage ungranted with a rationale available and calendar ungranted without
		// one, on a later attempt: storage is requested and calendar waits, because the request
		// branch is taken first.
		if(reqPermissions.size() > 0) {
			LOG.f(TAG, "handleRuntimePermissions - to be requested permissions:" + reqPermissions.size());
			BNRUtils.setFirstRestoreAttempt(KnoxBNRApplication.getAppContext(), false);
			String[] tobeRequested = new String[reqPermissions.size()];
			tobeRequested = reqPermissions.toArray(tobeRequested);
			FragmentCompat.requestPermissions(this, tobeRequested, permType);
			reqPermissions.clear();
		} else 	if(additionalPermissionSet.size() > 0) {
			LOG.f(TAG, "handleRuntimePermissions - start settings dialog");
			String[] rationalPermissionsArray = new String[additionalPermissionSet.size()];
			ArrayList<String> arrlist = new ArrayList<String>();
			for (int k = 0; k < additionalPermissionSet.size(); k++) {
				rationalPermissionsArray[k] = additionalPermissionSet.get(k);
				arrlist.add(additionalPermissionSet.get(k));
			}
			Bundle b = new Bundle();
			b.putStringArray("revoked_permissions", rationalPermissionsArray);
			showRationaleDialog(rationalPermissionsArray);
		} else if(reqPermissions.size() == 0 && additionalPermissionSet.size() == 0) {
			LOG.f(TAG, "handleRuntimePermissions - all permissions granted");
			result = true;
		}
		return result;
	}

	/**
	 * Handles only request code 1003. If everything was granted, it continues to the app and notes
	 * confirmation step. Otherwise required starts true. It becomes false if storage is still
	 * ungranted and was not granted in this answer, or if calendar is still ungranted and was not
	 * granted in this answer. A partial grant that keeps required true goes straight to the
	 * network checks.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		LOG.f("KnoxBNR", "onRequestPermissionsResult:" + grantResults.length);
		switch (requestCode) {
		case 1003: {
			boolean result = true;
			for(int i = 0; i < permissions.length; i++) {
				LOG.d("KnoxBNR", "onRequestPermissionsResult:Permission - " + permissions[i] + " Granted?"+
						grantResults[i]);
					if(grantResults[i] == PackageManager.PERMISSION_DENIED) {
						result = false;
					}
				}
			LOG.f("KnoxBNR", "onRequestPermissionsResult:Permissions result -  "+ result);
			if (result) {
				checkAppsRestorePermission();
			} else {
				// For example, storage granted in this answer and calendar denied makes required
				// false, so the restore does not start and only a log line is written.
				boolean required = true;
				if (ContextCompat.checkSelfPermission(getActivity(),
						Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					int index = Arrays.asList(permissions).indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					LOG.f(TAG, " WRITE_EXTERNAL_STORAGE Permission is not granted. Present in current list :"+ index);
					if (index == -1) { 
						 required = false;
					}
					else {
							if(grantResults[index] == PackageManager.PERMISSION_GRANTED) {
								required = true;
							}
							else
								required = false;
							}
					}
				 if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR) 
						 != PackageManager.PERMISSION_GRANTED) { 
					 if(required && grantResults[Arrays.asList(permissions).indexOf(Manifest.permission.READ_CALENDAR)] == PackageManager.PERMISSION_GRANTED){
				            required = true; } 
					 else
						 required = false;
				 }
				LOG.d("KnoxBNR", "onRequestPermissionsResult, Required Permisison - "+ " " + required);
				if (required) {
					checkInitialConditionsAndStartRestore();
				} else {				
					LOG.d("KnoxBNR",
							"permission denied, boo! Disable the "
									+ "functionality that depends on this permission.");
				}
			}
		}
		}
	}

	/**
	 * Adds the restore item and points the bottom restore button at this fragment's onClick. Both
	 * are disabled, the bottom button at 0.4 alpha, for actions 1, 4 and 5, while no adapter
	 * exists, or when the device list is empty.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		LOG.i(TAG, "onCreateOptionsMenu");
		button = menu.findItem(MENU_ID);
		LinearLayout restoreButtonLayout = (LinearLayout) getActivity().findViewById(R.id.bottom_button_area);
		TextView restoreButton = (TextView) getActivity().findViewById(R.id.restore_button);
		restoreButton.setOnClickListener(this);
		button = menu.add(0, MENU_ID, 0, KnoxBNRApplication.getAppContext()
				.getString(R.string.restore_now));
		button.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		List<BackupDetails> backupDetailsList = MetaManager.getInstance(
				mContext).getBackupDetails();
		// With action 0 and an adapter, the buttons are first enabled and then narrowed by
		// refreshRestoreButtonEnable to whether anything is selected. Other action values leave
		// the item's default state.
		if (mMetaManager.getAction() == 1
				|| mMetaManager.getAction() == 4
				|| mMetaManager.getAction() == 5
				|| mAdapter == null
				|| (backupDetailsList != null && backupDetailsList.size() == 0)) {
			button.setEnabled(false);
			restorebutton.setEnabled(false);
			restorebutton.setAlpha(0.4f);
		} else if (mMetaManager.getAction() == 0) {
			button.setEnabled(true);
			restorebutton.setEnabled(true);
			restorebutton.setAlpha(1.0f);
			refreshRestoreButtonEnable();
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			} else {
				LOG.f(TAG, "Adpter is null");
			}
		}
		// Only one restore control is visible at a time: the action-bar item in landscape, the
		// bottom button area in portrait.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			restoreButtonLayout.setVisibility(View.GONE);
			button.setVisible(true);
		} else {
			restoreButtonLayout.setVisibility(View.VISIBLE);
			button.setVisible(false);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * The action-bar item goes through the same permission flow as the bottom button.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ID:
			LOG.f(TAG, "onOptionsItemSelected");
			checkForPersmissionAndStartRestore();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Builds a row's summary text from the category's string resource id. If the category's app is
	 * not installed, the text says which app is needed. Otherwise a description is picked by
	 * comparing resource ids; the application text depends on whether sub-user backup is
	 * supported. An unmatched id gives an empty string.
	 */
	private String getDescText(String key, boolean isInstalled) {
		String descText = "";
		if (!isInstalled) {
			descText = String
					.format(
							KnoxBNRApplication.getAppContext().getString(
									R.string.app_required_to_restore),
							KnoxBNRApplication.getAppContext().getString(
									mMetaManager.getResID(key)));
		} else {
			if (mMetaManager.getResID(key) == R.string.documents)
				descText = KnoxBNRApplication.getAppContext().getString(
						R.string.documents_desc);
			else if (mMetaManager.getResID(key) == R.string.contacts) {
				descText = KnoxBNRApplication.getAppContext().getString(
						R.string.contacts_desc);
			} else if (mMetaManager.getResID(key) == R.string.memo) {
				descText = KnoxBNRApplication.getAppContext().getString(
						R.string.memo_desc);
			} else if (mMetaManager.getResID(key) == R.string.note) {
				descText = KnoxBNRApplication.getAppContext().getString(
						R.string.snote_desc);
			} else if (mMetaManager.getResID(key) == R.string.calendar) {
				descText = KnoxBNRApplication.getAppContext().getString(
						R.string.calendar_desc);
			} else if (mMetaManager.getResID(key) == R.string.photos) {
				descText = KnoxBNRApplication.getAppContext().getString(
						R.string.photos_desc);
			} else if (mMetaManager.getResID(key) == BNRUtils
					.getStringId(R.string.samsungnote)) {
				descText = KnoxBNRApplication.getAppContext().getString(
						R.string.samsung_notes_desc);
			} else if (mMetaManager.getResID(key) == R.string.videos) {
				descText = KnoxBNRApplication.getAppContext().getString(
						R.string.videos_desc);
			} else if (mMetaManager.getResID(key) == R.string.audio) {
				descText = KnoxBNRApplication.getAppContext().getString(
						R.string.music_desc);
			} else if (mMetaManager.getResID(key) == R.string.application_list) {
			    if(MetaManager.getInstance(
	                    KnoxBNRApplication.getAppContext()).isSubUserBackupSupported()) {
			        descText = KnoxBNRApplication.getAppContext().getString(
	                    R.string.application_desc_subuser);
			    } else {
			        descText = KnoxBNRApplication.getAppContext().getString(
	                    R.string.application_desc);
			    }
			} else if (mMetaManager.getResID(key) == R.string.knox_settings) {
				descText = KnoxBNRApplication.getAppContext()
						.getString(
								BNRUtils.getStringId(R.string.knoxsettings_desc));
			}
		}
		return descText;
	}

	

	/**
	 * Creates one checkable row for each category in the stored selection that MetaManager maps to
	 * a package, for the stored device. A row is enabled only when its app counts as installed. A
	 * row starts checked only when it is installed and in the saved selection list, and
	 * mRestoreSelection is updated to match, companion keys included. Each summary adds the last
	 * backup date.
	 */
	private void showSourceDatails(boolean isShow) {
		sourceCategoryPreferences.clear();
		ArrayList<String> selection = mMetaManager
				.getRestoreSelection();
		List<BackupDetails> backupdetail = mMetaManager
				.getBackupDetails();
		if (backupdetail != null) {
			BackupDetails mBackupDetails = backupdetail.get(mMetaManager
					.getSelectedDeviceIndex(mContext));
			if (mBackupDetails != null && selection != null) {
				LOG.f(TAG, "[SELECTED DEVICE], model : "+ mBackupDetails.getModel()+" KnoxName :"+ mBackupDetails.getKnoxName()+
						" Total Byte Used :"+ mBackupDetails.getQuotaBytesUsed());
				HashMap<String, String> sourcePackageMap = mMetaManager.getSourcePackageMap();
				boolean showItem = true;
				// showItem is false when isSecureFolder is true but the device's getKnoxName does
				// not contain "secure" in any case. KNOX_SETTINGS is then dropped from the
				// selection and gets no row.
				if (mMetaManager.isSecureFolder()
						&& !mBackupDetails
						.getKnoxName()
						.toLowerCase()
						.contains(
								"Secure"
                                        .toLowerCase(Locale
												.getDefault()))) {
					showItem = false;
				}
				LOG.f(TAG, " Show Settings : " + showItem);
				for (String appType : selection) {
					LOG.f(TAG, appType);
					if (sourcePackageMap.containsKey(appType)) {
						boolean isInstalled = false;
						// APK missing from MetaManager's source list counts as not installed, so
						// its row is disabled and unchecked. On isDreamOrAbove, MEMO and SNOTE
						// count as installed when the notes package is present for this user or
						// user 0, which also sets settoInstallSamsungNotes.
						if (appType.equalsIgnoreCase("APK") && (!mMetaManager.getSourceList().contains(appType))) {
							isInstalled = false;
						}else {
							isInstalled = mMetaManager.isInstalledApplication(sourcePackageMap.get(appType));
							if(BNRUtils.isDreamOrAbove() && appType.equals("MEMO") && !isInstalled ) {
								if ( mMetaManager.isInstalledApplication("com.samsung.android.app.notes") || BNRUtils.isAppAvailableInUser("com.samsung.android.app.notes", 0)){
									mMetaManager.settoInstallSamsungNotes(true);
									isInstalled = true;
								}

							}else if(BNRUtils.isDreamOrAbove() && appType.equals("SNOTE") && !isInstalled) {
								if ( mMetaManager.isInstalledApplication("com.samsung.android.app.notes") || BNRUtils.isAppAvailableInUser("com.samsung.android.app.notes", 0)){
									mMetaManager.settoInstallSamsungNotes(true);
									isInstalled = true;
								}
							}
						}
						// Unchecked rows are also removed from mRestoreSelection below, so a
						// category whose app is missing can never stay selected.
						boolean isChecked = (isInstalled && mMetaManager.getRestoreSelectionList()
								.contains(appType)) ? true
								: false;
						String title = KnoxBNRApplication.getAppContext()
								.getString(mMetaManager.getResID(appType));
						String descText = getDescText(appType, isInstalled);
						// With KNOX_SETTINGS and showItem false, the category is taken out of the
						// selection and the loop moves on without adding a row.
						if (appType.equalsIgnoreCase("KNOX_SETTINGS")
								&& (appType.equalsIgnoreCase("KNOX_SETTINGS") && !showItem)) {
							if (appType.equalsIgnoreCase("KNOX_SETTINGS") && !showItem) {
								LOG.f(TAG,
										" Cant Support Container Settings");
								mRestoreSelection
										.removeSelection("KNOX_SETTINGS");
							}
							continue;
						} else if (appType
								.equalsIgnoreCase("KNOX_SETTINGS")) {
							// A KNOX_SETTINGS row for a device whose name contains "secure" gets
							// the secure-folder title and description instead of the generic ones.
							String knoxName = mBackupDetails
									.getKnoxName();
							if (knoxName
									.toLowerCase()
									.contains(
											"Secure"
                                                        .toLowerCase())) {
								title = KnoxBNRApplication
										.getAppContext()
										.getString(
												R.string.secure_folder_settings);
								descText = KnoxBNRApplication
										.getAppContext().getString(
												R.string.securefolder_desc);
								
							} else if (mMetaManager.isSecureFolder()
									&& !knoxName.toLowerCase().contains(
											"Secure")) {
								isChecked = false;
								descText = String.format(
										KnoxBNRApplication.getAppContext()
												.getString(
														R.string.knox_settings_cant_be_applied),
										knoxName);
							}
						}
						RestoreCategoryPreference mSourcePreference = new RestoreCategoryPreference(mContext, appType, this, isChecked);
						mSourcePreference.setEnabled(isInstalled);
						// Keeps mRestoreSelection in step with the checkbox state, using the same
						// companion keys as onPreferenceClick.
						if (isChecked) {
							mRestoreSelection.addSelection(appType);
							if (appType.equalsIgnoreCase("APK")) {
								mRestoreSelection
										.addSelection("APK_LAYOUT");
							}
							if(appType.equalsIgnoreCase("CALENDAR")) {
								mRestoreSelection.addSelection("CAL_SETTINGS");
							}
							if(appType.equalsIgnoreCase("CONTACTS")) {
								mRestoreSelection.addSelection("CONTACT_SETTINGS");
							}
						} else {
							mRestoreSelection.removeSelection(appType);
							if (appType.equalsIgnoreCase("APK")) {
								mRestoreSelection
										.removeSelection("APK_LAYOUT");
							}
							if(appType.equalsIgnoreCase("CALENDAR")) {
								mRestoreSelection.removeSelection("CAL_SETTINGS");
							}
							if(appType.equalsIgnoreCase("CONTACTS")) {
								mRestoreSelection.removeSelection("CONTACT_SETTINGS");
							}
						}
						mSourcePreference.setTitle(title);
						String insertText = "";
						// A backup time of 0 shows the never text instead of a date, for example a
						// summary of the description, a line break, then the last-backed-up text
						// with never.
						long backupTime = mBackupDetails.getBackupTime();
						if (backupTime == 0) {
							insertText = String
									.format(KnoxBNRApplication
											.getAppContext()
											.getString(
													R.string.last_backed_up),
											KnoxBNRApplication
													.getAppContext()
													.getString(
															R.string.never));
						} else {
							insertText = String
									.format(KnoxBNRApplication
											.getAppContext()
											.getString(
													R.string.last_backed_up),
											BNRUtils.getDate(backupTime));
						}
						mSourcePreference.setSummary(descText + "\n"
								+ insertText);
						sourceCategoryPreferences.put(appType,
								mSourcePreference);
						prefscreen.addPreference(mSourcePreference);

					}
				}
				// Applies isShow to the new rows and the spinner, so callers pass false to keep
				// everything locked while a restore is running.
				setEnablePreference(isShow);
			} else {
				LOG.f(TAG, "something is null");
			}
			mainLayout.findViewById(R.id.knox_restore_fragment_progress)
					.setVisibility(View.GONE);
			mainLayout.findViewById(android.R.id.list)
					.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Reuses the progress dialog or creates one, as an indeterminate bar titled with the app being
	 * restored. Hide stays usable and cancel is disabled.
	 */
	public void ShowRestoringData(String appName) {
	    LOG.f(TAG, "ShowRestoringData");
	    if (getActivity() != null) {
	        if (mProgressDialog == null) {
	            mProgressDialog = new ProgressDialog(getActivity());
            }
	        mProgressDialog.setTitle(KnoxBNRApplication.getAppContext().getString(
	                R.string.restoring_data_local, appName));
	        mProgressDialog.setIndeterminate(true);
	        mProgressDialog.setCancelable(false);
	        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        mProgressDialog.setButton(
                    ProgressDialog.BUTTON_POSITIVE,
                    KnoxBNRApplication.getAppContext().getString(R.string.hide)
                            .toUpperCase(BNRUtils.getCurrentLocale()),
                    hideButtonListener);
            mProgressDialog.setButton(
                    ProgressDialog.BUTTON_NEGATIVE,
                    KnoxBNRApplication.getAppContext().getString(
                            android.R.string.cancel),
                    cancelButtonListener);
            mProgressDialog.setProgressNumberFormat(null);
            mProgressDialog.setProgressPercentFormat(null);
	        mProgressDialog.show();
	        // Buttons are enabled or disabled only after show(), because an AlertDialog creates
	        // its buttons when it is shown and getButton returns null before that.
	        mProgressDialog.getButton(ProgressDialog.BUTTON_POSITIVE).setEnabled(true);
	        mProgressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setEnabled(false);
    } else {
            LOG.f(TAG, "context is null");
        }	    
	}	

	/**
	 * Handles every result BNRManager sends to this fragment. Each branch below deals with one
	 * result code; most of them set MetaManager's action back to 0 and recreate the menu so the
	 * restore button matches the new state.
	 */
	@Override
	public void onResponse(int ResultCode, android.os.Bundle result) {
		LOG.f(TAG, "onResponse :" + ResultCode
				+ " Action :" + mMetaManager.getAction());
		// Code 10 shows the restored toast, closes and drops the progress dialog, unregisters the
		// receiver and clears MetaManager's restore state. Any failed apps are then listed once
		// and the list is emptied.
		if (ResultCode == 10) {
			setEnablePreference(true);
			mMetaManager.setAction(0);
			ShowToast(KnoxBNRApplication.getAppContext().getString(
							R.string.data_restored_toast));
			if (getActivity() != null)
				getActivity().invalidateOptionsMenu();
			if (mProgressDialog != null) {
				mProgressDialog.getButton(
						ProgressDialog.BUTTON_POSITIVE).setEnabled(true);
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			bnrManager.removeReceiver(this.getClass().getSimpleName());
			mMetaManager.resetRestoreFlag();
			mMetaManager.clear();
			if (mMetaManager.getFailedAppsRestoreList().size() > 0) {
				ShowFailedAppsDialog();
				mMetaManager.getFailedAppsRestoreList().clear();
			}
		} else if (ResultCode == 102) {
			mMetaManager.settoInstallSamsungNotes(false);
			if (mMetaManager.getAction() != 4) {
				mMetaManager.setAction(0);
				setEnablePreference(true);
				if (result != null) {
					ArrayList<String> selectionList = result
							.getStringArrayList("RESTORE_SELECTIONS_LIST");
					// The filtered list becomes the stored selection, the saved selection list and
					// the contents of mRestoreSelection before the rows are rebuilt with inputs
					// enabled.
					ArrayList<String> selection = new ArrayList<String>();
					for (String key : mMetaManager.getSourceRestoreList()) {
						if(selectionList != null && selectionList.contains(key)) {
							selection.add(key);
						}
					}
					mMetaManager.setRestoreSelection(selection);
					mMetaManager.setRestoreSelectionList(selection);
					// mRestoreSelection gets its own copy, so its later add and remove calls do
					// not change the list stored in MetaManager.
					mRestoreSelection.setSelectionList(new ArrayList<String>(
							selection));
					showSourceDatails(true);
				}
				if (getActivity() != null)
					getActivity().invalidateOptionsMenu();
			}
		} else if (ResultCode == 103) {
			mMetaManager.settoInstallSamsungNotes(false);
			initiateNoItemsAnimation();
			mMetaManager.setRestoreSelection(null);
			mRestoreSelection.clear();
			setEnablePreference(true);
			mMetaManager.setAction(0);
			if (getActivity() != null)
				getActivity().invalidateOptionsMenu();
			getView().findViewById(R.id.no_items_layout).setVisibility(
					View.VISIBLE);
			getView().findViewById(android.R.id.list).setVisibility(
					View.VISIBLE);
			getView().findViewById(R.id.knox_restore_fragment_progress)
					.setVisibility(View.GONE);
			ShowToast(KnoxBNRApplication
					.getAppContext().getString(
							R.string.unknown_error_message));
		} else if (ResultCode == 11) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			setEnablePreference(true);
			if (getActivity() != null)
				getActivity().invalidateOptionsMenu();
			bnrManager.removeReceiver(this.getClass().getSimpleName());
			// When connected and the status is not 323: status 325 gives type 13, status 327 the
			// OK-only failure dialog, and any other status resets state and gives the retry
			// dialog. When offline or with status 323, state is reset and type 9 is shown with the
			// failure title.
			if ((mMetaManager.getAction() != 2)
					&& ((mDialog == null) || !mDialog.isShowing())) {
				Bundle b = new Bundle();
				b.putBoolean("isBackup", false);
				if ((BNRUtils.isConnected(KnoxBNRApplication
						.getAppContext()))
						&& (mMetaManager.getErrorStatus() != 323)) {
					if (mMetaManager.getErrorStatus() == 325){
						DialogManager.showDialogByID(mContext, 
								13,b);
					} else if (mMetaManager.getErrorStatus() == 327) {
						showDialogByID(MSG_RESTORE_FAILED_DIALOG, 0);
					} else {						
						LOG.f(TAG,
								" [MAX Restore] ? "
										+ mMetaManager
												.getMaxRestoreProgress()
										+ "  "
										+ " [Downloaded Yet]"
										+ mMetaManager.getTotalDownaloded());
						mMetaManager.resetRestoreFlag();
						mMetaManager.clear();
						showDialogByID(MSG_RESTORE_FAILED_DIALOG, 0);
					}
				} else {
					mMetaManager.resetRestoreFlag();
					mMetaManager.clear();
					b.putString("Title", KnoxBNRApplication
							.getAppContext().getString(
									R.string.restore_failed_dialog_header));
					DialogManager.showDialogByID(KnoxRestoreFragment.this
							.getActivity(), 
							9, b);
				}
				mMetaManager.setErrorStatus(0);
			}
			// Whatever happened above, action returns to 0 and the selector and screen are enabled
			// again.
			mMetaManager.setAction(0);
			backedupDeviceListPreference.setEnabled(true);
			prefscreen.setEnabled(true);
		} 
		else if (ResultCode == 203) {
			LOG.d(TAG,"Actual cloud progress start");
			if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
				mProgressDialog.setTitle(
						KnoxBNRApplication.getAppContext().getString(
								R.string.downloading_backup_data));
				mProgressDialog.setButton(
	                    ProgressDialog.BUTTON_POSITIVE,
	                    KnoxBNRApplication.getAppContext().getString(R.string.hide)
	                            .toUpperCase(BNRUtils.getCurrentLocale()),
	                    hideButtonListener);
	            mProgressDialog.setButton(
	                    ProgressDialog.BUTTON_NEGATIVE,
	                    KnoxBNRApplication.getAppContext().getString(
	                            android.R.string.cancel),
	                    cancelButtonListener);
				mProgressDialog.setIndeterminate(false);
				mProgressDialog.setProgressPercentFormat(NumberFormat
						.getPercentInstance());
				mProgressDialog.getButton(ProgressDialog.BUTTON_POSITIVE)
						.setEnabled(true);
				mProgressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE)
						.setEnabled(true);
				// The stored maximum is divided by 1024 and scaled by computeMax. The bar counts
				// in hundredths, so a scaled maximum of 12.5 gives setMax(1250). The scaled value
				// is saved for later codes and for onResume.
				float max = mMetaManager.getMaxRestoreProgress() / 1024f;
                float iMax = mMetaManager.computeMax(max, false)[0];
                mMetaManager.setMaxRelativeRestoreProgress(iMax);
                String progressParam = mMetaManager.setProgressNumberparams(false);
                mProgressDialog.setProgressNumberFormat(progressParam);                    
                mProgressDialog.setMax((int) (iMax * 100));
             	mProgressDialog.setProgress(0);
			}
		} 
		else if (ResultCode == 206) {
			LOG.d(TAG,"update restore cloud progress");
			if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
				mProgressDialog.setTitle(
						KnoxBNRApplication.getAppContext().getString(
								R.string.downloading_backup_data));
				mProgressDialog.setCancelable(false);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setButton(
	                    ProgressDialog.BUTTON_POSITIVE,
	                    KnoxBNRApplication.getAppContext().getString(R.string.hide)
	                            .toUpperCase(BNRUtils.getCurrentLocale()),
	                    hideButtonListener);
	            mProgressDialog.setButton(
	                    ProgressDialog.BUTTON_NEGATIVE,
	                    KnoxBNRApplication.getAppContext().getString(
	                            android.R.string.cancel),
	                    cancelButtonListener);
				mProgressDialog.show();
				// current_total is divided by 1024 and scaled by setProgressParams with the
				// restore size flag. A scaled 3.25 becomes setProgress(325), against the maximum
				// saved by code 203.
				float iProgress = result.getFloat("current_total") / 1024f;
				int flag = mMetaManager.getRestoreSizeFlag();
				iProgress = mMetaManager.setProgressParams(iProgress, flag); 
				String progressParam = mMetaManager.setProgressNumberparams(false);
				mProgressDialog.setProgressNumberFormat(progressParam);                    
				mProgressDialog.setMax((int) (mMetaManager.getMaxRelativeRestoreProgress() * 100));
				mProgressDialog.setProgress((int) (iProgress * 100));
			}
		} 
		else if (ResultCode == 204) {
			LOG.d("KnoxBNR", "Restore 100%");
			if ((getActivity() != null) && (mProgressDialog != null)) {
				float max = mMetaManager.getMaxRelativeRestoreProgress();
				if(mMetaManager.getAction() == 1) {
					 if(max == 0) {
			                long selectedSpace = 0l;
			                BackupDetails bd = bnrManager.getRestoreDevice();
			                if(!bd.isSizeMapEmpty()) {
			                    for (String source : mRestoreSelection.getSelection()) {
			                        long size = bd.getSize(source);
			                        if (size > 0) {
			                            selectedSpace += size;
			                        }
			                    }
			                } else {
			                    selectedSpace = bd.getQuotaBytesUsed();
			                }			         
			             max = (float) selectedSpace / 1024;
                         max = mMetaManager.computeMax(max, false)[0];
                         mMetaManager.setMaxRelativeRestoreProgress(max);
                         mMetaManager.setCurrentProgress(max);
			                
			            }
                        showCompletedProgressDialog(max);
				}
			}
		} else if (ResultCode == 12) {
			setEnablePreference(true);
			mMetaManager.setAction(0);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			if (getActivity() != null)
				getActivity().invalidateOptionsMenu();
			BNRUtils.saveMobileDataPreference(
					KnoxBNRApplication.getAppContext(), false);
			List<BackupDetails> backupDetailsList = mMetaManager
					.getBackupDetails();
			if (backupDetailsList == null || backupDetailsList.size() == 0) {
				getView().findViewById(R.id.knox_restore_fragment_txt_no_items)
						.setVisibility(View.VISIBLE);
			}
		} else if (ResultCode == 100) {
			if (getView() != null) {
				mBackupDetailsList = mMetaManager.getBackupDetails();
				int postion = 0;
				if (mBackupDetailsList != null && mBackupDetailsList.size() > 0) {					
					mMetaManager.setBackupDetails(mBackupDetailsList);
					prefscreen.addPreference(select_device);
					prefscreen.addPreference(backedupDeviceListPreference);
					prefscreen.addPreference(content_to_restore);
					// Index 0 is stored before refreshDevicesList, because that method and the
					// spinner listener read the stored index.
					mMetaManager.setSelectedIndex(mContext, postion);
					BNRManager
							.getInstance(KnoxBNRApplication.getAppContext())
							.setRestoreDevice(mBackupDetailsList.get(postion));
					refreshDevicesList();
				} else {					
					initiateNoItemsAnimation();
					getView().findViewById(R.id.no_items_layout).setVisibility(
							View.VISIBLE);
					getView().findViewById(android.R.id.list).setVisibility(
							View.VISIBLE);
					getView().findViewById(R.id.knox_restore_fragment_progress)
							.setVisibility(View.GONE);
				}
				MetaManager.getInstance(getActivity()).setAction(	
			    0);
				if (getActivity() != null)
					getActivity().invalidateOptionsMenu();
			}
		} else if (ResultCode == 101) {
			if (mDialog == null || (mDialog != null && !mDialog.isShowing())) {
				initiateNoItemsAnimation();
				getView().findViewById(R.id.no_items_layout).setVisibility(
						View.VISIBLE);
				getView().findViewById(android.R.id.list).setVisibility(
						View.VISIBLE);
				getView().findViewById(R.id.knox_restore_fragment_progress)
						.setVisibility(View.GONE);

				if ((!BNRUtils.isConnected(KnoxBNRApplication
						.getAppContext()))) {
					Bundle b = new Bundle();
					b.putString("Title", KnoxBNRApplication
							.getAppContext().getString(
									R.string.restore_failed_dialog_header));
					b.putBoolean("isBackup", false);
					DialogManager.showDialogByID(getActivity(), 
							9, b);
				} else {
					ShowToast(KnoxBNRApplication
							.getAppContext().getString(
									R.string.unknown_error_message));
				}
			}
			mMetaManager.setAction(0);
			getView().findViewById(R.id.knox_restore_fragment_progress)
					.setVisibility(View.GONE);
		} else if(ResultCode == 217) {
			mMetaManager.setAction(0);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			setEnablePreference(true);
			ArrayList<String> notAvailableApps = result.getStringArrayList(SELECTED_APPS_LIST);
			if(notAvailableApps != null) {
				showNoAppsAvailableToast(notAvailableApps);
			}
			if (getActivity() != null)
				getActivity().invalidateOptionsMenu();
			bnrManager.removeReceiver(this.getClass().getSimpleName());
			mMetaManager.resetRestoreFlag();
			mMetaManager.clear();
			BNRUtils.saveMobileDataPreference(KnoxBNRApplication.getAppContext(), false);
			NotificationManager notificationMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			notificationMgr.cancel(1);
		}else if (ResultCode == 219) {
		    String appName = result.getString("appName");
		    if(appName != null && !appName.isEmpty()) {
		    	ShowRestoringData(appName);
		    } else {
		        int appNameResId = result.getInt("appNameResId");
		        ShowRestoringData(getString(appNameResId));
		    }
		}
		LOG.f(TAG, "onResponse End :" + ResultCode + " Action :"
				+ mMetaManager.getAction());
	}	


	/**
	 * Chooses the toast for unavailable note apps. If both MEMO and SNOTE are listed and neither
	 * package is installed, both format slots get the note title, a comma and the memo title. If
	 * only one is listed and missing, that title fills both slots. Any other case gets the generic
	 * no-apps toast.
	 */
	private void showNoAppsAvailableToast(
			ArrayList<String> notAvailableApps) {
		if (notAvailableApps.contains("MEMO")
				&& notAvailableApps.contains("SNOTE")
				&& !mMetaManager
						.isInstalledApplication("com.samsung.android.app.memo")
				&& !mMetaManager
						.isInstalledApplication("com.samsung.android.snote")) {
			StringBuilder msg = new StringBuilder();
			String sep = ",";
			String main = KnoxBNRApplication.getAppContext().getString(
					R.string.toast_no_memo_and_no_note);
			String insertText1 = KnoxBNRApplication.getAppContext().getString(
					R.string.note);
			String insertText2 = KnoxBNRApplication.getAppContext().getString(
					R.string.memo);
			msg.append(insertText1);
            msg.append(sep);
            msg.append(insertText2);
            String finalText = msg.toString();
            msg.append(insertText2);
            main = String.format(main, finalText, finalText);
			Toast.makeText(getActivity(), main, Toast.LENGTH_SHORT).show();
		} else if (notAvailableApps.contains("SNOTE")
				&& !mMetaManager
						.isInstalledApplication("com.samsung.android.snote")) {
			String main = KnoxBNRApplication.getAppContext().getString(
					R.string.toast_no_memo_and_no_note);
			String insertText1 = getContext().getResources().getString(R.string.note);
			main = String.format(main, insertText1, insertText1);
			Toast.makeText(getActivity(), main, Toast.LENGTH_SHORT).show();
		} else if (notAvailableApps.contains("MEMO")
				&& !mMetaManager
						.isInstalledApplication("com.samsung.android.app.memo")) {
			String main = getContext().getResources().getString(
					R.string.toast_no_memo_and_no_note);
			String insertText2 = getContext().getResources().getString(R.string.memo);
			main = String.format(main, insertText2, insertText2);
			Toast.makeText(getActivity(), main, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getActivity(), getContext().getString(R.string.no_apps_available), Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Shows a full bar: maximum and progress are both max times 100, so max 4.2 gives 420 of 420.
	 * Because progress then equals the maximum, hideButtonListener treats a later hide as
	 * finished. The selector and screen are enabled again.
	 */
	private void showCompletedProgressDialog(float max){
		LOG.f(TAG, "showCompletedProgressDialog");
		if (getActivity() != null) {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(getActivity());
			}
			mProgressDialog.setTitle(KnoxBNRApplication.getAppContext()
					.getString(R.string.downloading_backup_data));
			mProgressDialog.setCancelable(false);
			mProgressDialog.setButton(
					ProgressDialog.BUTTON_POSITIVE,
					KnoxBNRApplication.getAppContext().getString(R.string.hide)
							.toUpperCase(BNRUtils.getCurrentLocale()),
					hideButtonListener);
			mProgressDialog.setButton(
					ProgressDialog.BUTTON_NEGATIVE,
					KnoxBNRApplication.getAppContext().getString(
							android.R.string.cancel),
					cancelButtonListener);
			mProgressDialog
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.show();
			// The hide button's text and disabled state are set after show(), since the button
			// exists only then.
			mProgressDialog.getButton(ProgressDialog.BUTTON_POSITIVE)
					.setText(
							KnoxBNRApplication.getAppContext().getString(
									R.string.hide));
			mProgressDialog.getButton(ProgressDialog.BUTTON_POSITIVE).setEnabled(false);
			mMetaManager.setCurrentProgress(max);
         	String progressParam = mMetaManager.setProgressNumberparams(false);
         	mProgressDialog.setProgressNumberFormat(progressParam);
         	mProgressDialog.setMax((int) (max  * 100));
			mProgressDialog.setProgress((int) (max  * 100));
			backedupDeviceListPreference.setEnabled(true);
			prefscreen.setEnabled(true);
		} else {
			LOG.f(TAG, "context is null");
		}
	}

	/**
	 * Rebuilds a determinate bar at saved progress when onResume finds max greater than current,
	 * for example 2000 of 5000 for max 50 and current 20.
	 */
	private void showCloudProgressDialog(float max, float current){
	    LOG.f(TAG, "showCloudProgressDialog");
        if (getActivity() != null) {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(getActivity());
            }
            mProgressDialog.setTitle(KnoxBNRApplication.getAppContext()
                    .getString(R.string.downloading_backup_data));
            mProgressDialog.setCancelable(false);
            mProgressDialog
                    .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setButton(
                    ProgressDialog.BUTTON_NEGATIVE,
                    getText(android.R.string.cancel),
                    cancelButtonListener);
            mProgressDialog.setButton(
                    ProgressDialog.BUTTON_POSITIVE,
                    KnoxBNRApplication.getAppContext().getString(R.string.hide)
                            .toUpperCase(BNRUtils.getCurrentLocale()),
                    hideButtonListener);
            mProgressDialog.show();
            // current is written to MetaManager before setProgressNumberparams is called, so the
            // number label is built after the stored progress is updated.
            mMetaManager.setCurrentProgress(current);
            String progressParam = mMetaManager.setProgressNumberparams(false);
            mProgressDialog.setProgressNumberFormat(progressParam);
            mProgressDialog.setMax((int) (max * 100));
            mProgressDialog.setProgress((int) (current * 100));
        } else {
            LOG.f(TAG, "context is null");
        }
    }
	
	/**
	 * Always builds a new dialog and replaces any dialog held before. It starts indeterminate with
	 * no number or percent labels and with cancel disabled; code 203 later switches it to a bar
	 * and enables cancel.
	 */
	private void showProgressDialog(){
	    LOG.f(TAG, "showProgressDialog");
        if (getActivity() != null) {
            mProgressDialog = new ProgressDialog(getActivity());
            // A processed source of -1 gives the connecting title. Any other value gives the
            // per-app title built from getAppNameOnRestoringProgress.
            if(mMetaManager.getProcessedSource() == -1) {
                mProgressDialog.setTitle(KnoxBNRApplication
                                .getAppContext().getString(
                                        R.string.connecting_to_server));
            } else {
                String appName = mMetaManager.getAppNameOnRestoringProgress();
                mProgressDialog.setTitle(KnoxBNRApplication.getAppContext()
                        .getString(R.string.restoring_data_local, appName));
            }
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
            mProgressDialog
                    .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog
                    .setButton(
                            ProgressDialog.BUTTON_POSITIVE,
                            KnoxBNRApplication.getAppContext()
                                    .getString(R.string.hide)
                                    .toUpperCase(
                                            BNRUtils.getCurrentLocale()),
                            hideButtonListener);
            mProgressDialog.setButton(
                    ProgressDialog.BUTTON_NEGATIVE,
                    KnoxBNRApplication.getAppContext().getString(
                            android.R.string.cancel),
                    cancelButtonListener);
            mProgressDialog.setProgressNumberFormat(null);
            mProgressDialog.setProgressPercentFormat(null);
            mProgressDialog.show();
            mProgressDialog.getButton(
                    ProgressDialog.BUTTON_POSITIVE).setEnabled(true);
            mProgressDialog.getButton(
                            ProgressDialog.BUTTON_NEGATIVE).setEnabled(false);
        } else {
            LOG.f(TAG, "context is null");
        }
    }

	/**
	 * Dismisses a visible progress dialog, cancels DialogManager's dialog, unregisters the
	 * receiver and removes the Handler from MetaManager, so neither keeps calling into this
	 * fragment.
	 */
	@Override
	public void onDestroy() {
		if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		DialogManager.cancelDialog();
		bnrManager.removeReceiver(this.getClass().getSimpleName());
		mMetaManager.setHandler(null);
		super.onDestroy();
		LOG.f("KnoxBNR", "KnoxRestoreFragment:onDestroy");
	}
	
	/**
	 * Sets action 2 before cancelling. Code 11 checks for 2 and then skips the failure dialog. The
	 * spinner from showCancelDialog takes over mProgressDialog.
	 */
	DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			LOG.f(TAG, "Cancel button click");
			mMetaManager.setAction(2);
			bnrManager.cancelRestore();
			showCancelDialog();
		}
	};
	
	/**
	 * Hiding while progress is below the maximum starts the notification service in restore mode
	 * with the current processed source, registers the Handler, sets the hide flag and unregisters
	 * the receiver. onResume then takes its hidden branch. The inputs are disabled in every case.
	 */
	DialogInterface.OnClickListener hideButtonListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            setEnablePreference(false);
            if(mProgressDialog != null) {
                LOG.d("KnoxBNR", "Hide button click:" + "Current-" +  mProgressDialog.getProgress() + " MAX-" + mProgressDialog.getMax());
                // An indeterminate dialog reports progress 0 against its default maximum of 100,
                // so hiding it counts as in progress. A full bar such as 420 of 420 is only
                // dismissed.
                boolean inProgress = mProgressDialog.getProgress() < mProgressDialog.getMax() ? true: false;
                mProgressDialog.dismiss();
                mProgressDialog = null;
                if(inProgress) {
                    LOG.d("KnoxBNR", "Starting notification update service");
                    if(getActivity() != null) {
                        Intent notifyServiceIntent = new Intent(getActivity(), NotificationService.class);
                        notifyServiceIntent.putExtra("is_Backup", false);
                        notifyServiceIntent.putExtra("processSource", mMetaManager.getProcessedSource());
                        getActivity().startService(notifyServiceIntent);
                    } else {
                        LOG.f(TAG, "getActivity() null");
                    }
                    mMetaManager.setHandler(handler);
                    mMetaManager.setHideClicked(true);
                    bnrManager.removeReceiver(KnoxRestoreFragment.class.getSimpleName());
                }
            }
        }

    };
	
	/**
	 * An untitled, non-cancelable spinner with the cancelling message. It replaces the
	 * mProgressDialog reference, so code 10 or 11 dismisses it when the cancel finishes.
	 */
	private void showCancelDialog(){
		mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setCancelable(false);
        mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(KnoxBNRApplication.getAppContext().getString(R.string.cancelling_message));
        mProgressDialog.show();
	}
	
	/**
	 * The message content is ignored. Any message recreates the menu, and once action is 0 the
	 * dialog is dismissed and the inputs and restore button are enabled again.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
	    @Override
	    public void handleMessage(Message msg)
	    {
	        if (getActivity() != null)
	            getActivity().invalidateOptionsMenu();
	        if (mMetaManager.getAction() == 0)
	        {
	            if (mProgressDialog != null)
	            {
	                mProgressDialog.dismiss();
	            }
	            setEnablePreference(true);
	            refreshRestoreButtonEnable();
	        }

	    }
	};

    /**
     * Builds and shows one of this fragment's own dialogs after dismissing a visible one. A
     * failure with status 327 offers only OK. Other failures offer retry, which shows type 9 when
     * offline and otherwise calls resumeRestore, and later, which resets the stored progress and
     * cancels. Both storage dialogs re-enable the inputs on OK.
     */
    private void showDialogByID(int dialogType, long space) {
        if((mDialog != null) && (mDialog.isShowing())) {
            mDialog.dismiss();
        }
      if(dialogType == MSG_RESTORE_FAILED_DIALOG) {
            if (mMetaManager.getErrorStatus() == 327) {
                mDialog = new AlertDialog.Builder(mContext)
                        .setTitle(KnoxBNRApplication.getAppContext().getString(
                                R.string.could_not_restore))
                        .setMessage(KnoxBNRApplication.getAppContext().getString(
                                R.string.unknow_error_restore))
                        .setPositiveButton(
                                KnoxBNRApplication.getAppContext().getString(
                                        android.R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mDialog.dismiss();
                                    }
                                }).create();
            } else {
                mDialog = new AlertDialog.Builder(mContext)
                        .setTitle(KnoxBNRApplication.getAppContext().getString(
                                R.string.could_not_restore))
                        .setMessage(KnoxBNRApplication.getAppContext().getString(
                                R.string.unknow_error_restore))
                        .setPositiveButton(
                                KnoxBNRApplication.getAppContext().getString(
                                        R.string.retry_dialog_button),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        if ((!BNRUtils.isConnected(KnoxBNRApplication
                                                .getAppContext()))) {
                                            Bundle b = new Bundle();
                                            b.putString("Title", KnoxBNRApplication
                                                    .getAppContext().getString(
                                                            R.string.restore_failed_dialog_header));
                                            b.putBoolean("isBackup", false);
                                            DialogManager.showDialogByID(KnoxRestoreFragment.this
                                                    .getActivity(),
                                                    9, b);
                                        } else {
                                            resumeRestore();
                                        }
                                    }
                                })
                        .setNegativeButton(
                                KnoxBNRApplication.getAppContext().getString(
                                        R.string.later_dialog_button),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        mMetaManager.setMaxRestoreProgress(0);
                                        mMetaManager.resetRestoreFlag();
                                        bnrManager.cancelRestore();
                                    }
                                }).create();
            }
        } else if(dialogType == MSG_NO_STORAGE_SPACE_DIALOG) {
            // The formatted size is split by position: for "1.50 GB", length 7, the first 4
            // characters give "1.50" and the last 2 give "GB". Both parts fill the
            // not-enough-space text.
            String converted_space = Formatter.formatFileSize(mContext,
                    space);
            String converted_size = converted_space.subSequence(0,
                    converted_space.length() - 3).toString();
            String converted_units = converted_space.subSequence(
                    converted_space.length() - 2,
                    converted_space.length())
                    .toString();
            String msg_body = ""+KnoxBNRApplication.getAppContext().getString(
                    BNRUtils.getStringId(R.string.not_enough_space_msg),
                    converted_size, converted_units);
            mDialog = new AlertDialog.Builder(mContext)
                    .setTitle(KnoxBNRApplication.getAppContext().getString(
                            R.string.not_enough_space))
                    .setMessage(msg_body)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    setEnablePreference(true);
                                }
                            })
                    .create();

        } else if(dialogType == MSG_LESS_STORAGE_SPACE_DIALOG) {
            String title = KnoxBNRApplication
                    .getAppContext()
                    .getString(R.string.restore_failed_dialog_header);
            String msg_body = KnoxBNRApplication.getAppContext().getString(
                    R.string.dialog_less_storage_message);
            mDialog = new AlertDialog.Builder(mContext)
                    .setTitle(title)
                    .setMessage(msg_body)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    setEnablePreference(true);
                                }
                            }).create();
        }
        if (mDialog != null)
            mDialog.show();
    }

	/**
	 * The same hand-off to the notification service as hiding, but it runs even when progress is
	 * complete and does not set the hide flag. The dialog is dropped and the receiver unregistered
	 * first.
	 */
	public void handleHomeKeyEvent() {
		LOG.f(TAG, "Home key - KnoxRestoreFragment - handleHomeKeyEvent!");
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		bnrManager.removeReceiver(KnoxRestoreFragment.class.getSimpleName());
		if(getActivity()!=null)
		{
		mMetaManager.setHandler(handler);
		Intent intent = new Intent(getActivity(),
				NotificationService.class);
		intent.putExtra("is_Backup", false);
		intent.putExtra("processSource", mMetaManager.getProcessedSource());
		getActivity().startService(intent);
		}
		else
		{
			LOG.f(TAG, "getActivity() is null");
		}
	}
	
	 /**
	  * Keeps only the storage, calendar and contacts permissions from the input and shows them
	  * under a text naming the restore function in bold. Cancel finishes the activity. Settings
	  * opens this app's details page in a new task, and a missing settings activity is ignored.
	  * Back does not dismiss the dialog.
	  */
	 private void showRationaleDialog(String[] mPermission) {
		 ArrayList<String> arrlist = new ArrayList<String>();
	
			for (String s : mPermission) {
				if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(s))
				{		
					arrlist.add(s);
				}
				else if(Manifest.permission.READ_CALENDAR.equals(s))
				{
					arrlist.add(s);
				}
				else if(Manifest.permission.READ_CONTACTS.equals(s))
				{
					arrlist.add(s);
				}
			}
			String args = KnoxBNRApplication.getAppContext().getString(R.string.restore_dialog_title);
			String name = KnoxBNRApplication.getAppContext().getString(R.string.function_permission,"<b>" + args + "</b>");

			Spanned text = BNRUtils.fromHtml(name.toString());

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
			alertDialogBuilder.setTitle(KnoxBNRApplication.getAppContext().getString(R.string.permission_dialog_title))
	                	.setView(new PermissionDialogView(mContext).makePermissionDialogView(arrlist,text))
			                .setNegativeButton(android.R.string.cancel,
			                    new DialogInterface.OnClickListener() {
							  	public void onClick(DialogInterface dialog,int id) {

							    dialog.dismiss();
							      getActivity().finish();
							 }
			                    })
			                .setPositiveButton(R.string.action_settings,
				          	new DialogInterface.OnClickListener() {
				            	public void onClick(DialogInterface dialog, int id) {
							try {
							    Intent intent =
								new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							    intent.setData(Uri.parse("package:com.samsung.knox.bnr"));
							    intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
							    startActivity(intent);
							    dialog.dismiss();
							}catch(ActivityNotFoundException e) { }
				          }
				});
			
			mDialog = alertDialogBuilder.create();
			mDialog.setCancelable(false);
			mDialog.show();
			
	}
		 /**
		  * Copies the failed app names first, because the callers clear MetaManager's list right
		  * after this call. More than one name uses the plural description; otherwise the singular
		  * one.
		  */
		 public void ShowFailedAppsDialog() {
		    	ArrayList<String> arrlist = new ArrayList<String>();
		    	for (String appName : mMetaManager.getFailedAppsRestoreList()) {
					arrlist.add(appName);
				}
		    	String textDesc = "";
		    	if (arrlist.size() > 1) {
		    		textDesc = KnoxBNRApplication.getAppContext().getString(R.string.could_not_restore_apps_desc); 
		    	} else {
		    		textDesc = KnoxBNRApplication.getAppContext().getString(R.string.could_not_restore_app_desc_one_app); 
		    	}
		         Spanned text = BNRUtils.fromHtml(textDesc.toString());
		 			
	 			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						mContext);

				alertDialogBuilder
						.setTitle(KnoxBNRApplication.getAppContext().getString(R.string.could_not_restore_apps))
						.setView(new AppsListDialogView(mContext).makeAppsListDialogView(arrlist, text))
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										if(appsListDialog != null) {
											appsListDialog.dismiss();
									}
									}
								});
				

				// create alert dialog
				appsListDialog = alertDialogBuilder.create();
				// show it
				appsListDialog.setCancelable(true);
				appsListDialog.show();
		 			
	        }

	/**
	 * Checkbox callback from a category row. It adds or removes the category together with its
	 * companion key, following the same rules as showSourceDatails, then recomputes the restore
	 * buttons.
	 */
	@Override
	public void onPreferenceClick(String category, boolean isChecked) {
		LOG.f(TAG, "category : "+category + " isChecked :"+ isChecked);
		if (isChecked) {
			mRestoreSelection.addSelection(category);
			if (category.equalsIgnoreCase("APK")) {
				mRestoreSelection.addSelection("APK_LAYOUT");
			}
			if(category.equalsIgnoreCase("CALENDAR")) {
				mRestoreSelection.addSelection("CAL_SETTINGS");
			}
			if(category.equalsIgnoreCase("CONTACTS")) {
				mRestoreSelection.addSelection("CONTACT_SETTINGS");
			}
		} else {
			mRestoreSelection.removeSelection(category);
			if (category.equalsIgnoreCase("APK")) {
				mRestoreSelection
						.removeSelection("APK_LAYOUT");
			}
			if(category.equalsIgnoreCase("CALENDAR")) {
				mRestoreSelection.removeSelection("CAL_SETTINGS");
			}
			if(category.equalsIgnoreCase("CONTACTS")) {
				mRestoreSelection.removeSelection("CONTACT_SETTINGS");
			}
		}	
		refreshRestoreButtonEnable();
	}
	
	/**
	 * The buttons are enabled exactly when the selection is non-empty. The bottom button is at
	 * full or 0.4 alpha; the menu item follows only after onCreateOptionsMenu has created it.
	 */
	private void refreshRestoreButtonEnable() {
		this.restorebutton.setEnabled((mRestoreSelection.getSelection() != null) && (mRestoreSelection.getSelection().size() > 0) ? true
				: false);
		this.restorebutton.setAlpha(this.restorebutton.isEnabled() ? 1.0f :0.4f);
		if (button != null) {
			button.setEnabled((mRestoreSelection.getSelection() != null) && (mRestoreSelection.getSelection().size() > 0) ? true
					: false);
		} else {
			LOG.f(TAG, "restore menu button - null");
		}
	}
		 
	@Override
	public void onClick(View v) {
		LOG.f(TAG, "[clicked Restore now]");
		checkForPersmissionAndStartRestore();
	}

	/**
	 * On Android M and later it asks for storage, plus calendar when CALENDAR is selected, with
	 * code 1003. Only an immediate all-granted result continues from here; other outcomes continue
	 * from onRequestPermissionsResult or the settings dialog. Earlier versions go straight to the
	 * network checks and skip the app and notes confirmations.
	 */
	private void checkForPersmissionAndStartRestore() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			boolean result = false; 
			if (mRestoreSelection.getSelection().contains("CALENDAR")) {
				result = handleRuntimePermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CALENDAR }, 1003);
			} else {
				result = handleRuntimePermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1003);
			}
			if (result) {
				checkAppsRestorePermission();
			}
		}
		else
		{
			checkInitialConditionsAndStartRestore();
		}
	}
	 /**
	  * If APK is selected, dialog 10 is shown, and its listener may chain to 12. Otherwise MEMO or
	  * SNOTE on an isDreamOrAbove device shows dialog 12. Anything else goes directly to the
	  * network checks.
	  */
	 private void checkAppsRestorePermission() {
		if (mRestoreSelection != null) {
			if (mRestoreSelection.getSelection()
					.contains("APK")) {
				LOG.i(TAG, "App source selected");
				DialogManager
						.showDialogByID(
								mContext,
								10, null);
			} else if (BNRUtils.isDreamOrAbove() && (mRestoreSelection.getSelection().contains("MEMO") || mRestoreSelection.getSelection().contains("SNOTE"))) {
				DialogManager
						.showDialogByID(
								mContext, 12, null);
			}
			else
			{
				checkInitialConditionsAndStartRestore();
			}
		}
	}
		 
		/**
		 * Enables or disables the category rows that exist, according to install state. It also
		 * reloads mBackupDetailsList from MetaManager as a side effect. Rows whose app is not
		 * installed are left unchanged, except MEMO and SNOTE on isDreamOrAbove when the notes
		 * package is present. The device spinner, when present, follows value.
		 */
		private void setEnablePreference(Boolean value) {
			ArrayList<String> categoryList = mMetaManager
					.getRestoreSelection();
			mBackupDetailsList = mMetaManager.getBackupDetails();
			if (categoryList != null) {
				HashMap<String, String> sourcePackageMap = mMetaManager
						.getSourcePackageMap();
				boolean showSettings = true;				
				// showSettings is false when isSecureFolder is true and the device list is empty
				// or the selected device's name lacks "secure". KNOX_SETTINGS rows then keep their
				// current state, and APK rows are forced off unless APK is in MetaManager's source
				// list.
				if (mMetaManager.isSecureFolder()
						&& (mBackupDetailsList == null
								|| mBackupDetailsList.size() <= 0 || !mBackupDetailsList
								.get(
										mMetaManager
												.getSelectedDeviceIndex(KnoxBNRApplication
														.getAppContext()))
								.getKnoxName()
                                .toLowerCase()
								.contains(
                                        "Secure"
										.toLowerCase(Locale
												.getDefault())))) {
					showSettings = false;
				}
				for (String key : categoryList) {
					if (sourceCategoryPreferences != null &&
							sourceCategoryPreferences.get(key) != null) {
						if (mMetaManager
								.isInstalledApplication(sourcePackageMap
										.get(key))) {

							if (key.equalsIgnoreCase("KNOX_SETTINGS")) {
								LOG.f(TAG,
										"Show settings Source :"
												+ showSettings);
								if (showSettings)
									sourceCategoryPreferences.get(key)
											.setEnabled(value);
							}
							else if (key.equalsIgnoreCase("APK")) {
								if (mMetaManager.getSourceList().contains(key)) {
									sourceCategoryPreferences.get(key).setEnabled(value);
								} else {
									sourceCategoryPreferences.get(key).setEnabled(false);	
								}	
							}
							else {
								sourceCategoryPreferences.get(key).setEnabled(value);
						    }
						} else if (BNRUtils.isDreamOrAbove() && key.equalsIgnoreCase("MEMO") && !mMetaManager
										.isInstalledApplication("com.samsung.android.app.memo")
								&&  (mMetaManager.isInstalledApplication("com.samsung.android.app.notes") || BNRUtils.isAppAvailableInUser("com.samsung.android.app.notes", 0))) {
										sourceCategoryPreferences.get(key).setEnabled(value);
										
						} else if (BNRUtils.isDreamOrAbove() && key.equalsIgnoreCase("SNOTE") && !mMetaManager
										.isInstalledApplication("com.samsung.android.snote")
								&&  (mMetaManager.isInstalledApplication("com.samsung.android.app.notes") || BNRUtils.isAppAvailableInUser("com.samsung.android.app.notes", 0))) {
										sourceCategoryPreferences.get(key).setEnabled(value);
						}
					}
				}
			}
			if(backedupDeviceListPreference != null){
				backedupDeviceListPreference.setEnabled(value);
			}
	}
}
