package android.content.pm.reflection;

import android.content.pm.IPackageInstallObserver2;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.RemoteException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Calls IPackageManager through the proxy its Stub makes from the "package" binder. A null binder
 * gives a null proxy, and then the calls do nothing and return null. A RemoteException from the
 * call reaches callers wrapped in InvocationTargetException.
 */
public class IPackageManagerReflection {

	private static final String STUB_FULL_NAME = "android.content.pm.IPackageManager$Stub";

	private static Object getInstance(IBinder mIBinder) throws ClassNotFoundException, NoSuchMethodException,
	SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// asInterface is static, so invoke is given a null receiver.
		Class<?> mClass = Class.forName(STUB_FULL_NAME);
		Method mMethod = mClass.getMethod("asInterface", IBinder.class);
		return mMethod.invoke(null, mIBinder);
	}

	public static PackageInfo getPackageInfo(IBinder mIBinder, String packageName, int flags, int userId)
			throws RemoteException, ClassNotFoundException, NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		PackageInfo result = null;
		Object mIPackageManager = getInstance(mIBinder);
		if (mIPackageManager != null) {
			// The flags are a long since API level 33.
			Method mMethod = mIPackageManager.getClass().getMethod("getPackageInfo", String.class, long.class, int.class);
			result = (PackageInfo) mMethod.invoke(mIPackageManager, packageName, (long) flags, userId);
		}
		return result;
	}

	public static void installExistingPackageAsUser(IBinder mIBinder, String packageName, int userId)
			throws RemoteException, ClassNotFoundException, NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Object mIPackageManager = getInstance(mIBinder);
		if (mIPackageManager != null) {
			// (packageName, userId, installFlags, installReason, whiteListedPermissions): no flags,
			// reason unknown, and null keeps the default permissions.
			Method mMethod = mIPackageManager.getClass().getMethod("installExistingPackageAsUser",
					String.class, int.class, int.class, int.class, List.class);
			mMethod.invoke(mIPackageManager, packageName, userId, 0, 0, null);
		}
	}

	/**
	 * The observer hears the result through onPackageInstalled. Frameworks without this method
	 * throw NoSuchMethodException.
	 */
	public static void installPackageAsUser(IBinder mIBinder, String originPath, IPackageInstallObserver2 observer,
			int flags, String installerPackageName, int userId) throws RemoteException, ClassNotFoundException,
			NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		Object mIPackageManager = getInstance(mIBinder);
		if (mIPackageManager != null) {
			Method mMethod = mIPackageManager.getClass().getMethod("installPackageAsUser", String.class,
					IPackageInstallObserver2.class, int.class, String.class, int.class);
			mMethod.invoke(mIPackageManager, originPath, observer, flags, installerPackageName, userId);
		}
	}
}
