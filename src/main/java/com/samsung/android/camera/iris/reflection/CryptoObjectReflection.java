/*
 * Creates and reads the iris manager's nested CryptoObject by reflection. getInstance builds one
 * from a Signature and request bytes, and getFidoResultData reads result bytes back from such an
 * object.
 */
package com.samsung.android.camera.iris.reflection;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Signature;

public class CryptoObjectReflection {

	/*
	 * Reference to CryptoObject class
	 */
	private static final String CRYPTO_OBJECT_FULL_NAME = "com.samsung.android.camera.iris.SemIrisManager$CryptoObject";

	/**
	 * Returns CryptoObject instance using reflection
	 * @param signature
	 * @param fidoRequestData
	 * @return Object
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws SecurityException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 */
	public static Object getInstance(Signature signature, byte[] fidoRequestData) throws ClassNotFoundException,
            NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException{

		Class<?> mClass = Class.forName(CRYPTO_OBJECT_FULL_NAME);
		// Only a public constructor whose parameters are exactly (Signature, byte[]) matches, and
		// newInstance wraps any constructor failure in InvocationTargetException.
		Constructor<?> mConstructor = mClass.getConstructor(Signature.class, byte[].class);

		return mConstructor.newInstance(signature, fidoRequestData);
	}

	public static byte[] getFidoResultData(Object obj) throws NoSuchMethodException, SecurityException,
			   IllegalAccessException, ClassNotFoundException, IllegalArgumentException, InvocationTargetException {
		byte[] ret = null;
		// A null object returns null. The method is resolved on the named class rather than obj's
		// runtime class, so obj must be an instance of it or invoke throws
		// IllegalArgumentException.
		if (obj != null) {
			Class<?> mClass = Class.forName(CRYPTO_OBJECT_FULL_NAME);
			Method mMethod = mClass.getMethod("getFidoResultData");
			ret = (byte[]) mMethod.invoke(obj);
		}
		return ret;
	}
}
