/*
 * Builds an SDualScreenActivity around a given Activity by reflection and reads its screen through
 * getScreen. The object returned by getInstance is the one getScreen expects. Both methods return
 * plain Object, so callers never name the class. Failures in lookup, construction or invocation
 * reach the caller as checked exceptions.
 */
package com.samsung.android.sdk.dualscreen.reflection;

import android.app.Activity;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SDualScreenActivityReflection {
	private static final String SDUAL_SCREEN_ACTIVITY_FULL_NAME = "com.samsung.android.sdk.dualscreen.SDualScreenActivity";

    // DualScreenActivity class creates the object
	public static Object getInstance(Activity mActivity) throws ClassNotFoundException, NoSuchMethodException,
			SecurityException, InstantiationException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {

		Class<?> mClass = Class.forName(SDUAL_SCREEN_ACTIVITY_FULL_NAME);
		// Needs a public constructor that takes exactly one Activity; otherwise
		// NoSuchMethodException is thrown.
		Constructor<?> mConstructor = mClass.getConstructor(Activity.class);

		return mConstructor.newInstance(mActivity);
	}

    // method would be accessed through getScreen() through DualScreenActivity instance
	public static Object getScreen(Object mDualScreen) throws NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		// A null instance yields null instead of an exception.
		Object o = null;

		if (mDualScreen != null) {
			Class<?> mClass = mDualScreen.getClass();
			Method mMethod = mClass.getMethod("getScreen");
			o = mMethod.invoke(mDualScreen);
		}
		return o;

	}
}
