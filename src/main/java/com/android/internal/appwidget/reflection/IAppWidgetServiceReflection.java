/*
 * Wraps a Binder handle in the hidden app widget service interface through reflection, then calls
 * that interface's no-argument deleteAllHosts. The stub class and its methods are looked up by
 * name on every call. A missing class or method therefore surfaces as a checked reflection
 * exception.
 */
package com.android.internal.appwidget.reflection;

import android.os.IBinder;
import android.os.RemoteException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class IAppWidgetServiceReflection {
	private static final String STUB_FULL_NAME = "com.android.internal.appwidget.IAppWidgetService$Stub";

	public static Object getInstance(IBinder iBinder) 
    		throws ClassNotFoundException, NoSuchMethodException, 
    		SecurityException, IllegalAccessException, 
    		IllegalArgumentException, InvocationTargetException {
		
    	Class<?> mClass = Class.forName(STUB_FULL_NAME);
    	Method mMethod = mClass.getMethod("asInterface", new Class[] {IBinder.class});
    	
    	// asInterface is static, so the receiver passed to invoke is null and the Binder is the
    	// only argument.
    	return mMethod.invoke(null, new Object[] {iBinder});
	}
	
	public static void deleteAllHosts(IBinder iBinder) 
    		throws RemoteException, ClassNotFoundException, NoSuchMethodException, 
    		SecurityException, IllegalAccessException, 
    		IllegalArgumentException, InvocationTargetException {
		
		Object mAppWidgetService = getInstance(iBinder);
		if (mAppWidgetService != null) {
			Class<?> mClass = mAppWidgetService.getClass();
			// A RemoteException thrown by the service call does not arrive as itself; invoke wraps
			// it in InvocationTargetException.
			Method deleteAllHostsMethod = mClass.getMethod("deleteAllHosts", new Class[] {});
			
			deleteAllHostsMethod.invoke(mAppWidgetService, new Object[] {});
		}

	}
}
