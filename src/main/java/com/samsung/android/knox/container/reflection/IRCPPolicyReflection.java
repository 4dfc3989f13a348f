/*
 * Resolves the container policy service interface from a binder through its stub's static
 * asInterface, then reflectively asks it whether an app may change data sync for a given property.
 * getInstance runs on every call to getAllowChangeDataSyncPolicy, and a null service gives false.
 */
package com.samsung.android.knox.container.reflection;

import android.os.IBinder;

import com.samsung.android.knox.ContextInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class IRCPPolicyReflection {
    private static final String STUB_FULL_NAME = "com.samsung.android.knox.container.IRCPPolicy$Stub";
    private static final boolean BOOLEAN_DEFAULT_VALUE = false;

    public static Object getInstance(IBinder mIBinder) throws ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Class<?> mClass = Class.forName(STUB_FULL_NAME);
        Method mMethod = mClass.getMethod("asInterface", IBinder.class);
        // The receiver is null because asInterface is static.
        return mMethod.invoke(null, mIBinder);
    }

    public static boolean getAllowChangeDataSyncPolicy(IBinder mIBinder, ContextInfo cxtInfo, String appName, String property) throws ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        boolean result = BOOLEAN_DEFAULT_VALUE;
        Object service = getInstance(mIBinder);
        if (service != null) {
            Class<?> mClass = service.getClass();
            // The lookup needs the exact parameter types ContextInfo, String and String, in that
            // order.
            Method mMethod = mClass.getMethod("getAllowChangeDataSyncPolicy", ContextInfo.class, String.class, String.class);
            result = (boolean) mMethod.invoke(service, cxtInfo, appName, property);
        }
        return result;
    }

}
