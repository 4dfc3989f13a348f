package com.samsung.android.knox.devicesecurity.reflection;

import com.samsung.android.knox.devicesecurity.PasswordPolicy;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Each method finds a public method by its name and exact parameter types on the runtime class of
 * the given policy, so a renamed or changed method shows up only at call time, as
 * NoSuchMethodException.
 */
public class PasswordPolicyReflection {

	/**
	 * Fully Qualified package name for Samsung Device security PasswordPolicy
	 * class.
	 */
	private static final String PASSWORD_POLICY_FULL_NAME = "com.samsung.android.knox.devicesecurity.PasswordPolicy";

	/**
	 * Reflection Method for getting the Execution status of
	 * {@linkcom.samsung.android.knox.devicesecurity.PasswordPolicy} hasForbiddenNumericSequence
	 * method
	 */
	public static boolean hasForbiddenNumericSequence(PasswordPolicy passPolicy, String str)
			throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		// A null policy throws NullPointerException here, before any lookup.
		Class<?> mClass = passPolicy.getClass();
		Method mMethod = mClass.getMethod("hasForbiddenNumericSequence", String.class);

		// invoke returns a boxed Boolean, and this cast unboxes it, so a null result throws
		// NullPointerException. Exceptions thrown by the target method reach the caller wrapped in
		// InvocationTargetException.
		return (boolean) mMethod.invoke(passPolicy, str);

	}

	/**
	 * Reflection Method for getting the Execution status of
	 * {@linkcom.samsung.android.knox.devicesecurity.PasswordPolicy} setPwdChangeRequested
	 * method
	 */
	public static boolean setPwdChangeRequested(PasswordPolicy passPolicy, int val) throws NoSuchMethodException,
			SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Class<?> mClass = passPolicy.getClass();
		// int.class, not Integer.class, must be given to match a primitive parameter. invoke boxes
		// and unboxes val itself.
		Method mMethod = mClass.getMethod("setPwdChangeRequested", int.class);

		return (boolean) mMethod.invoke(passPolicy, val);

	}
	
	/**
	 * Reflection Method for getting the Execution status of
	 * {@linkcom.samsung.android.knox.devicesecurity.PasswordPolicy} hasForbiddenCharacterSequence
	 * method
	 */
	public static boolean hasForbiddenCharacterSequence(PasswordPolicy passPolicy, String str) throws NoSuchMethodException,
			SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Class<?> mClass = passPolicy.getClass();
		Method mMethod = mClass.getMethod("hasForbiddenCharacterSequence", String.class);

		return (boolean) mMethod.invoke(passPolicy, str);

	}
	
	/**
	 * Reflection Method for getting the Execution status of
	 * {@linkcom.samsung.android.knox.devicesecurity.PasswordPolicy} hasForbiddenStringDistance
	 * method
	 */
	public static boolean hasForbiddenStringDistance(PasswordPolicy passPolicy, String newPassword, String oldPassword) throws NoSuchMethodException,
			SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Class<?> mClass = passPolicy.getClass();
		// The arguments are passed in the declared order: new password first, then old password.
		// Swapping them still matches the signature but changes the meaning.
		Method mMethod = mClass.getMethod("hasForbiddenStringDistance", String.class, String.class);

		return (boolean) mMethod.invoke(passPolicy, newPassword, oldPassword);

	}
	
	/**
	 * Reflection Method for getting the Execution status of
	 * {@linkcom.samsung.android.knox.devicesecurity.PasswordPolicy} hasForbiddenData
	 * method
	 */
	public static boolean hasForbiddenData(PasswordPolicy passPolicy, String newPassword) throws NoSuchMethodException,
			SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Class<?> mClass = passPolicy.getClass();
		Method mMethod = mClass.getMethod("hasForbiddenData", String.class);

		return (boolean) mMethod.invoke(passPolicy, newPassword);

	}
	/**
	 * Reflection Method for getting the Execution status of
	 * {@linkcom.samsung.android.knox.devicesecurity.PasswordPolicy} hasMaxRepeatedCharacters
	 * method
	 */
	public static boolean hasMaxRepeatedCharacters(PasswordPolicy passPolicy, String str) throws NoSuchMethodException,
			SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Class<?> mClass = passPolicy.getClass();
		Method mMethod = mClass.getMethod("hasMaxRepeatedCharacters", String.class);

		return (boolean) mMethod.invoke(passPolicy, str);

	}
	/**
	 * Reflection Method for getting the Execution status of
	 * {@linkcom.samsung.android.knox.devicesecurity.PasswordPolicy} isPasswordPatternMatched
	 * method
	 */	
	public static boolean isPasswordPatternMatched(PasswordPolicy passPolicy, String password) throws NoSuchMethodException,
			SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Class<?> mClass = passPolicy.getClass();
		Method mMethod = mClass.getMethod("isPasswordPatternMatched", String.class);

		return (boolean) mMethod.invoke(passPolicy, password);

	}
	
	/**
	 * Reflection Method for getting the Execution status of
	 * {@linkcom.samsung.android.knox.devicesecurity.PasswordPolicy} isChangeRequested
	 * method
	 */
	public static int isChangeRequested(PasswordPolicy passPolicy) throws NoSuchMethodException,
			SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Class<?> mClass = passPolicy.getClass();
		Method mMethod = mClass.getMethod("isChangeRequested");

		// The Object result is cast to Integer and then unboxed. A null result throws
		// NullPointerException, and a non-Integer result throws ClassCastException.
		return (int) mMethod.invoke(passPolicy);

	}
	
	/**
	 * Reflection Method for getting the Integer Value of the named static field
	 * from {@linkcom.samsung.android.knox.devicesecurity.PasswordPolicy}
	 */
	public static int getIntegerFieldValue(String passPolicyname)
			throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException {

		// The class is loaded by name and no instance is needed, because only static fields are
		// read.
		Class<?> mClass = Class.forName(PASSWORD_POLICY_FULL_NAME);
		// getField finds only public fields, including inherited ones. An unknown name throws
		// NoSuchFieldException.
		Field mField = mClass.getField(passPolicyname);

		// The null target works only for static fields. A byte, short or char value widens to int,
		// and a long or non-numeric field throws IllegalArgumentException.
		return mField.getInt(null);

	}
}
