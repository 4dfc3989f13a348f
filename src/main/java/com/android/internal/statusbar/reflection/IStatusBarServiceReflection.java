/*
 * Turns a Binder handle into the hidden status bar service interface with the stub's static
 * asInterface, then calls collapsePanels on the result. collapsePanels relies on getInstance, and
 * both repeat their class and method lookups on each call.
 */
package com.android.internal.statusbar.reflection;

import android.os.IBinder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class IStatusBarServiceReflection {
	
	private static final String STUB_FULL_NAME = "com.android.internal.statusbar.IStatusBarService$Stub";
	
    public static Object getInstance(IBinder iBinder) 
    		throws ClassNotFoundException, NoSuchMethodException, 
    		SecurityException, IllegalAccessException, 
    		IllegalArgumentException, InvocationTargetException {
    	
    	Class<?> mClass = Class.forName(STUB_FULL_NAME);
    	Method mMethod = mClass.getMethod("asInterface", new Class[] {IBinder.class});
    	
    	return mMethod.invoke(null, new Object[] {iBinder});

    }
    
    public static void collapsePanels(IBinder iBinder) 
    		throws ClassNotFoundException, NoSuchMethodException, 
    		SecurityException, IllegalAccessException, 
    		IllegalArgumentException, InvocationTargetException {
    	
    	Object mStatusBarService = getInstance(iBinder);
        if (mStatusBarService != null) {
            // The method is looked up on the runtime class of the returned object, so inherited
            // public methods are found too. A null result from asInterface skips the call without
            // any error.
            Class<?> mClass = mStatusBarService.getClass();
            Method collapsePanelsMethod = mClass.getMethod("collapsePanels", new Class[] {});
                        
            collapsePanelsMethod.invoke(mStatusBarService, new Object[] {});
        }
    }
}
