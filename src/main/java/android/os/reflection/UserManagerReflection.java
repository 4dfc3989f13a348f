/*
 * Looks up getUserInfo(int) on the manager's runtime class and invokes it with the given id.
 * Callers reach the result's contents by casting it or by further reflection.
 */
package android.os.reflection;

import android.os.UserManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UserManagerReflection {
	
	// Returns the UserInfo object of the given user as a plain Object
	public static Object getUserInfo(UserManager mUserManager, int mUserHandle) throws NoSuchMethodException, SecurityException, 
	IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        final Class<?> mClass = mUserManager.getClass();
        final Method mMethod = mClass.getMethod("getUserInfo", new Class[] { int.class });
        return mMethod.invoke(mUserManager, mUserHandle);
	}
}
