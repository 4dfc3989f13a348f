/*
 * Wraps Context operations that take a user or user handle. Most methods resolve the target method
 * by name on the context's runtime class at each call, invoke it and cast the result.
 * startActivityAsUser and getUserId call the Context method directly even though they declare
 * reflection exceptions. getStringFieldValue reads a public static String constant of Context by
 * its field name.
 */
package android.content.reflection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.UserHandle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 리플렉션
 */
public class ContextReflection {

	private static final String CONTEXT_FULL_NAME = "android.content.Context";

	public static Context createPackageContextAsUser(Context mContext, String mPackageName, int mFlags, UserHandle mUser)
			throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		Class<?> mClass = mContext.getClass();
		// The flags are matched against the primitive int parameter and passed through unchanged.
		Method mMethod = mClass.getMethod("createPackageContextAsUser", String.class, int.class, UserHandle.class);
		return (Context) mMethod.invoke(mContext, mPackageName, mFlags, mUser);
	}

	public static void startActivityAsUser(Context mContext, Intent mIntent, UserHandle mUser) throws NoSuchMethodException,
			SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		mContext.startActivityAsUser(mIntent, mUser);
	}

	public static Intent semRegisterReceiverAsUser(Context mContext, BroadcastReceiver mBroadcastReceiver,
			UserHandle mUserhHandle, IntentFilter mIntentFilter, String mBroadcastPermission, Handler mScheduler)
			throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		Class<?> mClass = mContext.getClass();
		Method mMethod = mClass.getMethod("semRegisterReceiverAsUser", BroadcastReceiver.class, UserHandle.class,
				IntentFilter.class, String.class, Handler.class);
		// Whatever the invoked method returns is cast to Intent, so a null result passes through
		// as null.
		return (Intent) mMethod.invoke(mContext, mBroadcastReceiver, mUserhHandle, mIntentFilter, mBroadcastPermission,
				mScheduler);
	}

	public static boolean bindServiceAsUser(Context mContext, Intent mIntet, ServiceConnection mConnection, int mFlags,
			UserHandle mUser) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		Class<?> mClass = mContext.getClass();
		Method mMethod = mClass.getMethod("bindServiceAsUser", Intent.class, ServiceConnection.class, int.class,
				UserHandle.class);
		// invoke returns the boolean boxed as a Boolean, which is unboxed here for the primitive
		// return type.
		return (Boolean) mMethod.invoke(mContext, mIntet, mConnection, mFlags, mUser);
	}

	public static int getUserId(Context mContext) throws NoSuchMethodException, SecurityException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {
		return mContext.getUserId();
	}

	public static String getStringFieldValue(String mFieldName) throws ClassNotFoundException, NoSuchFieldException,
			IllegalAccessException, IllegalArgumentException {
		Class<?> mClass = Class.forName(CONTEXT_FULL_NAME);
		// get(null) works because the field is static. An unknown name throws
		// NoSuchFieldException, and a field that does not hold a String fails the cast with
		// ClassCastException.
		return (String) mClass.getField(mFieldName).get(null);
	}
}
