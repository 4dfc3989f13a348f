/*
 * Gets the enterprise knox manager through its static no-argument getInstance, found by class
 * name, then asks it for the container manager of a given container id. getKnoxContainerManager
 * calls getInstance on each call and returns null when that instance is null. It is synchronized
 * on the class, so concurrent calls to it run one at a time, while getInstance itself takes no
 * lock.
 */
package com.samsung.android.knox.reflection;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EnterpriseKnoxManagerReflection {
    
    private static final String FULLY_QUALIFIED_NAME = "com.samsung.android.knox.EnterpriseKnoxManager";
    
    public static Object getInstance() throws ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException{
        Class<?> mClass = Class.forName(FULLY_QUALIFIED_NAME);
        Method mMethod = mClass.getMethod("getInstance",null);

        Object mEnterpriseKnoxManager = mMethod.invoke(null, null);
        return mEnterpriseKnoxManager;
       
    }
    
    public static synchronized Object getKnoxContainerManager(Context context, int containerId) throws ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Object mKnoxContainerManager=null;
        Object mEnterpriseKnoxManager = getInstance();
        // With no manager instance, the method skips the lookup and returns the null it started
        // with.
        if ( mEnterpriseKnoxManager != null) {
        	Class<?> mClass = mEnterpriseKnoxManager.getClass();
            Method mMethod = mClass.getMethod("getKnoxContainerManager", Context.class, int.class);
             // containerId is boxed for invoke, and the container manager comes back untyped as
             // Object.
             mKnoxContainerManager  = mMethod.invoke( mEnterpriseKnoxManager, context, containerId);
        }

        return mKnoxContainerManager;
    }
    
   
    
}
