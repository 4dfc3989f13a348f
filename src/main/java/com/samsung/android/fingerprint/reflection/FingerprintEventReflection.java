/*
 * Reads constants and per-event values from a fingerprint event class that is reached through
 * reflection, returning plain ints and strings. The static field read resolves the class by its
 * full name on every call. The per-event getters take an event object from the caller and invoke a
 * no-argument method on it.
 */
package com.samsung.android.fingerprint.reflection;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FingerprintEventReflection {

	private static final String FINGER_PRINT_EVENT_FULL_NAME = "com.samsung.android.fingerprint.FingerprintEvent";

	/**
	 * Returned by the swipe-speed getter when the event is null; the feedback getter returns null
	 * in the same case.
	 */
	private static final int INTEGER_DEFAULT_VALUE = -1;
	private static final String STRING_DEFAULT_VALUE = null;

	public static int getIntegerFieldValue(String fieldName) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException {
		Class<?> mClass = Class.forName(FINGER_PRINT_EVENT_FULL_NAME);
		Field mField = mClass.getField(fieldName);
		// Passing null as the receiver works only for a static field, and the field must be an int
		// or widenable to one, or getInt throws.
		return mField.getInt(null);
	}
	
	/**
	 * Looks the method up on the class named by the constant rather than on the event's own class,
	 * then unboxes the Integer result through the cast.
	 */
	public static int getImageQuality(Object mEvent) throws ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Class<?> mClass = Class.forName(FINGER_PRINT_EVENT_FULL_NAME);
		Method mMethod = mClass.getMethod("getImageQuality");
		return (int) mMethod.invoke(mEvent);
	}

	public static int getSwipeSpeed(Object mEvent) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		int result = INTEGER_DEFAULT_VALUE;

		if (mEvent != null) {
			Class<?> mClass = mEvent.getClass();
			Method mMethod = mClass.getMethod("getSwipeSpeed");
			result = (int) mMethod.invoke(mEvent);
		}

		return result;
	}

	public static String getImageQualityFeedback(Object mEvent) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		String result = STRING_DEFAULT_VALUE;

		if (mEvent != null) {
			Class<?> mClass = mEvent.getClass();
			Method mMethod = mClass.getMethod("getImageQualityFeedback");
			result = (String) mMethod.invoke(mEvent);
		}

		return result;
	}

}
