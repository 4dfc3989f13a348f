/*
 * Reads public static constants of Intent by field name and calls Intent.getExtra, all through
 * reflection. Static fields are read with a null receiver.
 */
package android.content.reflection;

import android.content.Intent;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 리플렉션
 */
public class IntentReflection {

	private static final String INTENT_FULL_NAME = "android.content.Intent";

	@SuppressWarnings("rawtypes")
	public static String getStringFieldValue(String fieldName) throws ClassNotFoundException, NoSuchFieldException,
			IllegalAccessException, IllegalArgumentException {
		Class intentCls = Class.forName(INTENT_FULL_NAME);
		return (String) intentCls.getField(fieldName).get(null);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static int getFLAG_RECEIVER_REGISTERED_ONLY_BEFORE_BOOT() throws ClassNotFoundException, NoSuchFieldException,
	IllegalAccessException, IllegalArgumentException {
		Class<?> mCls = Class.forName(INTENT_FULL_NAME);
		Field mField = mCls.getField("FLAG_RECEIVER_REGISTERED_ONLY_BEFORE_BOOT");
		// getInt reads the field as a primitive int; the boxing from Integer.valueOf is undone by
		// the int return type.
		return Integer.valueOf(mField.getInt(null));
	}

	public static Object getExtra(Intent mIntent, String name) throws NoSuchMethodException, SecurityException,
	IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Object extra = null;
		// A null intent skips the lookup and yields null, the same value returned when the extra
		// is absent.
		if (mIntent != null) {
			Class<?> mClass = mIntent.getClass();
			Method mMethod = mClass.getMethod("getExtra", String.class);
			extra = mMethod.invoke(mIntent, name);
		}
		return extra;
	}
}
