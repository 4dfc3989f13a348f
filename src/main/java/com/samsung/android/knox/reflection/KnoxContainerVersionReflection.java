/*
 * Compares and builds constants of the KnoxContainerVersion enum nested in SemPersonaManager, with
 * both classes loaded by name. compare reads the current version from a static getter and returns
 * Enum.compareTo, the difference of declaration ordinals. get turns a constant name into the value
 * that compare expects.
 */
package com.samsung.android.knox.reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class KnoxContainerVersionReflection {

	public static int compare(Object version)
			throws ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {
        // com.samsung.android.knox.SemPersonaManager
		Class<?> cname = Class.forName("com.samsung.android.knox.SemPersonaManager");

		// get method returns KnoxContainerVersion enum
		Method method = cname.getMethod("getKnoxContainerVersion");

		// mVerson contains the current KC Version
		Enum mVerson = (Enum) method.invoke(null);
		// An object that is not an Enum fails this cast; a constant of another enum makes
		// compareTo throw ClassCastException. With ordinals 5 (current) and 3 (given), compare
		// returns 2.
		Enum mKnoxContainerVersion = (Enum) version;
		return mVerson.compareTo(mKnoxContainerVersion);

	}
	
	public static Object get(String version) throws ClassNotFoundException {
		@SuppressWarnings("unchecked")
		Class<Enum> cname = (Class<Enum>) Class.forName("com.samsung.android.knox.SemPersonaManager$KnoxContainerVersion");
		// valueOf throws IllegalArgumentException for a name that matches no constant.
		return Enum.valueOf(cname, version);
	}
}
