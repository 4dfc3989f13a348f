/*
 * Shows one restore category as a checkbox row and reports each change of the box to a listener,
 * with a category name and the new checked state.
 */
package com.samsung.knox.bnr.ui;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.widget.CheckBox;

import com.samsung.knox.bnr.MetaManager;
import com.samsung.knox.bnr.R;

public class RestoreCategoryPreference extends Preference {
	
    String category;
    MetaManager metaManager;
    /**
     * Mirrors the checkbox, so onBindView can put the box back in the same state when the row is
     * bound again.
     */
    boolean isChecked = false;
    UIPreferenceClickListener listener;
    Context context;
    /**
     * Null until onBindView runs; setPreferenceCategoryCheckBox does nothing while it is null.
     */
    View view;
	
    public RestoreCategoryPreference(Context context, String category, UIPreferenceClickListener listener, boolean isChecked) {
        super(context, null);
        
        this.context = context;
        setLayoutResource(R.layout.restore_category_preference_layout);
        metaManager = MetaManager.getInstance(context);
        this.category = category;
        this.listener = listener;
        this.isChecked = isChecked;
    }
    
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        this.view = view;
        CheckBox cb = (CheckBox)view.findViewById(android.R.id.checkbox);
        cb.setChecked(isChecked);
    }
    
    @Override
    protected void onClick() {
        CheckBox cb = (CheckBox)view.findViewById(android.R.id.checkbox);
        // performClick toggles the box itself; the flag is flipped to match it, and the listener
        // gets the box's new state.
        cb.performClick();
        if(isChecked)
            isChecked = false;
        else
            isChecked = true;
        listener.onPreferenceClick(category, cb.isChecked());
    }
    
    public void setPreferenceCategoryCheckBox(String category, boolean value) {
        // The listener gets the category passed in here, not this row's own category field.
        if(view != null && listener != null) {
            isChecked = value;
            CheckBox cb = (CheckBox)view.findViewById(android.R.id.checkbox);
            // The box is set to value directly, whatever state it started in.
            // The listener gets value either way.
            cb.setChecked(value);
            listener.onPreferenceClick(category, value);
        }
    }
}
