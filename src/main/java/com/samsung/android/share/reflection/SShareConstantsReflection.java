/*
 * Reads a public static field of SShareConstants by name as a float, resolving the class at run
 * time.
 */
package com.samsung.android.share.reflection;

public class SShareConstantsReflection {
	private static final String SSHARE_CONSTANTS_FULL_NAME = "com.samsung.android.share.SShareConstants";

	public static float getFloatFieldvalue(String mFieldName)
			throws ClassNotFoundException, NoSuchFieldException,
			IllegalAccessException, IllegalArgumentException {

		Class<?> mClass = Class.forName(SSHARE_CONSTANTS_FULL_NAME);
		// getFloat widens byte, short, char, int and long fields; other types throw
		// IllegalArgumentException.
		return mClass.getField(mFieldName).getFloat(null);
	}

}
