/*
 * Wraps each call to a credential service through reflection. Every public call method first turns
 * the binder into a service object via the Stub's static asInterface, then looks up the named
 * method on that object's runtime class and invokes it. Each wrapper starts from a null result and
 * returns it unchanged when asInterface yields null, so null means either no service object or a
 * null reply. Nothing is cached, so every call repeats the class load and both lookups. Failures
 * thrown by the remote method arrive wrapped in InvocationTargetException, as Method.invoke does
 * for any target exception.
 */
package com.sec.enterprise.knox.ucm.core.reflection;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class IUcmServiceReflection {
	
	private static final String STUB_FULL_NAME = "com.samsung.android.knox.ucm.core.IUcmService$Stub";
	/**
	 * Null default for string results, returned by getKeyguardStorageForCurrentUser when no
	 * service object is obtained.
	 */
	private static final String STRING_DEFAULT_VALUE = null;
	
	public static Object getInstance (IBinder binder) throws ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Class<?> iUcmServiceClazz = Class.forName(STUB_FULL_NAME);
        // getMethod needs the exact parameter types, so asInterface is matched as taking one
        // IBinder; it is static, hence the null target passed to invoke.
        Method asInterface = iUcmServiceClazz.getMethod("asInterface", IBinder.class);
        Object iUcmServiceObj = asInterface.invoke(null, binder);
		
		return iUcmServiceObj;
	}
	
	public static String getKeyguardStorageForCurrentUser(IBinder binder, int containerId) throws RemoteException, ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Object iUcmServiceObject = getInstance(binder);
		String keyguardStorage = STRING_DEFAULT_VALUE;
		
		if (iUcmServiceObject != null) {
			Class<?> iUcmServiceClazz = iUcmServiceObject.getClass();
			
			// int.class, not Integer.class, matches a primitive int parameter; invoke autoboxes
			// containerId and unboxes it for the call.
			Method getKeyguardStorageForCurrentUser = iUcmServiceClazz.getMethod("getKeyguardStorageForCurrentUser", int.class);
			keyguardStorage = (String)getKeyguardStorageForCurrentUser.invoke(iUcmServiceObject, containerId);
		}
		
		return keyguardStorage;
	}

	public static Bundle getAgentInfo(IBinder binder, String csName) throws ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Object iUcmServiceObject = getInstance(binder);
		Bundle agentInfo = null;
		
		if (iUcmServiceObject != null) {
			Class<?> iUcmServiceClazz = iUcmServiceObject.getClass();
			
			Method getAgentInfo = iUcmServiceClazz.getMethod("getAgentInfo", String.class);
			agentInfo = (Bundle)getAgentInfo.invoke(iUcmServiceObject, csName);
		}
		
		return agentInfo;
	}

	public static Bundle generateKeyguardPassword(IBinder binder, int quality, String pwd, Bundle params) throws RemoteException, ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Object iUcmServiceObject = getInstance(binder);
		Bundle returnData = null;
		
		if (iUcmServiceObject != null) {
			Class<?> iUcmServiceClazz = iUcmServiceObject.getClass();
			
			// The parameter types must match the remote signature in order and type; a mismatch
			// throws NoSuchMethodException before any call is made.
			Method generateKeyguardPassword = iUcmServiceClazz.getMethod("generateKeyguardPassword", int.class, String.class, Bundle.class);
			returnData = (Bundle)generateKeyguardPassword.invoke(iUcmServiceObject, quality, pwd, params);
		}
		
		return returnData;
	
	}

	public static Bundle verifyPin(IBinder binder, int lockTypeToUnlock, String csName, String pin, Bundle params) throws RemoteException, ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Object iUcmServiceObject = getInstance(binder);
		Bundle returnData = null;

		if (iUcmServiceObject != null) {
			Class<?> iUcmServiceClazz = iUcmServiceObject.getClass();

			Method verifyPin = iUcmServiceClazz.getMethod("verifyPin", int.class, String.class, String.class, Bundle.class);
			// Arguments go in the same order as the types listed on the line above; the cast
			// throws ClassCastException if the reply is not a Bundle.
			returnData = (Bundle)verifyPin.invoke(iUcmServiceObject, lockTypeToUnlock, csName, pin, params);
		}

		return returnData;

	}

	public static Bundle verifyPuk(IBinder binder, String csName, String puk, String newPin) throws ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Object iUcmServiceObject = getInstance(binder);
		Bundle returnData = null;

		if (iUcmServiceObject != null) {
			Class<?> iUcmServiceClazz = iUcmServiceObject.getClass();

			Method verifyPuk = iUcmServiceClazz.getMethod("verifyPuk", String.class, String.class, String.class);
			returnData = (Bundle)verifyPuk.invoke(iUcmServiceObject, csName, puk, newPin);
		}

		return returnData;
	}

	public static Bundle getStatus(IBinder binder, String csName) throws RemoteException, ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Object iUcmServiceObject = getInstance(binder);
		Bundle returnData = null;
		
		if (iUcmServiceObject != null) {
			Class<?> iUcmServiceClazz = iUcmServiceObject.getClass();
			
			Method getStatus = iUcmServiceClazz.getMethod("getStatus", String.class);
			returnData = (Bundle)getStatus.invoke(iUcmServiceObject, csName);
		}
		
		return returnData;
	}
}
