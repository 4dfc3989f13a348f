// Stand-in for the framework class of this name (absent from this Android version): members the app's reflection helpers call, doing nothing.
package com.android.internal.widget;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.view.View;

public class PasswordEntryKeyboardHelper {
    public PasswordEntryKeyboardHelper(Context context, KeyboardView keyboardView, View targetView) {
    }

    public void setKeyboardMode(int mode) {
    }
}
