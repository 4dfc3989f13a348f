/*
 * Builds a new SineInOut90 interpolator with a direct constructor call instead of a name lookup,
 * so the class is linked at compile time. Callers still receive it typed as Object and must handle
 * the declared checked exceptions.
 */
package com.samsung.android.graphics.spr.animation.interpolator.reflection;

import com.samsung.android.graphics.spr.animation.interpolator.SineInOut90;

import java.lang.reflect.InvocationTargetException;

public class SineInOut90Reflection {

	private static final String SINE_IN_OUT_90_FULL_NAME = "com.samsung.android.graphics.spr.animation.interpolator.SineInOut90";

	public static Object getInstance() throws ClassNotFoundException, NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		SineInOut90 s = new SineInOut90();
		return s;
	}

}
