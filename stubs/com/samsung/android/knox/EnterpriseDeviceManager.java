// Stand-in for the device vendor's framework class of this name (not on a stock device): members the app's reflection helpers call, neutral answers.
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.application.ApplicationPolicy;

// Every member is called by name (EnterpriseDeviceManagerReflection).
public class EnterpriseDeviceManager {
    public static EnterpriseDeviceManager getInstance(Context context) {
        return null;
    }

    public int getCurrentFailedPasswordAttempts() {
        return 0;
    }

    public Object getProxyAdmins(int userId) {
        return null;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return null;
    }
}
