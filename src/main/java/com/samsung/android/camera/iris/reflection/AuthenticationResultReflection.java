/*
 * Fetches the crypto object from an authentication result by calling its public no-argument
 * getCryptoObject reflectively.
 */
package com.samsung.android.camera.iris.reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AuthenticationResultReflection {

	/**
	 * Reference to AuthenticationResult class
	 */
	private static final String AUTHENTICATION_RESULT_FULL_NAME = "com.samsung.android.camera.iris.SemIrisManager$AuthenticationResult";

	public static Object getCryptoObject(Object result)throws NoSuchMethodException, SecurityException, IllegalAccessException, ClassNotFoundException, IllegalArgumentException, InvocationTargetException {

		Object cryptoObject = null;

		// A null result returns null. Otherwise the method is looked up on the result's runtime
		// class, so only public methods are found.
		if(result != null){
			Class<?>  mClass =  result.getClass();
					
			Method mMethod = mClass.getMethod("getCryptoObject");
			cryptoObject = mMethod.invoke(result);
		}

		return cryptoObject;

	}

}
