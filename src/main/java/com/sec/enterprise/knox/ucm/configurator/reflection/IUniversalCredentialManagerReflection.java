/*
 * Reaches a credential-manager service only through reflection. getInstance loads the named Stub
 * class and passes the binder to its static asInterface method.
 * getEnforcedCredentialStorageForLockTypeAsUser reuses getInstance, then invokes the storage query
 * by name on the returned object and returns null when there is no object.
 */
package com.sec.enterprise.knox.ucm.configurator.reflection;

import android.os.IBinder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class IUniversalCredentialManagerReflection {
	
	/**
	 * Binary name of a nested class; Class.forName needs the '$' separator, and throws
	 * ClassNotFoundException if the class is absent at runtime.
	 */
	private static final String STUB_FULL_NAME = "com.sec.enterprise.knox.ucm.configurator.IUniversalCredentialManager$Stub";
	
	public static Object getInstance (IBinder binder) throws ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Class<?> iUniversalCredentialManagerStubClazz = Class.forName(STUB_FULL_NAME);
        Method asInterface = iUniversalCredentialManagerStubClazz.getMethod("asInterface", IBinder.class);
        Object iUniversalCredentialManagerObj = asInterface.invoke(null, binder);
		
		return iUniversalCredentialManagerObj;
	}

	public static Object getEnforcedCredentialStorageForLockTypeAsUser(IBinder binder, int lockType) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, ClassNotFoundException {
		Object iUniversalCredentialManagerObj = getInstance(binder);
		String currentEnforcedStorageType = null;

		if (iUniversalCredentialManagerObj != null) {
			Class<?> iUniversalCredentialManagerClazz = iUniversalCredentialManagerObj.getClass();
			
			// The lookup uses the returned object's runtime class, and int.class is needed to
			// match a primitive int parameter.
			Method getEnforcedCredentialStorageForLockTypeAsUser = iUniversalCredentialManagerClazz.getMethod("getEnforcedCredentialStorageForLockTypeAsUser", int.class);
			currentEnforcedStorageType = (String)getEnforcedCredentialStorageForLockTypeAsUser.invoke(iUniversalCredentialManagerObj, lockType);
		}
		
		return currentEnforcedStorageType;
	}
	
}
