// Stand-in for the device vendor's framework class of this name (not on a stock device): members the app's reflection helpers call, neutral answers.
package com.samsung.android.knox.application;

// Every member is called by name (ApplicationPolicyReflection).
public class ApplicationPolicy {
    public boolean getApplicationStateEnabled(String packageName) {
        return false;
    }

    public boolean getApplicationUninstallationEnabled(String packageName) {
        return false;
    }
}
