/*
 * Asks a policy object passed as Object whether moving apps into the container is allowed, by
 * invoking its public no-argument method isMoveAppsToContainerAllowed reflectively. A null policy
 * gives false.
 */
package com.samsung.android.knox.container.reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RCPPolicyReflection {

    public static boolean isMoveAppsToContainerAllowed(Object mRCPPolicy) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        boolean result = false;
        if (mRCPPolicy != null) {
            Class<?> mClass = mRCPPolicy.getClass();
            Method mMethod = mClass.getMethod("isMoveAppsToContainerAllowed", (Class<?>[]) null);
            result = (boolean) mMethod.invoke(mRCPPolicy, (Object[]) null);
        }
        return result;
    }

}
