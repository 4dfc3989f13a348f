/*
 * Shows the user's cloud storage usage in a settings row: a bar, a percentage and text for the
 * Knox share, other usage and the remaining space. When no Samsung account is found, init draws a
 * dimmed placeholder at zero. Otherwise refresh hides the texts, registers mReceiver with
 * BNRManager under the class's simple name and requests the quota. Results come back through
 * onResponse, which stores QuotaDetails, fills the view via processAndRefreshData, may request
 * current-device details, and reports to the PreferenceDataListener. The view field must already
 * be set by onCreateView, because refresh does nothing until it is.
 */
package com.samsung.knox.bnr.ui;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.icu.text.NumberFormat;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.samsung.knox.bnr.BNRManager;
import com.samsung.knox.bnr.BNRUtils;
import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.MetaManager;
import com.samsung.knox.bnr.R;
import com.samsung.knox.bnr.StatusReceiver;
import com.samsung.knox.bnr.auth.common.CommonUtil;
import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.server.data.QuotaDetails;
import com.samsung.knox.bnr.util.KnoxUsageStore;
import com.samsung.knox.bnr.util.ReflectionUtil;

public class BNRDescriptionPreference extends Preference implements StatusReceiver.ResponseListener {
    private static final String TAG = BNRDescriptionPreference.class.getSimpleName();

    /**
     * Last quota result from the server, kept across responses so later result codes can still
     * report whether this device has usage.
     */
    private QuotaDetails mQuotaDetails = null;
    /**
     * Row view created in onCreateView; every lookup here goes through it, and refresh returns
     * early while it is null.
     */
    private View view = null;
    /**
     * Receiver built on a Handler created in the constructor, so responses are handled on the
     * thread that built this preference; it forwards them to onResponse once refresh has set this
     * preference as its target.
     */
    private StatusReceiver mReceiver = null;
    /**
     * Optional callback told about each response other than a refresh request; it may stay null.
     */
    private PreferenceDataListener listener = null;

    /**
     * onDataLoad gets whether the quota call succeeded and whether this device has any usage
     * recorded in the quota.
     */
    public interface PreferenceDataListener {
        public void onDataLoad(boolean success, boolean hasBeenUsed);
    }

    public BNRDescriptionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mReceiver = new StatusReceiver(new Handler());
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The view is stored before init runs, because init and every later refresh look up child
        // views through this field.
        view = super.onCreateView(parent);
        init();
        return view;
    }

    public void setListener(PreferenceDataListener listener) {
        this.listener = listener;
    }

    public PreferenceDataListener getListener() {
        return listener;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Each bind starts a fresh load, so the data is fetched again whenever the row is rebound.
        refresh();
    }

    /**
     * Only draws something when no account is found; with an account it just sets the two title
     * strings and leaves the rest to refresh.
     */
    private void init() {
        TextView usage_stats_title = (TextView) view.findViewById(R.id.usage_stats_pref_txt_description);
        usage_stats_title.setText(BNRUtils.getStringId(R.string.cloud_usage));
        ((TextView) view.findViewById(R.id.loading_error_txt)).setText(BNRUtils.getStringId(R.string.calculating_cloudusage));

        Account account = CommonUtil.getSamsungAccount(KnoxBNRApplication.getAppContext());
        // With no account, the loading spinner and error views are hidden and a zero-usage layout
        // is shown instead of starting a request.
        if (account == null) {
            ((TextView) view.findViewById(R.id.loading_error_txt)).setVisibility(View.GONE);
            ((ImageView) view.findViewById(R.id.loading_error)).setVisibility(View.GONE);
            ProgressBar pbB = (ProgressBar) view.findViewById(R.id.loading_progress);
            if (pbB != null) {
                pbB.setVisibility(View.GONE);
            }
            ((TextView) view.findViewById(R.id.loading_error_txt)).setVisibility(View.GONE);

            ProgressBar pb = (ProgressBar) view.findViewById(R.id.usage_stats_pref_progress);
            pb.setVisibility(View.VISIBLE);
            pb.setProgress(0);
            pb.setSecondaryProgress(0);
            // An alpha of 0.3 dims the empty bar and, further down, every text view, so the zero
            // values read as disabled placeholders.
            pb.setAlpha(0.3f);

            String userUsageData = KnoxBNRApplication.getAppContext().getString(R.string.manage_storage_user_usage);
            userUsageData = String.format(userUsageData, Formatter.formatFileSize(KnoxBNRApplication.getAppContext(), 0),
                    BNRUtils.getTranslatedContainerName());
            String otherString =
                    String.format(KnoxBNRApplication.getAppContext().getString(R.string.others), Formatter.formatFileSize(
                            KnoxBNRApplication.getAppContext(), 0));
            String remainingStorageData =
                    KnoxBNRApplication.getAppContext().getString(R.string.manage_storage_remaining_storage);
            // One formatted zero size fills both placeholders of the remaining-storage text,
            // giving used and limit as zero.
            String percent = Formatter.formatFileSize(getContext(), 0);
            remainingStorageData = String.format(remainingStorageData, percent, percent);

            view.findViewById(R.id.usage_stats_pref_txt_total_usage).setVisibility(View.VISIBLE);
            view.findViewById(R.id.usage_stats_pref_txt_description).setVisibility(View.VISIBLE);
            view.findViewById(R.id.usage_stats_pref_oth_description).setVisibility(View.VISIBLE);
            view.findViewById(R.id.usage_stats_pref_txt_user_usage).setVisibility(View.VISIBLE);

            view.findViewById(R.id.usage_stats_pref_txt_total_usage).setAlpha(0.3f);
            view.findViewById(R.id.usage_stats_pref_txt_description).setAlpha(0.3f);
            view.findViewById(R.id.usage_stats_pref_oth_description).setAlpha(0.3f);
            view.findViewById(R.id.usage_stats_pref_txt_user_usage).setAlpha(0.3f);

            view.findViewById(R.id.progress_percent).setVisibility(View.VISIBLE);
            view.findViewById(R.id.progress_percent).setAlpha(0.3f);

            ((TextView) view.findViewById(R.id.usage_stats_pref_txt_total_usage)).setText(remainingStorageData);
            NumberFormat n = NumberFormat.getNumberInstance();
            ((TextView) view.findViewById(R.id.progress_percent)).setText(String.format(KnoxBNRApplication.getAppContext()
                    .getString(R.string.percent_value), n.format(0)));
            ((TextView) view.findViewById(R.id.usage_stats_pref_oth_description)).setText(otherString);
            ((TextView) view.findViewById(R.id.usage_stats_pref_txt_user_usage)).setText(userUsageData);
        }
    }

    /**
     * Hides the bar and all five usage texts but leaves the loading spinner and error views
     * untouched, so refresh can show the network error on its own.
     */
    public void hideAlltext() {
        ProgressBar pb = (ProgressBar) view.findViewById(R.id.usage_stats_pref_progress);
        pb.setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.usage_stats_pref_txt_total_usage)).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.usage_stats_pref_txt_description)).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.usage_stats_pref_oth_description)).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.usage_stats_pref_txt_user_usage)).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.progress_percent)).setVisibility(View.GONE);
    }

    public void refresh() {
        if (view == null) {
            return;
        }
        // Re-pointed at this preference on each refresh, so responses always reach this instance.
        mReceiver.setReceiver(this);

        Account account = CommonUtil.getSamsungAccount(KnoxBNRApplication.getAppContext());
        // The account check is repeated here because the user may sign out between binds; in that
        // case init redraws the placeholder.
        if (account == null) {
            init();
            return;
        }
        hideAlltext();
        BNRManager bnrManager = BNRManager.getInstance(getContext());
        // The simple class name is the key that onResponse later passes to removeReceiver, so
        // registration and removal must keep using the same string.
        bnrManager.setReceiver(this.getClass().getSimpleName(), mReceiver);
        // When offline no request is sent and no response will arrive, so the network error is
        // shown directly.
        if (BNRUtils.isConnected(getContext()) == false) {
            ((ProgressBar) view.findViewById(R.id.loading_progress)).setVisibility(View.GONE);
            ((ImageView) view.findViewById(R.id.loading_error)).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.loading_error_txt)).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.loading_error_txt)).setText(R.string.usage_stats_network_error);
        }
        else {
            bnrManager.requestQuotaUsed();
        }
    }

    @Override
    public void onResponse(int ResultCode, Bundle result) {
        LOG.f(TAG, "onResponse : " + ResultCode + " Action:"
                + MetaManager.getInstance(KnoxBNRApplication.getAppContext()).getAction());

        BNRManager bnrManager = BNRManager.getInstance(getContext());

        // Result code 216 only triggers a fresh refresh while the view is attached to a window,
        // and the listener is not called for it.
        if (ResultCode == 216) {
            if (view != null && view.isAttachedToWindow()) {
                refresh();
            }
        }
        else {
            // Codes 220 and 221 end the current-device request started below, and both unregister
            // the receiver; 220 also broadcasts the last-backup-time update and sets the fetching
            // flag through BNRUtils.
            if (ResultCode == 220) {
                LOG.f(TAG, "ACTION_CURRENT_DEVICE_DETAILS_SUCCESS");
                Intent operationCompletionAction = new Intent();
                operationCompletionAction.setAction("com.samsung.knox.bnr.ACTION_LASTBACKUP_TIME_UPDATED");
                KnoxBNRApplication.getAppContext().sendBroadcast(operationCompletionAction);
                bnrManager.removeReceiver(this.getClass().getSimpleName());
                BNRUtils.setFetchingLastBackupDate(KnoxBNRApplication.getAppContext(), true);
            }
            if (ResultCode == 221) {
                LOG.f(TAG, "ACTION_CURRENT_DEVICE_DETAILS_FAILED");
                bnrManager.removeReceiver(this.getClass().getSimpleName());
            }

            boolean serverCallSucceeded = false;

            // Only result code 214 counts as success; every other code reaches the listener with
            // false.
            if (ResultCode == 214) {
                serverCallSucceeded = true;
            }
            if (serverCallSucceeded) {
                // Reads the parcelable under the key "quota"; if it is missing,
                // processAndRefreshData draws nothing and hasBeenUsed is false.
                mQuotaDetails = result.getParcelable("quota");
                processAndRefreshData();
                bnrManager.removeReceiver(this.getClass().getSimpleName());
                // A follow-up request for current-device details is sent only while BNRUtils
                // reports the last-backup-date fetch as not completed and the quota shows a
                // positive usage for this container ID and device ID.
                if (BNRUtils.isFetchingLastBackupDateCompleted(KnoxBNRApplication.getAppContext()) == false) {
                    long currentDeviceUSage = 0;
                    if (mQuotaDetails != null) {
                        currentDeviceUSage =
                                mQuotaDetails.getCurrentUsage(MetaManager.getInstance(KnoxBNRApplication.getAppContext())
                                        .getCID(), CommonUtil.getDeviceID(KnoxBNRApplication.getAppContext()));
                    }
                    if (currentDeviceUSage > 0) {
                        LOG.f(TAG, "calling requestCurrentDeviceDetails() ");
                        if (mReceiver != null) {
                            // The receiver was removed just above, so it is registered again so
                            // that the 220 or 221 reply still reaches onResponse.
                            bnrManager.setReceiver(this.getClass().getSimpleName(), mReceiver);
                        }
                        bnrManager.requestCurrentDeviceDetails();
                    }
                }
            }
            else if (ResultCode == 215) {
                // Any failure removes the receiver, then shows the error icon and text, choosing
                // the network message when offline and the server message otherwise.
                bnrManager.removeReceiver(this.getClass().getSimpleName());
                ((ProgressBar) view.findViewById(R.id.loading_progress)).setVisibility(View.GONE);
                ((ImageView) view.findViewById(R.id.loading_error)).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.loading_error_txt)).setVisibility(View.VISIBLE);
                if (BNRUtils.isConnected(KnoxBNRApplication.getAppContext()) == false) {
                    ((TextView) view.findViewById(R.id.loading_error_txt)).setText(R.string.usage_stats_network_error);
                }
                else {
                    ((TextView) view.findViewById(R.id.loading_error_txt)).setText(R.string.usage_stats_server_error);
                }
            }

            if (listener != null) {
                // For 220 or 221 the stored quota from an earlier 214 is reused, so hasBeenUsed
                // can be true while success is false.
                listener.onDataLoad(serverCallSucceeded, (mQuotaDetails != null) ? (mQuotaDetails.getCurrentUsage(
                        MetaManager.getInstance(KnoxBNRApplication.getAppContext()).getCID(),
                        CommonUtil.getDeviceID(getContext())) > 0 ? true : false) : false);
            }
        }
    }

    private void processAndRefreshData() {
        // Without quota data nothing is redrawn, so the views keep the state refresh left them in.
        if (mQuotaDetails != null) {
            ProgressBar pbB = (ProgressBar) view.findViewById(R.id.loading_progress);
            if (pbB != null) {
                pbB.setVisibility(View.VISIBLE);
            }

            long sizeLimit = mQuotaDetails.getQuotaAvailable();
            ProgressBar pb = (ProgressBar) view.findViewById(R.id.usage_stats_pref_progress);

            // Byte counts are divided by 1024 before the int cast so that large quotas fit the
            // bar's int range; for example a 5,368,709,120-byte limit gives a maximum of
            // 5,242,880.
            int maxProgress = (int) (sizeLimit / 1024);
            int secondaryProgress = (int) (mQuotaDetails.getTotalQuotaUsage() / 1024);
            long knoxDataUsage = mQuotaDetails.getKnoxQuotaUsage(MetaManager.getInstance(KnoxBNRApplication.getAppContext())
                    .getCID());
            // The Knox usage in the same 1024-byte units, used only to split the bar below.
            int progress = (int) (knoxDataUsage / 1024);

            Resources r = getContext().getResources();
            Drawable d =
                    r.getDrawableForDensity(R.drawable.circular_progress_bar, r.getDisplayMetrics().densityDpi,
                            getContext().getTheme());

            ProgressBar pbB1 = (ProgressBar) view.findViewById(R.id.loading_progress);
            if (pbB1 != null) {
                pbB1.setVisibility(View.GONE);
            }

            ((TextView) view.findViewById(R.id.loading_error_txt)).setVisibility(View.GONE);

            ((TextView) view.findViewById(R.id.progress_percent)).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.usage_stats_pref_oth_description)).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.usage_stats_pref_txt_description)).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.usage_stats_pref_txt_user_usage)).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.usage_stats_pref_txt_total_usage)).setVisibility(View.VISIBLE);

            ImageView iv = (ImageView) view.findViewById(R.id.loading_error);
            iv.setVisibility(View.GONE);

            pb.setVisibility(View.VISIBLE);
            pb.setProgressDrawable(d);
            pb.setMax(maxProgress);
            pb.setSecondaryProgress(secondaryProgress);
            // The secondary bar shows total usage and the primary bar shows total minus Knox
            // usage; with a total of 1,048,576 units and Knox usage of 524,288, the primary bar is
            // 524,288.
            pb.setProgress(secondaryProgress - progress);
            TextView remainingStorageView = (TextView) view.findViewById(R.id.usage_stats_pref_txt_total_usage);
            TextView userUsageView = (TextView) view.findViewById(R.id.usage_stats_pref_txt_user_usage);

            String limit = Formatter.formatFileSize(getContext(), sizeLimit);

            String used = Formatter.formatFileSize(getContext(), mQuotaDetails.getTotalQuotaUsage());

            String knoxQuotaUsed = Formatter.formatFileSize(getContext(), knoxDataUsage);

            String remainingStorageData = getContext().getString(R.string.manage_storage_remaining_storage);
            remainingStorageData = String.format(remainingStorageData, used, limit);
            SpannableString text = new SpannableString(remainingStorageData);

            // Colors the first used.length() characters in the description color.
            text.setSpan(new ForegroundColorSpan(KnoxBNRApplication.getAppContext().getColor(
                    R.color.usage_stats_desc_color)), 0, used.length(), 0);

            // Colors from one character past the used text up to the end in the second color, so
            // the single character between the two spans keeps the default color.
            text.setSpan(new ForegroundColorSpan(KnoxBNRApplication.getAppContext().getColor(
                    R.color.usage_total_color_second)), used.length() + 1, text.length(), 0);
            remainingStorageView.setText(text, TextView.BufferType.SPANNABLE);

            // Float division gives a whole-number percentage after truncation: 1,073,741,824 used
            // of 5,368,709,120 gives 20. With a zero limit the float result is infinite and the
            // cast gives Integer.MAX_VALUE, or 0 when usage is also zero.
            float percentage = (mQuotaDetails.getTotalQuotaUsage() / (float) sizeLimit) * 100;
            int percen = (int) percentage;
            TextView percentageView = (TextView) view.findViewById(R.id.progress_percent);
            NumberFormat n = NumberFormat.getNumberInstance();
            percentageView.setText(String.format(KnoxBNRApplication.getAppContext().getString(R.string.percent_value),
                    n.format(percen)));

            // Other usage is the total minus the Knox share, which is the same amount the primary
            // bar shows.
            long otherSize = mQuotaDetails.getTotalQuotaUsage() - knoxDataUsage;
            String otherStr = Formatter.formatFileSize(getContext(), otherSize);
            TextView otherView = (TextView) view.findViewById(R.id.usage_stats_pref_oth_description);
            StringBuilder msg = new StringBuilder();
            msg.append(KnoxBNRApplication
                    .getAppContext()
                    .getResources()
                    .getString(R.string.others,
                            "<font color=\"#6B6F72\">" + otherStr + "</font>"));
            // Only for a Secure Folder, the Knox usage text is also written to the settings store
            // as CLOUD_USAGE for the current user ID.
            if (MetaManager.getInstance(KnoxBNRApplication.getAppContext()).isSecureFolder()) {
                KnoxUsageStore.CONTAINER_USAGE_API.updateKnoxSettingsDb(KnoxBNRApplication.getAppContext(),
                        String.valueOf(ReflectionUtil.getMyUserId()), "CLOUD_USAGE", knoxQuotaUsed);
            }
            // The size is wrapped in a font tag inside the resource string, so the text is parsed
            // as HTML to get the colored size.
            Spanned Usage = BNRUtils.fromHtml(msg.toString());
            otherView.setText(Usage);

            // The Knox usage size gets its own font color and is combined with the translated
            // container name in the user-usage string.
            Usage =
                    BNRUtils.fromHtml(""
                            + KnoxBNRApplication
                                    .getAppContext()
                                    .getResources()
                                    .getString(
                                            R.string.manage_storage_user_usage,
                                            "<font color=\"#61b8ed\">" + knoxQuotaUsed + "</font>",
                                            BNRUtils.getTranslatedContainerName()));
            userUsageView.setText(Usage);
        }
    }
}
