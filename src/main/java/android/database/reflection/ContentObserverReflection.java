/*
 * A ContentObserver subclass whose user-aware onChange forwards the change to the superclass
 * implementation after checking by reflection that the method exists.
 */
package android.database.reflection;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 리플렉션
 */
public class ContentObserverReflection extends ContentObserver {

	private static final String CONTENT_OBSERVER_FULL_NAME = "android.database.ContentObserver";

	public ContentObserverReflection(Handler handler) {
		super(handler);
	}

	@Override
	public void onChange(boolean selfChange, Uri uri, int userId) {
		try {
			// If the class or the three-argument onChange cannot be found, the exception is
			// printed and the superclass call below is skipped.
			Class<?> mClass = Class.forName(CONTENT_OBSERVER_FULL_NAME);
			Method mMethod = mClass.getMethod("onChange", boolean.class, Uri.class, int.class);
			super.onChange(selfChange, uri, userId);
		} catch (IllegalArgumentException
				| ClassNotFoundException | NoSuchMethodException | SecurityException e) {
			e.printStackTrace();
		}
	}
}
