/*
 * Turns a binder into the device-policy service interface through the static asInterface of the
 * named Stub class, then calls semGetAllowBrowser on the result by reflection. semGetAllowBrowser
 * runs getInstance on every call, so nothing is kept between calls.
 */
package android.app.admin.reflection;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.RemoteException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class IDevicePolicyManagerReflection {

	/**
	 * The $ selects the nested class Stub inside IDevicePolicyManager, which is the form
	 * Class.forName expects for nested classes.
	 */
	private static final String STUB_FULL_NAME = "android.app.admin.IDevicePolicyManager$Stub";
	private static final boolean BOOLEAN_DEFAULT_VALUE = false;

	public static Object getInstance(IBinder mIBinder)
			throws ClassNotFoundException, NoSuchMethodException,
			SecurityException, IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		Object mIDevice;

		Class<?> mClass = Class.forName(STUB_FULL_NAME);
		Method mMethod = mClass.getMethod("asInterface", IBinder.class);
		// asInterface is static, so invoke gets a null receiver.
		mIDevice = mMethod.invoke(null, mIBinder);

		return mIDevice;
	}

	public static boolean semGetAllowBrowser(IBinder mIBinder,
			ComponentName mComponentName, int mUserHandle)
			throws RemoteException, ClassNotFoundException,
			NoSuchMethodException, SecurityException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {

        boolean result = BOOLEAN_DEFAULT_VALUE;

        Object mIDevicePolicyManager = getInstance(mIBinder);

        // When asInterface yields null, false is returned without calling through.
        if (mIDevicePolicyManager != null) {
		    Class<?> mClass = mIDevicePolicyManager.getClass();
		    Method mMethod = mClass.getMethod("semGetAllowBrowser",ComponentName.class, int.class);
		    result = (boolean) mMethod.invoke(mIDevicePolicyManager,
                                          mComponentName, mUserHandle);

        }
		return result;
	}

}
