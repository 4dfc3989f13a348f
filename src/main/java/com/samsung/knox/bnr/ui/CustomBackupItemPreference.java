/*
 * A checkbox row in a preference screen that stands for one category and is used in two modes
 * chosen by type. In BACKUP mode each bind reads the checked state from
 * BNRUtils.getSelectionBackup for the category. In RESTORE mode it shows mCheck and fades the
 * title by alpha. setData must be called before the row is clicked, since onClick reports the
 * category and the new state to the listener. The bound view is kept so setChecked can update a
 * row already on screen.
 */
package com.samsung.knox.bnr.ui;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.samsung.knox.bnr.BNRUtils;
import com.samsung.knox.bnr.R;

public class CustomBackupItemPreference extends Preference {

    /**
     * Checked state read at bind time only in RESTORE mode; setChecked keeps it current.
     */
    private boolean mCheck;

    Context mContext;

    UIPreferenceClickListener listener;

    String category;

    /**
     * Last row view passed to onBindView; null until the first bind, so before then setChecked
     * only stores mCheck.
     */
    View view;

    public static int BACKUP = 0;

    public static int RESTORE = 1;

    /**
     * Compared with BACKUP and RESTORE in onBindView; the default 0 equals BACKUP, so the
     * one-argument constructor gives backup behaviour.
     */
    int type = 0;

    /**
     * Title opacity, applied only in RESTORE mode.
     */
    private float alpha;

    public CustomBackupItemPreference(Context ctx) {
        super(ctx,null);
        mContext = ctx;
        setLayoutResource(R.layout.category_checkbox_preference_layout);
    }

    public CustomBackupItemPreference(Context context, int type) {
        super(context, null);
        this.mContext = context;
        setLayoutResource(R.layout.category_checkbox_preference_layout);
        this.type = type;
    }
    public CustomBackupItemPreference(Context context, int type, boolean initial_check, float alpha) {
        super(context, null);
        this.mContext = context;
        setLayoutResource(R.layout.category_checkbox_preference_layout);
        this.type = type;
        this.mCheck = initial_check;
        this.alpha = alpha;
    }

    public void setData(UIPreferenceClickListener listener, String category) {
        this.listener = listener;
        this.category = category;
    }

    public void setChecked(boolean checked) {
        this.mCheck = checked;
        if(view != null) {
            CheckBox cb = (CheckBox) view.findViewById(android.R.id.checkbox);
            cb.setChecked(checked);
            cb.invalidate();
        }
    }
    protected void onBindView(View view) {
        super.onBindView(view);
        this.view = view;
        CheckBox cb = (CheckBox) view.findViewById(android.R.id.checkbox);
        TextView txt = (TextView) view.findViewById(android.R.id.title);

        // Backup state comes from the stored selection, so every rebind shows the saved value
        // rather than mCheck.
        if(type == BACKUP) {
            cb.setChecked(BNRUtils.getSelectionBackup(mContext, category));
        } else if( type == RESTORE) {
            cb.setChecked(mCheck);
            txt.setAlpha(alpha);
        }
    }

    protected void onClick() {
        // performClick toggles the box first, so isChecked already returns the new state passed to
        // the listener; this needs onBindView to have run and setData to have supplied the
        // listener.
        CheckBox cb = (CheckBox) view.findViewById(android.R.id.checkbox);
        cb.performClick();
        listener.onPreferenceClick(category, cb.isChecked());
    }
}
