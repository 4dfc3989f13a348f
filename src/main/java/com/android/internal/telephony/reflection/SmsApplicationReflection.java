/*
 * Sets the default SMS package by calling a hidden telephony class's static setDefaultApplication
 * through reflection, passing the package name and Context unchanged.
 */
package com.android.internal.telephony.reflection;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SmsApplicationReflection {
    private static final String SMS_APPLICATION_FULL_NAME = "com.android.internal.telephony.SmsApplication";

    public static void setDefaultApplication(String packageName, Context context)
            throws ClassNotFoundException, NoSuchMethodException,
            SecurityException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException {

        Class<?> cname = Class.forName(SMS_APPLICATION_FULL_NAME);
        Method method = cname.getMethod("setDefaultApplication", 
                new Class[] { String.class, Context.class });

        // The target is static, so the receiver is null; any exception thrown inside it reaches
        // the caller wrapped in InvocationTargetException.
        method.invoke(null, new Object[] { packageName, context });
    }

}
