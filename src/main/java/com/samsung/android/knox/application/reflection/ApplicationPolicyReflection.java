/*
 * Reads two per-package boolean states from an application policy object that is passed as a plain
 * Object. Each method looks up the same-named public method at runtime and invokes it. A null
 * policy gives false without any lookup, and lookup or invocation failures reach the caller as the
 * declared reflection exceptions.
 */
package com.samsung.android.knox.application.reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ApplicationPolicyReflection {
    
    public static boolean getApplicationStateEnabled(Object mApplicationPolicy, String packageName) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        boolean result = false;
        if (mApplicationPolicy != null) {
            // getMethod finds only public methods, including inherited ones, that take exactly one
            // String parameter.
            Method mMethod = mApplicationPolicy.getClass().getMethod("getApplicationStateEnabled", String.class);
            result = (Boolean) mMethod.invoke(mApplicationPolicy, packageName);
        }
        
        return result;
    }
    
    public static boolean getApplicationUninstallationEnabled(Object mApplicationPolicy, String packageName) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        boolean result = false;
        if (mApplicationPolicy != null) {
            Method mMethod = mApplicationPolicy.getClass().getMethod("getApplicationUninstallationEnabled", String.class);
            result = (Boolean) mMethod.invoke(mApplicationPolicy, packageName);
        }
        
        return result;
    }
}
