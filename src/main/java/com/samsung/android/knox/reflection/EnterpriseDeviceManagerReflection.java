/*
 * Reaches an enterprise device manager and its members through reflection. getInstance calls the
 * static getInstance(Context) factory on the class found by name, and its result is the object the
 * other instance methods expect. Those methods invoke a public method by name on the manager's
 * runtime class and return the value with only a cast, or none. getFieldValue reads a public
 * static String constant by name. Every reflection failure, and every exception thrown inside an
 * invoked method wrapped in InvocationTargetException, goes to the caller unhandled.
 */
package com.samsung.android.knox.reflection;

import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EnterpriseDeviceManagerReflection {

	/**
	 * Fully Qualified package name for Samsung Device security EnterpriseDeviceManager class.
	 */
	private static final String ENTERPRISE_DEVICE_MANAGER_FULL_NAME = "com.samsung.android.knox.EnterpriseDeviceManager";

	/**
	 * Default value for String.
	 */
	public static final String STRING_DEFAULT_VALUE = null;

	/**
	 * Default value for Integer.
	 */
	public static final int INTEGER_DEFAULT_VALUE = -1;

	/**
	 * Reflection Method for getting the
	 * {@linkcom.samsung.android.knox.EnterpriseDeviceManager} class Object by
	 * Fully Qualified Package Name
	 */

	public static EnterpriseDeviceManager getInstance( Context context) throws ClassNotFoundException,
			NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		// A raw Class makes getMethod an unchecked call, so both suppressions silence those
		// warnings.
		@SuppressWarnings("rawtypes")
		Class mClass = Class.forName(ENTERPRISE_DEVICE_MANAGER_FULL_NAME);
		@SuppressWarnings("unchecked")
		Method mMethod = mClass.getMethod("getInstance", Context.class);

		// The factory is static, so the target is null; the cast checks the returned type at
		// runtime and throws ClassCastException on a mismatch.
		return (EnterpriseDeviceManager)mMethod.invoke(null, context);

	}

	/**
	 * Reflection Method for getting the
	 * {@linkcom.samsung.android.knox.EnterpriseDeviceManager}
	 * getCurrentFailedPasswordAttempts method
	 */
	public static int getCurrentFailedPasswordAttempts(EnterpriseDeviceManager  mEnterpriseDeviceManager)
			throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		// getClass gives the runtime class, so a public method declared there or inherited is
		// found.
		Class<?> mClass = mEnterpriseDeviceManager.getClass();
		Method mMethod = mClass.getMethod("getCurrentFailedPasswordAttempts");

		// The cast unboxes the Integer that invoke returns.
		return (int) mMethod.invoke(mEnterpriseDeviceManager);

	}

	/**
	 * Reads the public static field whose name is passed in; get(null) works because the field is
	 * static, an unknown name throws NoSuchFieldException and a non-String value throws
	 * ClassCastException.
	 */
	public static String  getFieldValue(String passPolicyname)
			throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException {

		Class<?> mClass = Class.forName(ENTERPRISE_DEVICE_MANAGER_FULL_NAME);
		Field mField = mClass.getField(passPolicyname);

		return  (String) mField.get(null);

	}

	/**
	 * Reflection Method for getting the {@linkcom.samsung.android.knox.EnterpriseDeviceManager}
	 * getProxyAdmins method
	 */
	public static Object getProxyAdmins(EnterpriseDeviceManager mEnterpriseDeviceManager, int userId) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Class<?> mClass = mEnterpriseDeviceManager.getClass();
		Method mMethod = mClass.getMethod("getProxyAdmins", int.class);

		// The result is passed back as a plain Object, so the caller must know and cast its type.
		return mMethod.invoke( mEnterpriseDeviceManager ,  userId);

	}
	/**
	 * Reflection Method for getting the  ApplicationPolicy class object from EnterpriseDeviceManager
	 */
	public static ApplicationPolicy getApplicationPolicy(EnterpriseDeviceManager mEnterpriseDeviceManager) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Class<?> targetObjClass = mEnterpriseDeviceManager.getClass();        
        
        // Looks up the public no-argument getApplicationPolicy on the manager's runtime class.
        Method classMethod = mEnterpriseDeviceManager.getClass().getMethod("getApplicationPolicy", null);

        return (ApplicationPolicy) classMethod.invoke(mEnterpriseDeviceManager, null); 

	}
}
