package android.os.reflection;

import android.os.IBinder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ServiceManagerReflection {

	private static final String SERVICE_MANAGER_FULL_NAME = "android.os.ServiceManager";

	/**
	 * Calls the static getService, so the receiver is null. A service that is not published gives
	 * null.
	 */
	public static IBinder getService(String name) throws ClassNotFoundException, NoSuchMethodException,
	SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		final Class<?> mClass = Class.forName(SERVICE_MANAGER_FULL_NAME);
		final Method mMethod = mClass.getMethod("getService", String.class);
		return (IBinder) mMethod.invoke(null, name);
	}
}
