/*
 * Gets the platform KeyStore instance by reflection and asks it whether its storage is hardware
 * backed or holds no entries. getInstance supplies the object that the other two calls take. Both
 * calls return false for a null store, so a missing store looks the same as a real false answer.
 */
package android.security.reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class KeyStoreReflection
{
	private static final String KEY_STORE_FULL_NAME = "android.security.KeyStore";
	
	public static Object getInstance() 
			throws ClassNotFoundException, NoSuchMethodException, SecurityException, 
						IllegalAccessException, IllegalArgumentException, InvocationTargetException
	{
		Class<?> mClass = Class.forName(KEY_STORE_FULL_NAME);
		
		Method mMethod = mClass.getMethod("getInstance");
		
		// getInstance is called as a static method, so the invoke target is null.
		return mMethod.invoke(null);		
	}
	

    public static boolean isHardwareBacked(Object mKeyStore) 
			throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
			InvocationTargetException
    {
		boolean mResult = false;
		if (mKeyStore != null)
		{
			Class<?> mClass = mKeyStore.getClass();		
			Method mMethod = mClass.getMethod("isHardwareBacked");
			
			// The platform method's Boolean result is unboxed on assignment.
			mResult = (Boolean)mMethod.invoke(mKeyStore);
		}
		
		return mResult;
    }
    
    public static boolean isEmpty(Object mKeyStore) 
			throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
			InvocationTargetException
    {
		boolean mResult = false;
		if (mKeyStore != null)
		{
			Class<?> mClass = mKeyStore.getClass();		
			Method mMethod = mClass.getMethod("isEmpty");
			
			// The lookup uses the store's runtime class, so only a public no-argument isEmpty is
			// found.
			mResult = (Boolean)mMethod.invoke(mKeyStore);
		}
		
		return mResult;
    }    
}
