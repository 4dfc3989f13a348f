/*
 * Returns a new SineInOut70 interpolator, created by finding the class by full name and invoking
 * its public no-argument constructor. The result is typed as Object, and lookup or construction
 * failures propagate as the declared checked exceptions.
 */
package com.samsung.android.graphics.spr.animation.interpolator.reflection;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class SineInOut70Reflection {

	private static final String SINE_IN_OUT_70_FULL_NAME = "com.samsung.android.graphics.spr.animation.interpolator.SineInOut70";

	public static Object getInstance() throws ClassNotFoundException, NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Class<?> mClass = Class.forName(SINE_IN_OUT_70_FULL_NAME);
		Constructor<?> mConstructor = mClass.getConstructor();

		return mConstructor.newInstance();
	}

}
