/*
 * Reports whether a given user has enrolled fingerprints by reflectively invoking
 * hasEnrolledFingerprints(int) on the manager's runtime class.
 */
package android.hardware.fingerprint.reflection;

import android.hardware.fingerprint.FingerprintManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 리플렉션
 */
public class FingerprintManagerReflection {

	private static final String FINGERPRINT_MANAGER_FULL_NAME = "android.hardware.fingerprint.FingerprintManager";

	public static boolean hasEnrolledFingerprints(FingerprintManager mObj, int userId)
			throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		boolean hasFingerprints = false;
		// A null manager yields false without any reflective lookup.
		if (mObj != null) {
			Method mMethod = mObj.getClass().getMethod("hasEnrolledFingerprints", int.class);
			hasFingerprints = (Boolean) mMethod.invoke(mObj, userId);
		}
		return hasFingerprints;
	}
}
