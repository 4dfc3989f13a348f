/*
 * Looks up a utility class by name at run time and calls its static no-argument isFipsTimaEnabled
 * method through reflection, without a compile-time reference to that class.
 */
package com.sec.tima.keystore.util.reflection;

import android.os.RemoteException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UtilityReflection {

    private static final String UTILITY__FULL_NAME = "com.sec.tima.keystore.util.Utility";

    public static boolean isFipsTimaEnabled() throws RemoteException, ClassNotFoundException,
            NoSuchMethodException, SecurityException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException {
        Class<?> mClass = Class.forName(UTILITY__FULL_NAME);
        // getMethod finds only public methods, inherited ones included.
        Method mMethod = mClass.getMethod("isFipsTimaEnabled");
        // Static method, so there is no receiver instance
        Object obj = null;

        // invoke boxes a primitive boolean result; a null result would throw when unboxed for the
        // return.
        return (Boolean) mMethod.invoke(obj);
    }
}
