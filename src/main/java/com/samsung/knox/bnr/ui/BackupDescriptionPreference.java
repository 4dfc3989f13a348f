/*
 * Shows "last backed up" text on a settings row, filled in with the stored last backup time or the
 * "never" string.
 */
package com.samsung.knox.bnr.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.samsung.knox.bnr.BNRUtils;
import com.samsung.knox.bnr.R;

/*
 * This class is to implement the backup description text
 */
public class BackupDescriptionPreference extends Preference {
    private TextView syncDescriptionTextView = null;

    public BackupDescriptionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The row may have no backupDescription view, in which case the bind leaves the text
        // alone.
        syncDescriptionTextView = (TextView) view.findViewById(R.id.backupDescription);

        if (syncDescriptionTextView != null) {
            StringBuilder builder = new StringBuilder();
            String summaryFormat = getContext().getString(R.string.last_backed_up);
            long date = BNRUtils.getLastBackupTime(getContext());
            String insertText;
            // A stored time of 0 means no backup has been recorded, so "never" is shown instead of
            // a formatted date.
            if (date == 0) {
                insertText = getContext().getString(R.string.never);
            }
            else {
                insertText = BNRUtils.getDate(date);
            }
            String summaryTime = String.format(summaryFormat, insertText);
            builder = builder.append(summaryTime);
            syncDescriptionTextView.setText(builder.toString());
        }
    }
}
