/*
 * Turns a binder into the container manager service interface through the stub's static
 * asInterface, then calls the internal settings-option query on it reflectively.
 * isSettingsOptionEnabledInternal resolves the service again on every call, so no service object
 * is cached. If asInterface returns null, the method returns false rather than the caller's
 * defaultValue.
 */
package com.samsung.android.knox.container.reflection;

import android.os.IBinder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class IKnoxContainerManagerReflection {
    private static final String STUB_FULL_NAME = "com.samsung.android.knox.container.IKnoxContainerManager$Stub";
    private static final boolean BOOLEAN_DEFAULT_VALUE = false;

    public static Object getInstance(IBinder mIBinder) throws ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Class<?> mClass = Class.forName(STUB_FULL_NAME);
        Method mMethod = mClass.getMethod("asInterface", IBinder.class);
        return mMethod.invoke(null, mIBinder);
    }

    public static boolean isSettingsOptionEnabledInternal(IBinder mIBinder, int personaId, String option, boolean defaultValue) throws ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        boolean result = BOOLEAN_DEFAULT_VALUE;
        Object service = getInstance(mIBinder);
        if (service != null) {
            Class<?> mClass = service.getClass();
            Method mMethod = mClass.getMethod("isSettingsOptionEnabledInternal", int.class, String.class, boolean.class);
            // invoke autoboxes the int and boolean arguments, and they are matched against the
            // primitive parameter types given to getMethod.
            result = (boolean) mMethod.invoke(service, personaId, option, defaultValue);
        }
        return result;
    }

}
