/*
 * Reads a public static String constant by name from the class in FULLY_QUALIFIED_NAME, which
 * Class.forName loads. A missing class or field surfaces as one of the declared checked
 * exceptions.
 */
package com.android.server.pm.reflection;

/**
 * Reference to KnoxKeyguardUpdateMonitor class
 */
public class KnoxKeyguardUpdateMonitorReflection {

	private static final String FULLY_QUALIFIED_NAME = "com.android.server.pm.KnoxKeyguardUpdateMonitor";

	public static String getFieldValue(String mFieldName) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException{

		String mFieldValue = null;
		
		Class<?> mClass = Class.forName(FULLY_QUALIFIED_NAME);

		mFieldValue = (String) mClass.getField(mFieldName).get(null);
		
		return mFieldValue;
	}

}
