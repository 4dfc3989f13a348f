package com.samsung.android.knox.reflection;

import com.samsung.android.knox.SemRcpCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SemRcpCallbackReflection {

    /**
     * Returns the callback's child, the object the RCP interface takes in its place, as an untyped
     * Object for the caller to cast. A null callback returns null without any lookup.
     */
    public static Object getChild(SemRcpCallback callback) throws NoSuchMethodException, SecurityException,
            IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Object result = null;
        if (callback != null) {
            Class<?> mClass = callback.getClass();
            Method mMethod = mClass.getMethod("getChild");
            result = mMethod.invoke(callback);
        }
        return result;
    }

}
