/*
 * Turns a binder into a client certificate manager interface by reflectively calling the static
 * asInterface method on the nested Stub class, then calls query methods on the returned object by
 * name. Each query method calls getInstance first, so every call resolves its own proxy from the
 * binder. If asInterface yields null, the query returns its default (null or false) without
 * invoking anything. Reflection failures, and exceptions thrown inside an invoked method wrapped
 * in InvocationTargetException, go to the caller.
 */
package com.samsung.android.knox.keystore.reflection;

import android.os.IBinder;

import com.samsung.android.knox.ContextInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class IClientCertificateManagerReflection {

	/**
	 * Full name of  IClientCertificateManager.Stub
	 */
	private static final String STUB_FULL_NAME = "com.samsung.android.knox.keystore.IClientCertificateManager$Stub";

	private static final boolean BOOLEAN_DEFAULT_VALUE = false;

	private static final String STRING_DEFAULT_VALUE = null;

	public static Object getInstance(IBinder IBinder) throws ClassNotFoundException, NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// The dollar sign is the binary name of a nested class, which is the form Class.forName
		// needs.
		Class<?> Stub = Class.forName(STUB_FULL_NAME);
		Method mMethod = Stub.getMethod("asInterface", IBinder.class);

		// asInterface is static, so invoke gets a null target.
		Object mIClientCertificateManager = mMethod.invoke(null, IBinder);
		
		return mIClientCertificateManager;
	}

	public static String getCCMVersion(IBinder binder) throws ClassNotFoundException, NoSuchMethodException,
			SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		String mCCMVersion = STRING_DEFAULT_VALUE;
		Object mIClientCertificateManager = getInstance(binder);
		// A null interface skips the call and leaves the null default in place.
		if ( mIClientCertificateManager != null) {
			Class<?> mClass = mIClientCertificateManager.getClass();
            Method mMethod = mClass.getMethod("getCCMVersion");
            mCCMVersion = (String)mMethod.invoke(mIClientCertificateManager);
		}
		
		return mCCMVersion;
	}

	
	public static boolean isCCMEmptyForKeyChain(IBinder binder , ContextInfo cxtInfo) throws ClassNotFoundException,
			NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		boolean mCCMVersion = BOOLEAN_DEFAULT_VALUE;
		Object mIClientCertificateManager = getInstance(binder);
		if ( mIClientCertificateManager != null) {
			Class<?> mClass =   mIClientCertificateManager.getClass();
            Method mMethod = mClass.getMethod("isCCMEmptyForKeyChain", ContextInfo.class);
            // The cast unboxes the Boolean that invoke returns into a primitive.
            mCCMVersion = (boolean)mMethod.invoke(mIClientCertificateManager, cxtInfo);			
		}
		
		return mCCMVersion;
	}
	
}
