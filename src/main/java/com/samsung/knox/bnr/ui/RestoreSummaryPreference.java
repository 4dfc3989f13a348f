package com.samsung.knox.bnr.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/*
 * This class shows the restore description, which is set as the title
 */
public class RestoreSummaryPreference extends Preference {

    public RestoreSummaryPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The description is longer than a line, so the title wraps instead of being cut.
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
