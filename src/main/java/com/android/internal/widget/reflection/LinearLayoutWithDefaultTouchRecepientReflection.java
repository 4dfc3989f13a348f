/*
 * Calls setDefaultTouchRecepient on a hidden layout object held as a plain Object, passing the
 * given View.
 */
package com.android.internal.widget.reflection;

import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class LinearLayoutWithDefaultTouchRecepientReflection {
    private static final String LINEAR_LYT_DEFAULT_TOUCH_FULL_NAME =
        "com.android.internal.widget.LinearLayoutWithDefaultTouchRecepient";

    public static void setDefaultTouchRecepient(Object mLLDefaultTouch, View defaultTouchRecepient)
            throws NoSuchMethodException, SecurityException,
            ClassNotFoundException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException {

        Class<?> mClass = Class.forName(LINEAR_LYT_DEFAULT_TOUCH_FULL_NAME);
        Method mMethod = mClass.getMethod("setDefaultTouchRecepient", View.class);
 
        // The method is resolved on the named class, not on the target's runtime class.
        // mLLDefaultTouch must therefore be an instance of that class, or invoke throws
        // IllegalArgumentException; a null target throws NullPointerException.
        mMethod.invoke(mLLDefaultTouch, defaultTouchRecepient);
    }
}
