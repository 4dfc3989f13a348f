/*
 * Reaches the SDualScreen class by reflection in three ways: it creates an instance through the
 * public no-argument constructor, reads public static int fields by name, and asks an instance
 * whether a feature is enabled. A typical sequence reads a feature constant with
 * getIntegerFieldValue, then passes it, together with the object from getInstance, to
 * isFeatureEnabled.
 */
package com.samsung.android.sdk.dualscreen.reflection;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SDualScreenReflection {
	private static final String SDUAL_SCREEN_FULL_NAME = "com.samsung.android.sdk.dualscreen.SDualScreen";
	/**
	 * Returned by isFeatureEnabled when it is given no instance.
	 */
	private static final boolean BOOLEAN_DEFAULT_VALUE = false;

	// generic method for getting instance through reflection
	public static Object getInstance() throws ClassNotFoundException,
			NoSuchMethodException, SecurityException, InstantiationException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {

		Class<?> mClass = Class.forName(SDUAL_SCREEN_FULL_NAME);
		Constructor<?> mConstructor = mClass.getConstructor();

		return mConstructor.newInstance();
	}

	// method to access the integer field from SDualScreen class
	public static int getIntegerFieldValue(String mFieldName)
			throws ClassNotFoundException, NoSuchFieldException,
			IllegalAccessException, IllegalArgumentException {

		Class<?> mClass = Class.forName(SDUAL_SCREEN_FULL_NAME);
		// getInt(null) reads a static field. Byte, short and char fields are widened to int, while
		// other types throw IllegalArgumentException.
		return mClass.getField(mFieldName).getInt(null);
	}

	// method to access isFeatureEnabled method from SDualScreen class
	public static boolean isFeatureEnabled(Object mDualScreen, int feature)
			throws NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {

		boolean b = BOOLEAN_DEFAULT_VALUE;

		if (mDualScreen != null) {
			Class<?> mClass = mDualScreen.getClass();
			Method mMethod = mClass.getMethod("isFeatureEnabled", int.class);
			// The method is found on the instance's runtime class, and its Boolean result is
			// unboxed.
			b = (boolean) mMethod.invoke(mDualScreen, feature);
		}
		return b;

	}

}
