/*
 * Reads the disabled-change-layout string of a folder from a lightweight configuration object by
 * calling its public no-argument getter reflectively. A null object gives null.
 */
package com.samsung.android.knox.container.reflection;

import com.samsung.android.knox.container.LightweightConfigurationType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class LightweightConfigurationTypeReflection {

    public static String getFolderDisabledChangeLayout(LightweightConfigurationType mObject)
            throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        String result=null;
        if (mObject != null) {
            Class<?> mClass = ((Object)mObject).getClass();
            Method mMethod = mClass.getMethod("getFolderDisabledChangeLayout");
            // Whatever the getter returns is cast to String, and a null return stays null.
            result = (String) mMethod.invoke(mObject);
        }
        return result;
    }

}
