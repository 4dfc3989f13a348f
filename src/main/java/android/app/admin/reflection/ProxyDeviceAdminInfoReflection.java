/*
 * Reads the ComponentName held by a ProxyDeviceAdminInfo object that is passed in as a plain
 * Object.
 */
package android.app.admin.reflection;

import android.content.ComponentName;

import java.lang.reflect.InvocationTargetException;

public class ProxyDeviceAdminInfoReflection {

	private static final String PROXY_DEVICE_ADMIN_FULL_NAME = "android.app.admin.ProxyDeviceAdminInfo";

	public static ComponentName getComponent(Object mProxyDeviceAdminInfo)
			throws ClassNotFoundException, NoSuchMethodException,
			SecurityException, IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {

		ComponentName componentName;

		Class<?> mClass = Class.forName(PROXY_DEVICE_ADMIN_FULL_NAME);
		// A null argument list counts as no arguments for invoke; an object that is not an
		// instance of the named class makes invoke throw IllegalArgumentException.
		componentName = (ComponentName) mClass.getMethod("getComponent")
				.invoke(mProxyDeviceAdminInfo, null);

		return componentName;
	}

}
