/*
 * Reads one user's external storage directory through reflection. It builds an
 * Environment.UserEnvironment for the user id with that class's public int constructor, then
 * invokes getExternalStorageDirectory on the instance and returns the File it gives.
 */
package android.os.reflection;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EnvironmentReflection {

	private static final String USERENV_TYPE_FULL_NAME = "android.os.Environment$UserEnvironment";

	private static Object getUserEnvInstance(int userid) throws NoSuchMethodException, SecurityException, ClassNotFoundException, 
	InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {

		final Class<?> mClass = Class.forName(USERENV_TYPE_FULL_NAME);

		// get constructor
		final Constructor<?> ctor = mClass.getConstructor(new Class[] { int.class });
		// The int is autoboxed for newInstance, and any exception the constructor throws arrives
		// wrapped in InvocationTargetException.
		return ctor.newInstance(userid);
	}

	// method: public File getExternalStorageDirectory() {
	public static File getExternalStorageDirectory(int userid) throws NoSuchMethodException, SecurityException, ClassNotFoundException, 
	IllegalAccessException, IllegalArgumentException, InvocationTargetException, InstantiationException {

		final Object userenv = getUserEnvInstance(userid);

		if (userenv == null) return null;

		final Method mMethod = userenv.getClass().getMethod("getExternalStorageDirectory");
		return (File) mMethod.invoke(userenv);
	}
}
