/*
 * Reaches into the container manager by reflection in two ways. Static members are looked up on
 * the class loaded from its fully qualified name and invoked with a null receiver. Instance
 * members are looked up on the runtime class of a manager object passed in. The instance-based
 * methods return false or null when the manager is null, without any lookup. getConfigurationType
 * is also what KnoxConfigurationTypeReflection.isUserManaged calls to get a configuration type for
 * a user id.
 */
package com.samsung.android.knox.container.reflection;

import com.samsung.android.knox.container.KnoxContainerManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class KnoxContainerManagerReflection {
    private static final String FULLY_QUALIFIED_NAME = "com.samsung.android.knox.container.KnoxContainerManager";

    private static final boolean BOOLEAN_DEFAULT_VALUE = false;

    public static boolean isMultifactorAuthenticationEnforced(KnoxContainerManager containerMgr) throws NoSuchFieldException, IllegalAccessException, IllegalArgumentException {
        boolean result = BOOLEAN_DEFAULT_VALUE;
        if (containerMgr != null) {
            Field mField = ((Object) containerMgr).getClass().getField("isMultifactorAuthenticationEnforced");
            // getBoolean reads a public boolean instance field, whether declared or inherited; a
            // field whose value cannot convert to boolean throws IllegalArgumentException.
            result = mField.getBoolean(containerMgr);
        }
        
        return result;
    }

    public static int getIntegerFieldValue (String mFieldName) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException {
        Class<?> mClass = Class.forName(FULLY_QUALIFIED_NAME);
        Field mField = mClass.getField(mFieldName);
        // get boxes the static field value and the cast turns it back into an int. This works for
        // int fields, while a field of another type fails the cast with ClassCastException.
        return (int) mField.get(null);
    }

    public static Object getConfigurationType (int mContainerId) throws ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Class<?> mClass = Class.forName(FULLY_QUALIFIED_NAME);
        Method mMethod = mClass.getMethod("getConfigurationType", int.class);
        // Class.forName runs on every call, and the method is invoked statically with the id
        // autoboxed.
        return mMethod.invoke(null, mContainerId);
    }

    public static int removeContainer(int mContainerId) throws ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException{
        Class<?> mClass = Class.forName(FULLY_QUALIFIED_NAME);
        Method mMethod = mClass.getMethod("removeContainer", int.class);
        // The int result of the static removeContainer call is returned unchanged.
        return (int) mMethod.invoke(null, mContainerId);
    }

    public static Object getContainerConfigurationPolicy(Object mKnoxContainerManager) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Object result = null;
        
        if (mKnoxContainerManager != null) {
            // Each of the three policy getters here takes no arguments, so the null arrays stand
            // for an empty parameter list.
            Method mMethod = mKnoxContainerManager.getClass().getMethod("getContainerConfigurationPolicy", (Class<?>[]) null);
            result = mMethod.invoke(mKnoxContainerManager, (Object[]) null);
        }
        
        return result;
    }

    public static Object getApplicationPolicy(Object mKnoxContainerManager) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException{
        Object result = null;
        
        if (mKnoxContainerManager != null) {
            Method mMethod = mKnoxContainerManager.getClass().getMethod("getApplicationPolicy", (Class<?>[]) null);
            result = mMethod.invoke(mKnoxContainerManager, (Object[]) null);
        }
        
        return result;
    }

    public static Object getRCPPolicy(Object mKnoxContainerManager) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Object result = null;
        
        if (mKnoxContainerManager != null) {
            Method mMethod = mKnoxContainerManager.getClass().getMethod("getRCPPolicy", (Class<?>[]) null);
            result = mMethod.invoke(mKnoxContainerManager, (Object[]) null);
        }
        
        return result;
    }
}
