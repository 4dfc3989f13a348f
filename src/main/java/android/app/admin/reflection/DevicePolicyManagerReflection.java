/*
 * Reads device-policy password requirements and the failed-attempt count, reports password attempt
 * results, checks a package for active admins, and reads public static int constants, all by
 * reflection on DevicePolicyManager. Each instance-based method repeats one pattern: take the
 * runtime class of the passed manager, look up a public method by name and exact parameter types,
 * invoke it on that same manager, and unbox the result. Nothing is cached between calls, so every
 * call repeats the lookup. A missing method surfaces as NoSuchMethodException, and an exception
 * thrown by the invoked method arrives wrapped in InvocationTargetException.
 */
package android.app.admin.reflection;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DevicePolicyManagerReflection {

	/**
	 * Used only by getIntegerFieldValue; Class.forName needs the exact fully qualified name,
	 * package included.
	 */
	private static final String DEVICE_POLICY_MANAGER_FULL_NAME = "android.app.admin.DevicePolicyManager";

	public static boolean packageHasActiveAdmins(DevicePolicyManager dpm, String packageName)
			throws NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		boolean booleanToReturn;
		Class<?> cname = dpm.getClass();
		// The looked-up method must take a single String; invoke hands back the boolean boxed, and
		// the cast on the next line unboxes it.
		Method method = cname.getMethod("packageHasActiveAdmins", String.class);
		booleanToReturn = (boolean) method.invoke(dpm, packageName);
		return booleanToReturn;
	}

	/**
	 * Reads a public static int constant of DevicePolicyManager by its field name.
	 */
	public static int getIntegerFieldValue(String mFieldName)
			throws ClassNotFoundException, NoSuchFieldException,
			IllegalAccessException, IllegalArgumentException {
		// Class.forName throws ClassNotFoundException when no class of this name can be loaded.
		Class<?> mClass = Class.forName(DEVICE_POLICY_MANAGER_FULL_NAME);
		// getField finds only public fields, and the null receiver works only for a static one;
		// getInt also accepts byte, short or char fields by widening, and throws
		// IllegalArgumentException for any other type.
		int value = (Integer) mClass.getField(mFieldName).getInt(null);
		return value;
	}

	public static int getPasswordQuality(DevicePolicyManager dpm, ComponentName admin, int userHandle)
			throws NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		int result;

		Class<?> cDPMgr = dpm.getClass();

		// Parameter types must match exactly: ComponentName and primitive int, so int.class rather
		// than Integer.class; the same pairing is used by every getPassword* method below.
		Method methodgetPasswordQuality = cDPMgr.getMethod("getPasswordQuality", ComponentName.class,
                int.class);
		// The target's int comes back boxed as an Integer, and the (int) cast unboxes it.
		result = (int) methodgetPasswordQuality.invoke(dpm, admin, userHandle);

		return result;
	}

	public static int getPasswordMinimumLength(DevicePolicyManager dpm, ComponentName admin, int userHandle)
			throws NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		int result;

		Class<?> cDPMgr = dpm.getClass();

		// Same lookup-and-invoke steps as getPasswordQuality; only the method name differs.
		Method methodgetPasswordMinimumLength = cDPMgr.getMethod("getPasswordMinimumLength", ComponentName.class,
                int.class);
		result = (int) methodgetPasswordMinimumLength.invoke(dpm, admin, userHandle);

		return result;
	}

	public static int getPasswordMinimumSymbols(DevicePolicyManager dpm, ComponentName admin, int userHandle)
			throws NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		int result;

		Class<?> cDPMgr = dpm.getClass();

		Method methodgetPasswordMinimumSymbols = cDPMgr.getMethod("getPasswordMinimumSymbols",  ComponentName.class,
                int.class);
		result = (int) methodgetPasswordMinimumSymbols.invoke(dpm, admin, userHandle);

		return result;
	}

	public static int getPasswordMinimumNumeric(DevicePolicyManager dpm, ComponentName admin, int userHandle)
			throws NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		int result;

		Class<?> cDPMgr = dpm.getClass();

		Method methodgetPasswordMinimumNumeric = cDPMgr.getMethod("getPasswordMinimumNumeric",  ComponentName.class,
                int.class);
		result = (int) methodgetPasswordMinimumNumeric.invoke(dpm, admin, userHandle);

		return result;
	}

	public static int getPasswordMinimumUpperCase(DevicePolicyManager dpm, ComponentName admin, int userHandle)
			throws NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		int result;

		Class<?> cDPMgr = dpm.getClass();

		Method methodgetPasswordMinimumUpperCase = cDPMgr.getMethod("getPasswordMinimumUpperCase",  ComponentName.class,
                int.class);
		result = (int) methodgetPasswordMinimumUpperCase.invoke(dpm, admin, userHandle);

		return result;
	}

	public static int getPasswordMinimumLowerCase(DevicePolicyManager dpm, ComponentName admin, int userHandle)
			throws NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		int result;

		Class<?> cDPMgr = dpm.getClass();

		Method methodgetPasswordMinimumLowerCase = cDPMgr.getMethod("getPasswordMinimumLowerCase",  ComponentName.class,
                int.class);
		result = (int) methodgetPasswordMinimumLowerCase.invoke(dpm, admin, userHandle);

		return result;
	}

	public static int getPasswordMinimumNonLetter(DevicePolicyManager dpm, ComponentName admin, int userHandle)
			throws NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		int result;

		Class<?> cDPMgr = dpm.getClass();

		Method methodgetPasswordMinimumNonLetter = cDPMgr.getMethod("getPasswordMinimumNonLetter",  ComponentName.class,
                int.class);
		result = (int) methodgetPasswordMinimumNonLetter.invoke(dpm, admin, userHandle);

		return result;
	}

	public static int getPasswordMinimumLetters(DevicePolicyManager dpm, ComponentName admin, int userHandle)
			throws NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		int result;

		Class<?> cDPMgr = dpm.getClass();

		Method methodgetPasswordMinimumletters = cDPMgr.getMethod("getPasswordMinimumLetters",  ComponentName.class,
                int.class);
		result = (int) methodgetPasswordMinimumletters.invoke(dpm, admin, userHandle);

		return result;
	}

	public static void reportSuccessfulPasswordAttempt(DevicePolicyManager dpm, int userHandle)
			throws NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		Class<?> cDPMgr = dpm.getClass();
		// Looked up with one int parameter; whatever the invoked method returns is discarded.
		Method methodSuccessfulPasswordAttempt = cDPMgr.getMethod(
				"reportSuccessfulPasswordAttempt", int.class);
		methodSuccessfulPasswordAttempt.invoke(dpm, userHandle);
	}

	public static void reportFailedPasswordAttempt(DevicePolicyManager dpm, int userHandle)
			throws NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		Class<?> cDPMgr = dpm.getClass();
		// Counterpart of reportSuccessfulPasswordAttempt, taking the same primitive int user
		// handle.
		Method methodFailedPasswordAttempt = cDPMgr.getMethod(
				"reportFailedPasswordAttempt", int.class);
		methodFailedPasswordAttempt.invoke(dpm, userHandle);
	}

	public static int getCurrentFailedPasswordAttempts(DevicePolicyManager dpm)
			throws NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		int result;

		Class<?> cDPMgr = dpm.getClass();
		// No parameter types are given, so only a zero-argument overload matches, and invoke
		// passes no arguments.
		Method methodgetCurrentFailedPasswordAttempts = cDPMgr.getMethod(
				"getCurrentFailedPasswordAttempts");
		result = (int) methodgetCurrentFailedPasswordAttempts.invoke(dpm);
		return result;
	}

}
