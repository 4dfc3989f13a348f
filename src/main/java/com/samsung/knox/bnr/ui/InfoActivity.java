/*
 * Screen that shows a device and OS difference text and a tappable terms link, with the up button
 * closing it. Each time it resumes it looks up an account through CommonUtil. If none exists, it
 * starts the add-account flow when permissions allow, and otherwise finishes. If that flow
 * (request code 2) returns anything but RESULT_OK, onActivityResult finishes the activity. In
 * landscape the status bar is hidden in both onCreate and onResume.
 */
package com.samsung.knox.bnr.ui;

import android.Manifest;
import android.accounts.Account;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.samsung.knox.bnr.BNRUtils;
import com.samsung.knox.bnr.R;
import com.samsung.knox.bnr.auth.common.CommonUtil;
import com.samsung.knox.bnr.auth.common.LOG;

public class InfoActivity extends BaseActivity {
    public static String TAG = InfoActivity.class.getSimpleName();

    /**
     * HTML anchor inserted as the format argument of detail_link and rendered through
     * BNRUtils.fromHtml.
     */
    public static final String linkUrl
            = "<a href='https://account.samsung.com/membership/notice/getBoardListInfo.do'>"
            + " https://account.samsung.com/membership/notice/getBoardListInfo.do"
            + "</a>";

    @Override public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it takes effect before any view is inflated.
        setTheme(android.R.style.Theme_DeviceDefault_Light);
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.info));
        setContentView(R.layout.detail_description);

        getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP |
        ActionBar.DISPLAY_SHOW_TITLE);

        TextView desc = (TextView)findViewById(R.id.device_os_difference_description);
        desc.setText(BNRUtils.getStringId(R.string.device_and_os_difference_description_phone));

        TextView linkTextView = (TextView) findViewById(R.id.terms_condition_description);
        // LinkMovementMethod lets the anchor span in the text react to taps; without it the link
        // renders but does nothing.
        linkTextView.setMovementMethod(LinkMovementMethod.getInstance());

        String link = getResources().getString(R.string.detail_link, linkUrl);
        linkTextView.setText(BNRUtils.fromHtml(link));
        linkTextView.setLinkTextColor(getColor(R.color.link_color));
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
            );
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume, because the fullscreen flag may have been cleared while the
        // activity was away.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        Account mAccount = CommonUtil.getSamsungAccount(this);
        if(mAccount == null) {
            // From API 23, both GET_ACCOUNTS and READ_PHONE_STATE must be granted before the
            // add-account flow starts; otherwise the screen closes. Below 23 permissions are
            // granted at install, so the flow starts directly.
            if (Build.VERSION.SDK_INT >= 23) {
                if (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.GET_ACCOUNTS) !=
                        PackageManager.PERMISSION_DENIED && ContextCompat.checkSelfPermission(this,
                                Manifest.permission.READ_PHONE_STATE) !=
                        PackageManager.PERMISSION_DENIED) {
                    CommonUtil.addSamsungAccount(this);
                } else {
                    LOG.f(TAG,"Permission are not given ");
                    finish();
                }
            } else {
                CommonUtil.addSamsungAccount(this);
            }
        } else if(Build.VERSION.SDK_INT >= 23 &&
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_PHONE_STATE) ==
                            PackageManager.PERMISSION_DENIED) {
                LOG.f(TAG,"READ_PHONE_STATE Permission is not given ");
                finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        // Only the home item is handled; any other item returns false.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                consumed = true;
        }

        return consumed;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LOG.d(TAG,"onActivityResult");
        // 2: Samsung account login request
        if (requestCode == 2) {
            // RESULT_OK keeps the screen open. A cancelled or other result finishes it, so the
            // screen does not stay open without an account.
            if (resultCode == Activity.RESULT_OK) {
                LOG.d(TAG,"Samsung Account added");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                LOG.d(TAG, "Samsung Account Login : cancelled");
                finish();
            } else {
                LOG.d(TAG, "Samsung Account Login : other reasons " +
                        "requestCode " + requestCode + " resultCode " + resultCode);
               finish();
            }
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
    }
}
