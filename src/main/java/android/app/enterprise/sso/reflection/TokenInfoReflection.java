/*
 * Creates a TokenInfo through its public no-argument constructor and reads its response Bundle,
 * both by reflection, so the object is only ever handled as a plain Object.
 */
package android.app.enterprise.sso.reflection;

import android.os.Bundle;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TokenInfoReflection {

	private static final String TOKEN_INFO_FULL_NAME = "android.app.enterprise.sso.TokenInfo";

	public static Object getInstance() throws ClassNotFoundException,
			NoSuchMethodException, SecurityException, InstantiationException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {

		Object tokenInfo;
		Class<?> mClass = Class.forName(TOKEN_INFO_FULL_NAME);
		// getConstructor with no types finds only a public zero-argument constructor and otherwise
		// throws NoSuchMethodException.
		Constructor<?> mConstructor = mClass.getConstructor();
		tokenInfo = mConstructor.newInstance();

		return tokenInfo;
	}

	public static Bundle getResponseBundle(Object tokenInfo)
			throws InvocationTargetException, NoSuchMethodException,
			SecurityException, IllegalAccessException, IllegalArgumentException {
		Bundle result = null;
		// A null token yields a null Bundle without any lookup.
		if (tokenInfo != null) {
			Method mMethod = tokenInfo.getClass().getMethod("getResponseBundle");
			result = (Bundle) mMethod.invoke(tokenInfo);
		}
		return result;
	}

}
