/*
 * Drives a migration-state service through reflection. getInstance converts the binder with the
 * Stub's static asInterface. The other two methods call getInstance, then invoke a no-argument
 * method by name on the result. getMigrationCurrentState reads the state as an int, while
 * finishMigration discards any result.
 */
package com.sec.knox.containeragent.migrationstate.reflection;

import android.os.IBinder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class IMigrationRemoteServiceReflection {
	
	private static final String STUB_FULL_NAME = "com.sec.knox.containeragent.migrationstate.IMigrationRemoteService$Stub";
	/**
	 * Returned when no service object is obtained, so it cannot be told apart from a service that
	 * itself reports -1.
	 */
	private static final int INTEGER_DEFAULT_VALUE = -1;
	
	public static Object getInstance (IBinder binder) throws ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Class<?> IMigrationRemoteServiceClazz = Class.forName(STUB_FULL_NAME);
        Method asInterface = IMigrationRemoteServiceClazz.getMethod("asInterface", IBinder.class);
        Object iMigrationRemoteServiceObj = asInterface.invoke(null, binder);
		
		return iMigrationRemoteServiceObj;
	}
	
	public static int getMigrationCurrentState(IBinder binder) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, ClassNotFoundException {
		int mCurrentState = INTEGER_DEFAULT_VALUE;
		
		Object iMigrationRemoteServiceObj = getInstance (binder);
		if ( iMigrationRemoteServiceObj != null) {
			Class<?> IMigrationRemoteServiceClazz = iMigrationRemoteServiceObj.getClass();
			
			Method getMigrationCurrentState = IMigrationRemoteServiceClazz.getMethod("getMigrationCurrentState");
			// The reply is cast to Integer and unboxed into an int; a null reply would throw
			// NullPointerException here.
			mCurrentState = (Integer)getMigrationCurrentState.invoke(iMigrationRemoteServiceObj);
		}
		
		return mCurrentState;
	}

	public static void finishMigration(IBinder binder) throws ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Object iMigrationRemoteServiceObj = getInstance (binder);
		
		if ( iMigrationRemoteServiceObj != null) {
			Class<?> IMigrationRemoteServiceClazz = iMigrationRemoteServiceObj.getClass();
			
			Method finishMigration = IMigrationRemoteServiceClazz.getMethod("finishMigration");
			// Nothing is invoked when asInterface yields null, so the method returns quietly in
			// that case.
			finishMigration.invoke(iMigrationRemoteServiceObj);
		}		
	}

}
