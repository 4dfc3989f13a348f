/*
 * Gives static access to UserHandle for user id lookups, building handles from an id, and reading
 * public static int fields by name.
 */
package android.os.reflection;

import android.os.UserHandle;

import java.lang.reflect.InvocationTargetException;

/**
 * Only getFieldValue and semGetIdentifier use reflection. The other methods call UserHandle directly
 * but still declare reflection exceptions, which callers must catch.
 */
public class UserHandleReflection {
	private static final String USER_HANDLE_FULL_NAME = "android.os.UserHandle";

	public static int semGetIdentifier(UserHandle mUserHandle) throws NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// semGetIdentifier is found with no parameters on the handle's runtime class and its boxed
		// result is unboxed; a null handle throws NullPointerException before any lookup.
		return (int) mUserHandle.getClass().getMethod("semGetIdentifier").invoke(mUserHandle);
	}
	
	public static int myUserId() throws ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException,
	IllegalArgumentException, InvocationTargetException {
		return UserHandle.myUserId();
	}

	public static UserHandle getUserHandle(int mUserId) throws ClassNotFoundException, NoSuchMethodException, SecurityException, 
	InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		return new UserHandle(mUserId);
	}

	public static int getFieldValue(String mFieldName) throws IllegalAccessException, IllegalArgumentException, 
	NoSuchFieldException, ClassNotFoundException {
		final Class<?> mClass = Class.forName(USER_HANDLE_FULL_NAME);
		// A non-static field makes get(null) throw NullPointerException, and a non-Integer value
		// throws ClassCastException.
		return (Integer) mClass.getField(mFieldName).get(null);
	}

	public static UserHandle of(int userId) throws ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException, 
	IllegalArgumentException, InvocationTargetException {
		return UserHandle.of(userId);
	}
}
