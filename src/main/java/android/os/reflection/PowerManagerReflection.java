/*
 * Invokes PowerManager members through reflection. It covers two userActivity overloads, each
 * chosen by its exact primitive parameter types, and a reader for public static int fields named
 * by the caller.
 */
package android.os.reflection;

import android.os.PowerManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PowerManagerReflection {

	private static final String POWER_MANAGER_FULL_NAME = "android.os.PowerManager";

	// methods
	public static void userActivity(PowerManager mPowerManager, long when, int event, int flags) throws NoSuchMethodException,
	SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		final Class<?> mClass = mPowerManager.getClass();
		// long.class and int.class must match the declared primitive types; invoke unboxes the
		// boxed arguments back to them.
		final Method mMethod = mClass.getMethod("userActivity", new Class[] { long.class, int.class, int.class });
		mMethod.invoke(mPowerManager, when, event, flags);
	}

	public static void userActivity(PowerManager mPowerManager, long when, boolean noChangeLights) throws NoSuchMethodException,
	SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		final Class<?> mClass = mPowerManager.getClass();
		// Selects the (long, boolean) overload; Boolean.class would not match it.
		final Method mMethod = mClass.getMethod("userActivity", new Class[] { long.class, boolean.class });
		mMethod.invoke(mPowerManager, when, noChangeLights);
	}

	
	// field values
	public static int getIntegerFieldValue(String mFieldName) throws ClassNotFoundException, NoSuchFieldException ,
	IllegalAccessException, IllegalArgumentException {
		
		final Class<?> mClass = Class.forName(POWER_MANAGER_FULL_NAME);
		// A null receiver reads the static field. A non-Integer value throws ClassCastException,
		// and a null value throws NullPointerException on unboxing.
		return (Integer) mClass.getField(mFieldName).get(null);
	}
}
