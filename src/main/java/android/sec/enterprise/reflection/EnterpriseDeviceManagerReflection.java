/*
 * Gets the enterprise device manager instance by reflection and, from it, its application policy
 * object, which is the mAppPolicy that ApplicationPolicyReflection takes. getApplicationPolicy
 * returns null when given null.
 */
package android.sec.enterprise.reflection;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EnterpriseDeviceManagerReflection 
{
	private static final String ENTERPRISE_DEVICE_MANAGER_FULL_NAME = "android.sec.enterprise.EnterpriseDeviceManager";
	
	public static Object getInstance(Context context) 
				throws ClassNotFoundException, NoSuchMethodException, SecurityException, 
							IllegalAccessException, IllegalArgumentException, InvocationTargetException
	{		
		Class<?> mClass = Class.forName(ENTERPRISE_DEVICE_MANAGER_FULL_NAME);
		Method mMethod = mClass.getMethod("getInstance");
		
		// context is used only as the invoke target. Method.invoke ignores the target for a static
		// method; for an instance method the target must be an object of that class.
		return mMethod.invoke(context);		
	}
	
	public static Object getApplicationPolicy(Object mEdm) 
			throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
			InvocationTargetException
    {
		Object mResult = null;
		if (mEdm != null)
		{
			Class<?> mClass = mEdm.getClass();		
			Method mMethod = mClass.getMethod("getApplicationPolicy");
			
			mResult = mMethod.invoke(mEdm);
		}
		
		return mResult;
    } 
	
}
