/*
 * Reads values from Knox configuration type objects by reflection. isUserManaged first fetches the
 * configuration type for a user id through KnoxContainerManagerReflection.getConfigurationType and
 * then invokes its isUserManaged getter, so it depends on that static lookup succeeding. The other
 * methods take the configuration object directly. A null configuration gives false in
 * isUserManaged and null in getName, while the two config getters call getClass on their argument
 * directly.
 */
package com.samsung.android.knox.container.reflection;

import com.samsung.android.knox.container.AuthenticationConfig;
import com.samsung.android.knox.container.KnoxConfigurationType;
import com.samsung.android.knox.sso.config.GenericSSOConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class KnoxConfigurationTypeReflection {
    
    private static final boolean BOOLEAN_DEFAULT_VALUE = false;

    public static boolean isUserManaged(int mUserId) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, ClassNotFoundException {
        boolean result=BOOLEAN_DEFAULT_VALUE;
        Object mTypeObj = KnoxContainerManagerReflection.getConfigurationType(mUserId);
        if (mTypeObj != null) {
            Class<?> mClass = mTypeObj.getClass();
            Method mMethod = mClass.getMethod("isUserManaged");
            // The boxed Boolean returned by invoke is unboxed by the cast.
            result = (boolean) mMethod.invoke(mTypeObj);
        }
        return result;
    }

    public static AuthenticationConfig getEnterpriseIdentityAuthentication(KnoxConfigurationType knoxConfigurationtype)
            throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Class<?> c = ((Object) knoxConfigurationtype).getClass();
        // Passing null as the argument array to invoke counts as no arguments, which matches the
        // zero-parameter lookup.
        return (AuthenticationConfig) c.getMethod("getEnterpriseIdentityAuthentication").invoke(knoxConfigurationtype, null);
    }

    public static GenericSSOConfig getGenericSSOConfig(KnoxConfigurationType knoxConfigurationtype)
            throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Class<?> c = ((Object) knoxConfigurationtype).getClass();
        return (GenericSSOConfig) c.getMethod("getGenericSSOConfig").invoke(knoxConfigurationtype, null);
    }

    public static String getName(Object mKnoxConfigurationType)
            throws IllegalAccessException, IllegalArgumentException, InvocationTargetException,
            NoSuchMethodException, SecurityException {

        String result = null;
        if (mKnoxConfigurationType != null) {
            // The null Class array and the null Object array both mean an empty parameter list,
            // for getMethod and invoke respectively.
            Method mMethod = mKnoxConfigurationType.getClass().getMethod("getName", (Class<?>[]) null);
            result = (String) mMethod.invoke(mKnoxConfigurationType, (Object[]) null);
        }
        return result;
    }

}
