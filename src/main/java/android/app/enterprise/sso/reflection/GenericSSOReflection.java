/*
 * Wraps the GenericSSO API by reflection: getInstance calls its static getInstance(Context) to
 * obtain the object, which callers then pass into the other methods. Each of those looks up a
 * public method on the object's runtime class and invokes it; when handed null they skip the call
 * and return null, false, or nothing.
 */
package android.app.enterprise.sso.reflection;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GenericSSOReflection {

	private static final String GENERIC_SSO_FULL_NAME = "android.app.enterprise.sso.GenericSSO";
	/**
	 * Returned by isNetworkAuthenticationEnforced when it has no object to ask.
	 */
	private static final boolean BOOLEAN_DEFAULT_VALUE=false;

	public static Object getInstance(Context mContext)
			throws ClassNotFoundException, NoSuchMethodException,
			SecurityException, InstantiationException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {

		Object mGenericSSO;
		Class<?> mClass = Class.forName(GENERIC_SSO_FULL_NAME);
		Method mMethod = mClass.getMethod("getInstance", Context.class);
		// The factory method is static, hence the null receiver; its result is returned as is.
		mGenericSSO = mMethod.invoke(null, mContext);

		return mGenericSSO;
	}

	public static Object getAuthenticationConfig(
			Object mGenericSSO)
			throws NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
        Object result = null ;
		if(mGenericSSO!=null){
			Class<?> mClass = mGenericSSO.getClass();
			Method mMethod = mClass
				.getMethod("getAuthenticationConfig");

		    result = mMethod.invoke(mGenericSSO);
		}
		return result;
	}

	public static boolean isNetworkAuthenticationEnforced(
			Object mGenericSSO)
			throws NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
        boolean result = BOOLEAN_DEFAULT_VALUE;
		if(mGenericSSO!=null){
			Method mMethod = mGenericSSO.getClass().getMethod("isNetworkAuthenticationEnforced");
			
			// The boxed Boolean from invoke is unboxed by the cast.
			result = (boolean) mMethod.invoke(mGenericSSO);
		}
		return result;
	}
	
	public static void validateUserAuthentication(
			Object mGenericSSO,String userName, String password)
			throws NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		
		if(mGenericSSO!=null){
			Class<?> mClass = mGenericSSO.getClass();
			Method mMethod = mClass.getMethod("validateUserAuthentication", String.class, String.class);
			 // Any value the target returns is dropped; an exception it throws surfaces here
			 // wrapped in InvocationTargetException.
			 mMethod.invoke(mGenericSSO,userName,password);	
		}
		
	}
	
	public static Object verifyUserAuthentication(
			Object mGenericSSO,String userName, String password)
			throws NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		Object result = null;
		if(mGenericSSO!=null){
			Class<?> mClass = mGenericSSO.getClass();
			Method mMethod = mClass.getMethod("verifyUserAuthentication", String.class, String.class);
			// The result is returned as an untyped Object, so callers must know its real type.
			result=  mMethod.invoke(mGenericSSO,userName,password);
		}
		return result;
	}

}
