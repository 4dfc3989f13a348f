/*
 * Registers a content observer for a specific user handle. The four-argument
 * registerContentObserver overload is looked up by reflection on the resolver's runtime class and
 * then invoked on that resolver.
 */
package android.content.reflection;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 리플렉션
 */
public class ContentResolverReflection {

	public static void registerContentObserver(ContentResolver mContentResolver, Uri mUri,
		boolean mNotifyForDescendents, ContentObserver mObserver, int mUserHandle) throws NoSuchMethodException,
		SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Class<?> mClass = mContentResolver.getClass();
		// getMethod finds only public methods, inherited ones included; if this overload is
		// absent, NoSuchMethodException propagates to the caller.
		Method mMethod = mClass.getMethod("registerContentObserver", Uri.class, boolean.class, ContentObserver.class, int.class);
		mMethod.invoke(mContentResolver, mUri, mNotifyForDescendents, mObserver, mUserHandle);
	}
}
