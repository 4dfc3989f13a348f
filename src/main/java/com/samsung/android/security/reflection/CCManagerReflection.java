/*
 * Asks the CCManager class, located by name at run time, whether isMdfEnforced holds.
 */
package com.samsung.android.security.reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CCManagerReflection {
	private static final String CCMANAGER_FULL_NAME = "com.samsung.android.security.CCManager";

	public static boolean isMdfEnforced() throws ClassNotFoundException,
			NoSuchMethodException, SecurityException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {

		Class<?> mClass = Class.forName(CCMANAGER_FULL_NAME);
		Method mMethod = mClass.getMethod("isMdfEnforced");
		// The null target means isMdfEnforced must be static; an instance method would throw
		// NullPointerException.
		return (boolean) mMethod.invoke(null);
	}

}
