package com.samsung.android.camera.iris.reflection;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Static wrappers that load the manager class by name on each call. The manager instance travels
 * as a plain Object.
 */
public class SemIrisManagerReflection {

	/**
	 * Reference to SemIrisManager class
	 */
	private static final String IRIS_MANAGER_FULL_NAME = "com.samsung.android.camera.iris.SemIrisManager";

	private static final boolean BOOLEAN_DEFAULT_VALUE = false;

	/**
	 * Returns SemIrisManager instance using reflection
	 */
	public static synchronized Object getSemIrisManager(Context context) throws ClassNotFoundException,
			NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
			InvocationTargetException{

		// The synchronized modifier serializes concurrent lookups on this class. The static
		// factory is invoked with a null receiver.
		Class<?> mClass = Class.forName(IRIS_MANAGER_FULL_NAME);

		Method mMethod = mClass.getMethod("getSemIrisManager", Context.class);
		Object mSemIrisManager = mMethod.invoke(null, context);

		return mSemIrisManager;
	}

	/**
	 * @param mFieldName
	 * @return
	 * @throws ClassNotFoundException
	 * @throws NoSuchFieldException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 */
	public static int getIntegerFieldValue(String mFieldName)
			throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException {
		int mFieldValue = -1;

		Class<?> mClass = Class.forName(IRIS_MANAGER_FULL_NAME);

		// The field must be public, static and an Integer. The -1 above is either overwritten or
		// an exception is thrown, so it is never returned.
		mFieldValue = (Integer) mClass.getField(mFieldName).get(null);

		return mFieldValue;
	}

	public static void setIrisViewType(Object mSemIrisManager, int irisViewType) throws NoSuchMethodException,
			SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException,
			ClassNotFoundException {
		// mSemIrisManager must be a non-null instance of the loaded class for this instance call.
		Class<?> mClass = Class.forName(IRIS_MANAGER_FULL_NAME);

		Method mMethod = mClass.getMethod("setIrisViewType", int.class);
		mMethod.invoke(mSemIrisManager, irisViewType);
	}

	/**
	 * @param mSemIrisManager
	 * @param crypto
	 * @param cancel
	 * @param flags
	 * @param callback
	 * @param handler
	 * @param userId
	 * @param attr
	 * @param irisView
	 * @throws NoSuchMethodException
	 * @throws SecurityException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 * @throws ClassNotFoundException
	 */
	public static void authenticate(Object mSemIrisManager, Object crypto, CancellationSignal cancel, int flags,
			Object callback, Handler handler, int userId, Bundle attr, View irisView)
			throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
			InvocationTargetException, ClassNotFoundException {

		// A null manager skips authentication without any result or exception.
		if (mSemIrisManager != null) {
			Class<?> mClass = Class.forName(IRIS_MANAGER_FULL_NAME);

			// The method is matched by assignability, so crypto may be null and callback may be a
			// subclass of the declared parameter type. callback must be non-null.
			Class<?> mCryptoClass = crypto != null ? crypto.getClass() : null;
			Class<?> mAuthClass = callback.getClass();

			Method mMethod = findAuthenticateMethod(mClass, mCryptoClass, mAuthClass);

			mMethod.invoke(mSemIrisManager, crypto, cancel, flags, callback, handler, userId, attr, irisView);
		}
	}

	private static Method findAuthenticateMethod(Class<?> mClass, Class<?> mCryptoClass, Class<?> mAuthClass)
			throws NoSuchMethodException {
		for (Method m : mClass.getMethods()) {
			Class<?>[] p = m.getParameterTypes();
			if (!m.getName().equals("authenticate") || p.length != 8) {
				continue;
			}
			if (p[1] != CancellationSignal.class || p[2] != int.class || p[4] != Handler.class
					|| p[5] != int.class || p[6] != Bundle.class || p[7] != View.class) {
				continue;
			}
			if ((mCryptoClass == null ? !p[0].isPrimitive() : p[0].isAssignableFrom(mCryptoClass))
					&& p[3].isAssignableFrom(mAuthClass)) {
				return m;
			}
		}
		throw new NoSuchMethodException("authenticate");
	}

	/**
	 * @param mSemIrisManager
	 * @return
	 * @throws NoSuchMethodException
	 * @throws SecurityException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 * @throws ClassNotFoundException
	 */
	public static boolean hasEnrolledIrises(Object mSemIrisManager) throws NoSuchMethodException, SecurityException,
    IllegalAccessException, IllegalArgumentException, InvocationTargetException, ClassNotFoundException {
        boolean mFieldValue = BOOLEAN_DEFAULT_VALUE;

        // A null manager reports false without loading the class.
        if (mSemIrisManager != null) {
            Class<?> mClass = Class.forName(IRIS_MANAGER_FULL_NAME);

            Method mMethod = mClass.getMethod("hasEnrolledIrises");
            mFieldValue = (Boolean) mMethod.invoke(mSemIrisManager);
        }

        return mFieldValue;
    }
}
