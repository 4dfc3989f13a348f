/*
 * Shows one modal dialog at a time, chosen by an integer ID, and holds it in a static field shared
 * by every caller. showDialogByID first dismisses and clears any earlier dialog, then builds an
 * AlertDialog for the ID and shows it; ID 5 instead launches an external activity. Button handlers
 * dismiss the dialog and report (dialogID, button) through the one static DialogListener set with
 * setListener. Because both fields are static, the latest setListener call receives every
 * callback, and each later showDialogByID or cancelDialog replaces or clears the current dialog.
 * An ID with no branch builds and shows nothing.
 */
package com.samsung.knox.bnr.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.samsung.knox.bnr.BNRUtils;
import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.R;
import com.samsung.knox.bnr.auth.common.LOG;

public class DialogManager {

    /**
     * Callback for button presses. It receives the dialog ID and a button code; only ID 10 ever
     * sends code 2.
     */
    public static interface DialogListener {
        public void onAction(int dialogID, int button);
    }

    private static final String TAG = DialogManager.class.getSimpleName();

    /**
     * The single dialog held at any time. showDialogByID replaces it, and it is set to null by
     * cancelDialog or when showing fails.
     */
    private static Dialog mDialog;

    /**
     * Stays registered until setListener replaces it.
     */
    private static DialogListener dialogListener;

    /**
     * mDialog is dismissed if it is showing and is cleared in either case, so a built but hidden
     * dialog is no longer referenced.
     */
    public static void cancelDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = null;
    }

    /**
     * Package and class name of the external screen that ID 5 starts by explicit component.
     */
    private static final String POPUPRECEIVER_PKG = "com.sec.android.app.popupuireceiver";

    private static final String POPUPRECEIVER_NETWORK_POPUP
            = "com.sec.android.app.popupuireceiver.popupNetworkError";

    private static final String NETWORKERR_TYPE = "network_err_type";

    /**
     * Value sent under NETWORKERR_TYPE when ID 5 is requested.
     */
    private static final int NETWORKERR_REACHED_DATALIMIT = 3;

    private static final String MOBILE_DATA_ONLY = "mobile_data_only";

    public static void showDialogByID(Context context, int dialogID, Bundle bundle) {

		// Clearing the old dialog first keeps only one on screen. It also means an ID that builds
		// nothing (5, 9 without a bundle, or an unknown ID) leaves mDialog null, so the show step
		// at the end is skipped.
		if(mDialog != null && mDialog.isShowing()){
			mDialog.dismiss();
		}
		mDialog = null;
		
        // The application context has no activity window, so a dialog built from it may fail at
        // show time; the BadTokenException catch at the end handles that.
        if (context == null) {
            LOG.f(TAG, "context is null due to getActivity() is null, " +
                    "assign app context");
            context = KnoxBNRApplication.getAppContext();
        }
        LOG.f(TAG, "Show Dialog : " + dialogID);

        // Listener button codes: 1 = positive, 2 = negative
         if (dialogID == 8) {
            // connection via mobile data
            mDialog = new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.connection_via_mobile_dialog_header))
                    .setMessage(context.getString(
                            BNRUtils.getStringId(R.string.connection_via_mobile_dialog_body)))
                    .setPositiveButton(context.getString(android.R.string.ok),
                            new Dialog.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // For ID 8, the positive button dismisses and reports (8, 1)
                                    // only when a listener is registered.
                                    if (dialogListener != null) {
                                    mDialog.dismiss();
                                        dialogListener.onAction(8, 1);
                                    }
                                }
                            }
                    ).setNegativeButton(context.getString(android.R.string.cancel),
                            new Dialog.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel only dismisses and reports nothing, so the listener
                                    // learns only of the positive choice.
                                    mDialog.dismiss();
                                }
                            })
                    .create();
        } else if (dialogID == 1) {
            // no network connection
            mDialog = new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.no_network_coonection))
                    .setMessage(context.getString(
                            R.string.no_network_coonection_flight_mode_body))
                    .setPositiveButton(context.getString(android.R.string.ok),
                            new Dialog.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Dismiss comes before the callback, so a listener that opens
                                    // another dialog through showDialogByID finds this one already
                                    // closed.
                                    mDialog.dismiss();
                                    dialogListener.onAction(1, 1);
                                }
                            }
                    ).create();
        } else if (dialogID == 2) {
            // mobile data turned off
            mDialog = new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.mobile_data_turned_off))
                    .setMessage(context.getString(R.string.mobile_data_turned_off_body))
                    .setPositiveButton(context.getString(android.R.string.ok),
                            new Dialog.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialogListener.onAction(2, 1);
                                }
                            }
                    ).create();
        } else if (dialogID == 4) {
            // data roaming turned off
            mDialog = new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.no_network_coonection))
                    .setMessage(context.getString(R.string.data_roaming_turned_off_body))
                    .setPositiveButton(context.getString(android.R.string.ok),
                            new Dialog.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mDialog.dismiss();
                                    dialogListener.onAction(
                                            4,
                                    1);
                                }
                            }
                    ).create();
        } else if (dialogID == 3) {
            // connection via mobile data while roaming
            mDialog = new AlertDialog.Builder(context)
                    .setTitle(
                            context.getString(R.string.connection_via_mobile_roaming_dialog_header))
                    .setMessage(context.getString(R.string.connection_via_mobile_roaming_dialog_body))
                    .setPositiveButton(context.getString(android.R.string.ok),
                            new Dialog.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mDialog.dismiss();
                                    dialogListener.onAction(3, 1);
                                }
                            }
                    ).setNegativeButton(context.getString(android.R.string.cancel),
                            new Dialog.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mDialog.dismiss();
                                }
                            }).create();
        } else if (dialogID == 5) {
            // data limit reached: handed over to the system popup receiver
            Intent intent = new Intent();
            // With an explicit component, startActivity throws ActivityNotFoundException when that
            // component is absent. The exception is caught and printed, and since no dialog is
            // built, mDialog stays null.
            intent.setClassName(POPUPRECEIVER_PKG, POPUPRECEIVER_NETWORK_POPUP);
            intent.putExtra(NETWORKERR_TYPE, NETWORKERR_REACHED_DATALIMIT);
            intent.putExtra(MOBILE_DATA_ONLY, false);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else if (dialogID == 7) {
            mDialog = new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.no_network_coonection))
                    .setMessage(context.getString(
                            R.string.no_signal_body))
                    .setPositiveButton(android.R.string.ok,
                            new Dialog.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mDialog.dismiss();
                                    dialogListener.onAction(7, 1);
                                }
                            }).create(); // No signals will get this dialog popup
        } else if(dialogID == 9) {
            // network not available before restore
            if(bundle != null) {
                // The title comes from the bundle key "Title"; if the key is missing, getString
                // yields null. The message is fixed. With a null bundle nothing is built or shown.
                String title = bundle.getString("Title");
                String desc
                        = context.getString(
                                BNRUtils.getStringId(R.string.network_not_available_restore));
                mDialog = new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(desc)
                        .setPositiveButton(context.getString(android.R.string.ok),
                                new Dialog.OnClickListener() {

                                    @Override public void onClick(DialogInterface dialog, int which) {
                                        mDialog.dismiss();
                                        dialogListener.onAction(9, 1);
                                    }
                                }).create();
            }
        } else if (dialogID == 10) {
            // allow or deny app installation
            String allowApptitle = context.getString(R.string.app_install_title);
            String denyButton = context.getString(R.string.deny_button_title);
            String allowButton = context.getString(R.string.allow_button_title);
            // With no arguments, String.format still parses the text as a format string, so any
            // literal percent sign in the resource must be written as %%.
            String allowAppMessage = String.format(
                    context.getString(R.string.app_install_message));

            mDialog = new AlertDialog.Builder(context)
                    .setTitle(allowApptitle)
                    .setMessage(allowAppMessage)
                    .setPositiveButton(allowButton,
                            new Dialog.OnClickListener() {
                                // Allow reports (10, 1) and deny reports (10, 2).
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mDialog.dismiss();
                                    dialogListener.onAction(10, 1);
                                }
                            }
                    ).setNegativeButton(denyButton,
                            new Dialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mDialog.dismiss();
                                    dialogListener.onAction(10, 2);
                                }
                            }
                    ).create();
        } else if (dialogID == 13) {
                LOG.f(TAG, "CALENDAR_PERMISSION_ERROR");
                // With no bundle, isBackup stays false, so the restore title is chosen.
                boolean isBackup = false;
                if(bundle != null) {
                    isBackup = bundle.getBoolean("isBackup");
                }
                // The strings in this branch are loaded from the application context, not the
                // passed context, while the dialog itself still uses the passed context.
                String msg_body = KnoxBNRApplication.getAppContext().
                        getString(R.string.calender_permission_error_msg);

                mDialog = new AlertDialog.Builder(context)
                        .setTitle(isBackup ?
                                KnoxBNRApplication.getAppContext().getString(R.string.calender_error_backup)
                                : KnoxBNRApplication.getAppContext().getString(R.string.calender_error_restore))
                        .setMessage(msg_body)
                        .setPositiveButton(KnoxBNRApplication.getAppContext().getString(android.R.string.ok),
                                new Dialog.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    LOG.f(TAG, "clicked ok dismiss");
                                    mDialog.dismiss();
                                }
                            }).create();
            // The (13, 1) callback runs as soon as the dialog is built, before it is shown; the OK
            // button only logs and dismisses.
            dialogListener.onAction(13,
                            1);
        } else if (dialogID == 12) {
            // Samsung Notes migration
            mDialog = new AlertDialog.Builder(context)
                    .setTitle(
                            context.getString(
                                    R.string.samsung_notes_migration_dialog_title))
                    .setMessage(
                            context.getString(
                                    R.string.samsung_notes_migration_dialog_message))
                    .setPositiveButton(context.getString(android.R.string.ok),
                            new Dialog.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mDialog.dismiss();
                                    dialogListener.onAction(
                                            12,
                                            1);
                                }
                            }).create();
        }

        // A freshly built dialog is not yet showing, so this runs after every branch that assigned
        // mDialog. BadTokenException is thrown when the context has no valid window token; the
        // reference is then dropped so that cancelDialog does not act on it.
        if (mDialog != null && !mDialog.isShowing()) {
            try {
                mDialog.show();
            } catch (WindowManager.BadTokenException e) {
                LOG.f(TAG, "Dialog cannot be shown without a window : " + e.getMessage());
                mDialog = null;
            }
        }
    }

    /**
     * Replaces the one listener used by every dialog, so only the latest registration receives
     * button reports.
     */
    public static void setListener(DialogListener listener) {
        dialogListener = listener;
    }
}
