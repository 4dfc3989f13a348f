/*
 * Creates a fresh SineEaseInOut interpolator by looking its class up by name and calling its
 * public no-argument constructor. The result is typed as Object, so callers cast it, and a missing
 * class or non-public constructor surfaces as the declared exceptions.
 */
package com.samsung.android.graphics.spr.animation.interpolator.reflection;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class SineEaseInOutReflection {

	private static final String SINE_EASE_IN_OUT_FULL_NAME = "com.samsung.android.graphics.spr.animation.interpolator.SineEaseInOut";

	public static Object getInstance() throws ClassNotFoundException, NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Class<?> mClass = Class.forName(SINE_EASE_IN_OUT_FULL_NAME);
		Constructor<?> mConstructor = mClass.getConstructor();

		return mConstructor.newInstance();
	}

}
