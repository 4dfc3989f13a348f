/*
 * Obtains a media scanner service proxy from a binder and asks it to scan a file, both through
 * reflection. getInstance converts the binder through the Stub's static asInterface, and its
 * result is the service object that requestScanFile expects.
 */
package android.media.reflection;

import android.os.IBinder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 리플렉션
 */
public class IMediaScannerServiceReflection {

	private static final String STUB_FULL_NAME = "android.media.IMediaScannerService$Stub";

	public static Object getInstance(IBinder mIBinder) throws ClassNotFoundException, NoSuchMethodException,
	SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Class<?> mClass = Class.forName(STUB_FULL_NAME);
		Method mMethod = mClass.getMethod("asInterface", IBinder.class);
		return mMethod.invoke(null, mIBinder);
	}

	public static void requestScanFile(Object service, String path, String mimeType, Object listener)
			throws ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {
		// A null service does nothing. The listener parameter type is resolved by class name, so
		// the listener can be passed as an untyped Object.
		if (service != null) {
			Class<?> mClass = service.getClass();
			Method mMethod = mClass.getMethod("requestScanFile", String.class, String.class, Class.forName("android.media.IMediaScannerListener"));
			mMethod.invoke(service, path, mimeType, listener);
		}
	}
}
