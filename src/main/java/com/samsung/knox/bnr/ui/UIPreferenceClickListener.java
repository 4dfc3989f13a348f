/*
 * Callback that receives a preference key and a disable flag.
 */
package com.samsung.knox.bnr.ui;

public interface UIPreferenceClickListener {

    public void onPreferenceClick(String key, boolean disable);
}
