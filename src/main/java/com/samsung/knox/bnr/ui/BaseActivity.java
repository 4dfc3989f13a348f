/*
 * Base activity that reads the window's layout attributes and sets them back before the standard
 * onCreate runs.
 */
package com.samsung.knox.bnr.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class BaseActivity extends Activity {
	
	public static final int SAMSUNG_FLAG_FORCE_TRUSTED_OVERLAY = 0x00020000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();

		window.setAttributes(lp);

		super.onCreate(savedInstanceState);
	}
	
	
}
