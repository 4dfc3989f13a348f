/*
 * Calls isWallpaperChangeAllowed(boolean) by reflection on the RestrictionPolicy passed in. The
 * method is looked up on that object's runtime class, so any lookup or call failure reaches the
 * caller as a checked exception.
 */
package com.samsung.android.knox.restriction.reflection;

import com.samsung.android.knox.restriction.RestrictionPolicy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RestrictionPolicyReflection {
	public static boolean isWallpaperChangeAllowed(RestrictionPolicy rp, boolean showMsg)
        throws NoSuchMethodException, SecurityException,
        IllegalAccessException, IllegalArgumentException, InvocationTargetException {

        Method mMethod = rp.getClass().getMethod("isWallpaperChangeAllowed", boolean.class);
        // The Boolean returned by invoke is unboxed. showMsg is passed straight through as the
        // only argument.
        return (boolean) mMethod.invoke(rp, showMsg);

	}
}
