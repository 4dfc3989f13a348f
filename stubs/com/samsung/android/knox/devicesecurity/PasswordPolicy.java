// Stand-in for the device vendor's framework class of this name (not on a stock device): members the app's reflection helpers call, neutral answers.
package com.samsung.android.knox.devicesecurity;

// Every member is called by name (PasswordPolicyReflection).
public class PasswordPolicy {
    public boolean hasForbiddenNumericSequence(String str) {
        return false;
    }

    public boolean setPwdChangeRequested(int val) {
        return false;
    }

    public boolean hasForbiddenCharacterSequence(String str) {
        return false;
    }

    public boolean hasForbiddenStringDistance(String newPassword, String oldPassword) {
        return false;
    }

    public boolean hasForbiddenData(String newPassword) {
        return false;
    }

    public boolean hasMaxRepeatedCharacters(String str) {
        return false;
    }

    public boolean isPasswordPatternMatched(String password) {
        return false;
    }

    public int isChangeRequested() {
        return 0;
    }
}
