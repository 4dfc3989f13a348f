/*
 * Calls two lookups on an application policy object obtained elsewhere, reading the stored
 * application name or the icon bytes for a package and user. The methods are found on the object's
 * runtime class, so the object is passed as a plain Object. A null policy makes either call return
 * null without any reflection.
 */
package android.sec.enterprise.reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ApplicationPolicyReflection
{
	private static final String APP_POLICY_FULL_NAME = "android.sec.enterprise.ApplicationPolicy";
	
	public static String getApplicationNameFromDb(Object mAppPolicy, String packageName, int userId) 
			throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
			InvocationTargetException
	{
		String mResult = null;
		if(mAppPolicy != null)
		{
			Class<?> mClass = mAppPolicy.getClass();
			Method mMethod = mClass.getMethod("getApplicationNameFromDb", String.class, int.class);
			
			// A null result from the platform method passes through the String cast unchanged.
			mResult = (String)mMethod.invoke(mAppPolicy, packageName, userId);
		}
		
		return mResult;
	}
	
	public static byte[] getApplicationIconFromDb(Object mAppPolicy, String packageName, int userId) 
			throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
			InvocationTargetException
	{
		byte[] mResult = null;
		if(mAppPolicy != null)
		{
			Class<?> mClass = mAppPolicy.getClass();
			Method mMethod = mClass.getMethod("getApplicationIconFromDb", String.class, int.class);
			
			// The icon comes back as the raw byte array returned by the platform method, or null.
			mResult = (byte[])mMethod.invoke(mAppPolicy, packageName, userId);
		}
		
		return mResult;
	}
}
