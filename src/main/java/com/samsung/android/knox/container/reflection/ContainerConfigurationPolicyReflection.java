/*
 * Reads container configuration policy values by reflection in two ways: a public static String
 * constant looked up by name on the class loaded from its fully qualified name, and a boolean
 * getter invoked on a policy instance. A null instance gives false.
 */
package com.samsung.android.knox.container.reflection;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ContainerConfigurationPolicyReflection {
    private static final String FULLY_QUALIFIED_NAME = "com.samsung.android.knox.container.ContainerConfigurationPolicy";

    public static String getStringFieldValue (String mFieldName) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException {
        Class<?> mClass = Class.forName(FULLY_QUALIFIED_NAME);
        Field mField = mClass.getField(mFieldName);
        // A null receiver works here only because the field is static; a non-static field name
        // would make get throw NullPointerException.
        return (String) mField.get(null);
    }

    public static boolean getEnforceAuthForContainer(Object mContainerConfigurationPolicy) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        boolean result = false;

        if (mContainerConfigurationPolicy != null) {
            Class<?> mClass = mContainerConfigurationPolicy.getClass();
            Method mMethod = mClass.getMethod("getEnforceAuthForContainer");
            result = (boolean) mMethod.invoke(mContainerConfigurationPolicy);
        }
        return result;
    }

}
