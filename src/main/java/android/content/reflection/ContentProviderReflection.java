/*
 * Calls the static ContentProvider.maybeAddUserId(Uri, int) by reflection and returns its Uri. The
 * class and method are looked up by name on every call, and any lookup failure reaches the caller
 * as a checked exception.
 */
package android.content.reflection;

import android.net.Uri;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 리플렉션
 */
public class ContentProviderReflection {

	public static Uri maybeAddUserId(Uri uri, int userId) throws ClassNotFoundException, NoSuchMethodException,
	SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Class<?> cname = Class.forName("android.content.ContentProvider");
		Method method = cname.getMethod("maybeAddUserId", Uri.class, int.class);
		// The receiver is null because the target method is static; the raw result is cast to Uri.
		return (Uri) method.invoke(null, uri, userId);
	}
}
