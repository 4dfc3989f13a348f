/*
 * Wraps a fingerprint manager class through reflection. The static accessors resolve the class by
 * name on every call, then read public static fields or call static methods. The instance wrappers
 * take the manager object returned by a getInstance overload and call the method found on that
 * object's runtime class. A null manager yields the default (-1, false or null) without invoking
 * anything. Lookup or access failures propagate as the declared reflection exceptions, and
 * exceptions thrown by the target method arrive wrapped in InvocationTargetException.
 */
package com.samsung.android.fingerprint.reflection;

import android.content.Context;
import android.os.IBinder;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FingerprintManagerReflection {

	private static final String FINGER_PRINT_MANAGER_FULL_NAME = "com.samsung.android.fingerprint.FingerprintManager";

	/**
	 * Fallbacks returned by the instance wrappers when the manager argument is null: -1 for ints,
	 * null for strings and false for booleans.
	 */
	private static final int INTEGER_DEFAULT_VALUE = -1;
	private static final String STRING_DEFAULT_VALUE = null;
	private static final boolean BOOLEAN_DEFAULT_VALUE = false;

	public static int getIntegerFieldValue(String fieldName) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException {
		Class<?> mClass = Class.forName(FINGER_PRINT_MANAGER_FULL_NAME);
		Field mField = mClass.getField(fieldName);
		return mField.getInt(null);
	}

	public static String getStringFieldValue(String fieldName) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException {
		Class<?> mClass = Class.forName(FINGER_PRINT_MANAGER_FULL_NAME);
		Field mField = mClass.getField(fieldName);
		// The field must be static and hold a String or null; any other type makes the cast throw
		// ClassCastException.
		return (String) mField.get(null);
	}

	public static Object getInstance(Context mContext, int securityLevel) throws ClassNotFoundException, NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Class<?> mClass = Class.forName(FINGER_PRINT_MANAGER_FULL_NAME);
		// Integer.TYPE selects the overload whose second parameter is the primitive int; invoke
		// unboxes the boxed securityLevel to match.
		Method mMethod = mClass.getMethod("getInstance", Context.class, Integer.TYPE);
		return mMethod.invoke(null, mContext, securityLevel);
	}

	public static Object getInstance(Context mContext) throws ClassNotFoundException, NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Class<?> mClass = Class.forName(FINGER_PRINT_MANAGER_FULL_NAME);
		Method mMethod = mClass.getMethod("getInstance", Context.class);
		// The null receiver means getInstance must be static on the manager class; the returned
		// object is what the instance wrappers below take as mFPM.
		return mMethod.invoke(null, mContext);
	}

	public static int getEnrolledFingers(Object mFPM) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		int result = INTEGER_DEFAULT_VALUE;

		if (mFPM != null) {
			// Resolving the method on the object's runtime class means any object with a public
			// no-argument getEnrolledFingers is accepted, not only the named manager class.
			Class<?> mClass = mFPM.getClass();
			Method mMethod = mClass.getMethod("getEnrolledFingers");
			result = (int) mMethod.invoke(mFPM);
		}

		return result;
	}

	/**
	 * Like getSensorPosition, this calls a static method and needs no manager instance; the cast
	 * unboxes the Integer result.
	 */
	public static int getSensorType() throws ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Class<?> mClass = Class.forName(FINGER_PRINT_MANAGER_FULL_NAME);
		Method mMethod = mClass.getMethod("getSensorType");
		return (int) mMethod.invoke(null);
	}

	public static boolean notifyEnrollBegin(Object mFPM) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		boolean result = BOOLEAN_DEFAULT_VALUE;

		if (mFPM != null) {
			Class<?> mClass = mFPM.getClass();
			Method mMethod = mClass.getMethod("notifyEnrollBegin");
			result = (boolean) mMethod.invoke(mFPM);
		}

		return result;
	}

	public static boolean isSensorReady(Object mFPM) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		boolean result = BOOLEAN_DEFAULT_VALUE;

		if (mFPM != null) {
			Class<?> mClass = mFPM.getClass();
			Method mMethod = mClass.getMethod("isSensorReady");
			result = (boolean) mMethod.invoke(mFPM);
		}

		return result;
	}

	public static boolean unregisterClient(Object mFPM, IBinder token) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		boolean result = BOOLEAN_DEFAULT_VALUE;

		if (mFPM != null) {
			Class<?> mClass = mFPM.getClass();
			// The token is forwarded unchanged, so whatever the callee does with a null token
			// applies here as well.
			Method mMethod = mClass.getMethod("unregisterClient", IBinder.class);
			result = (boolean) mMethod.invoke(mFPM, token);
		}

		return result;
	}

	public static boolean cancel(Object mFPM, IBinder token) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		boolean result = BOOLEAN_DEFAULT_VALUE;

		if (mFPM != null) {
			Class<?> mClass = mFPM.getClass();
			Method mMethod = mClass.getMethod("cancel", IBinder.class);
			result = (boolean) mMethod.invoke(mFPM, token);
		}

		return result;
	}

	public static int identify(Object mFPM, IBinder token, String TAG) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		int result = INTEGER_DEFAULT_VALUE;

		if (mFPM != null) {
			Class<?> mClass = mFPM.getClass();
			Method mMethod = mClass.getMethod("identify", IBinder.class, String.class);
			// The token and TAG are forwarded as the IBinder and String arguments; a null manager
			// yields -1 with no call made.
			result = (int) mMethod.invoke(mFPM, token, TAG);
		}

		return result;
	}
	
	public static String getFingerprintId(Object mFPM, int index) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		String result = STRING_DEFAULT_VALUE;

		if (mFPM != null) {
			Class<?> mClass = mFPM.getClass();
			// Integer.TYPE matches a primitive int parameter; index is autoboxed for invoke and
			// passed unchecked, so range handling is left to the callee.
			Method mMethod = mClass.getMethod("getFingerprintId", Integer.TYPE);
			result = (String) mMethod.invoke(mFPM, index);
		}

		return result;
	}

	public static int getSensorPosition() throws ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Class<?> mClass = Class.forName(FINGER_PRINT_MANAGER_FULL_NAME);
		Method mMethod = mClass.getMethod("getSensorPosition");
		return (int) mMethod.invoke(null);
	}

}
