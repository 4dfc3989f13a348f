/*
 * Reaches persona policy operations through reflection. getInstance asks the given
 * SemPersonaManager for a policy service object by name. The three queries that take the manager
 * fetch that service again on each call and return false when it is null. Methods that take the
 * service object directly do nothing, or return false or null, when it is null. The static helpers
 * load PersonaPolicyManager by name and call its static members. Each reflective call looks a
 * method up on the runtime class by its exact parameter types, so a missing method surfaces as
 * NoSuchMethodException.
 */
package android.os.reflection;

import com.samsung.android.knox.SemPersonaManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;

public class PersonaPolicyManagerReflection {
	private static final String PERSONA_POLICY_MANAGER_FULL_NAME = "android.os.PersonaPolicyManager";
	/**
	 * Result of the boolean queries when no service object is found.
	 */
	private static final boolean BOOLEAN_DEFAULT_VALUE = false;

	public static Object getInstance(SemPersonaManager mPersona, String personaPolicyService) throws NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		final Class<?> cname = mPersona.getClass();

		// method declaration : public IBinder getPersonaService(String serviceName) {
		final Method method = cname.getMethod("getPersonaService", new Class[] { String.class });
		// The service object is returned as invoke gives it and may be null; the queries below
		// treat null as no service.
		final Object isFMService = method.invoke(mPersona, personaPolicyService);
		return isFMService;
	}

	public static boolean isMoveFilesToOwnerAllowed(SemPersonaManager mPersona, String personaPolicyService, int containerId) throws NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Object mObject = getInstance(mPersona, personaPolicyService);

		boolean ret = BOOLEAN_DEFAULT_VALUE;

		if (mObject != null) {
			final Class<?> mClass = mObject.getClass();
			final Method mMethod = mClass.getMethod("isMoveFilesToOwnerAllowed", new Class[] { int.class });
			// The boxed result from invoke is unboxed here. Nothing is cached, so each query
			// repeats both the service lookup and the method lookup.
			ret = (boolean) mMethod.invoke(mObject, containerId);
		}
		return ret;
	}
	
	public static boolean isMoveFilesToContainerAllowed(SemPersonaManager mPersona, String personaPolicyService, int knoxUserId) throws NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Object mObject = getInstance(mPersona, personaPolicyService);

		boolean ret = BOOLEAN_DEFAULT_VALUE;

		if (mObject != null) {
			final Class<?> mClass = mObject.getClass();
			final Method mMethod = mClass.getMethod("isMoveFilesToContainerAllowed", new Class[] { int.class });
			ret = (boolean) mMethod.invoke(mObject, knoxUserId);
		}
		return ret;
	}
	
	public static boolean getSwitchNotifEnabled(SemPersonaManager mPersona, String personaPolicyService, int PersonaId) throws NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Object mObject = getInstance(mPersona, personaPolicyService);

		boolean ret = BOOLEAN_DEFAULT_VALUE;

		if (mObject != null) {
			final Class<?> mClass = mObject.getClass();
			final Method mMethod = mClass.getMethod("getSwitchNotifEnabled", new Class[] { int.class });
			ret = (boolean) mMethod.invoke(mObject, PersonaId);
		}
		return ret;				
	}
	
	/**
	 * Takes the service object from the caller instead of fetching it, and returns null when that
	 * object is null.
	 */
	public static String getRCPDataPolicy(Object  mPersonaPolicyService,String appName, String policyProperty) throws NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		String value = null;
		if (mPersonaPolicyService != null) {
			final Class<?> mClass = mPersonaPolicyService.getClass();
			final Method mMethod = mClass.getMethod("getRCPDataPolicy", new Class[] { String.class, String.class });
			// The String comes back as the service returns it, so it may also be null.
			value = (String) mMethod.invoke(mPersonaPolicyService, appName, policyProperty);
		}
		return value;
	}
	
	public static boolean setRCPDataPolicy(Object  mPersonaPolicyService,String appName, String policyProperty,String value) throws NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// Stays false when the service is null; otherwise it holds the service's own boolean
		// answer.
		boolean result=false;
		if (mPersonaPolicyService != null) {
			final Class<?> mClass = mPersonaPolicyService.getClass();
			final Method mMethod = mClass.getMethod("setRCPDataPolicy", new Class[] { String.class, String.class, String.class });
			 result = (boolean) mMethod.invoke(mPersonaPolicyService, appName, policyProperty, value);
		}
        return result;
	}

	public static boolean isShareClipboardDataToOwnerAllowed(Object mPersonaPolicyService,int userId) throws NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		boolean result=false;
		if (mPersonaPolicyService != null) {
			final Class<?> mClass = mPersonaPolicyService.getClass();
			final Method mMethod = mClass.getMethod("isShareClipboardDataToOwnerAllowed", new Class[] { int.class });
			result = (boolean) mMethod.invoke(mPersonaPolicyService, userId);
		}
        return result;
	}
	
	// ------------------ services: mPersonaPolicyService.~ -----------------------------

	public static void setSwitchNotifEnabled(Object mPersonaPolicyService, int personaId, boolean value) throws NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// With a null service the setting is skipped without any error.
		if (mPersonaPolicyService != null) {
			final Class<?> mClass = mPersonaPolicyService.getClass();
			final Method mMethod = mClass.getMethod("setSwitchNotifEnabled", new Class[] { int.class, boolean.class });
			mMethod.invoke(mPersonaPolicyService, personaId, value);
		}	
	}
	
	public static void setPasswordLockPolicy(Object mPersonaPolicyService, int personaId, boolean value) throws NoSuchMethodException, SecurityException,
	IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		if (mPersonaPolicyService != null) {
			final Class<?> mClass = mPersonaPolicyService.getClass();
			final Method mMethod = mClass.getMethod("setPasswordLockPolicy", new Class[] { int.class, boolean.class });
			mMethod.invoke(mPersonaPolicyService, personaId, value);
		}
	}
	
	//-------------------- static methods ----------------------
	public static void getKnoxKeys(HashSet<String> outKeySet) throws NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException, ClassNotFoundException {
		final Class<?> mClass = Class.forName(PERSONA_POLICY_MANAGER_FULL_NAME);
		
		final Method mMethod = mClass.getMethod("getKnoxKeys", new Class[] { HashSet.class });
		// invoke with a null receiver calls the static getKnoxKeys. The caller's set is passed as
		// is, so whatever the method puts into it is visible to the caller.
		mMethod.invoke(null, outKeySet);
	}
	
	public static void getKnoxKeysToSecure(HashSet<String> outKeySet) throws NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException, ClassNotFoundException {
		final Class<?> mClass = Class.forName(PERSONA_POLICY_MANAGER_FULL_NAME);
		
		final Method mMethod = mClass.getMethod("getKnoxKeysToSecure", new Class[] { HashSet.class });
		// Same static call pattern, filling the caller's set through getKnoxKeysToSecure.
		mMethod.invoke(null, outKeySet);
	}
	
	public static String getFieldValue(String mFieldName) throws SecurityException,
			ClassNotFoundException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException {
		final Class<?> mClass = Class.forName(PERSONA_POLICY_MANAGER_FULL_NAME);
		// get(null) reads a public static field; a value that is not a String throws
		// ClassCastException.
		return (String) mClass.getField(mFieldName).get(null);
	}
	
	public static List<String> getSecureFolderPolicy(Object mPersonaPolicyManager, String key, int userId) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// A null manager throws NullPointerException here, because there is no null check.
		final Class<?> mClass = mPersonaPolicyManager.getClass();
		//List<String> getSecureFolderPolicy(String key, int userId)
		final Method mMethod = mClass.getMethod("getSecureFolderPolicy", new Class[] { String.class, int.class });
		// The cast is unchecked, so list elements are not verified as Strings until they are used.
		return (List<String>) mMethod.invoke(mPersonaPolicyManager, key, userId);
	}
	
	public static boolean setSecureFolderPolicy(Object mPersonaPolicyManager, String key, List<String> pkgList, int userId) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		final Class<?> mClass = mPersonaPolicyManager.getClass();
 		// boolean setSecureFolderPolicy(String key, List<String> pkgList, int userId)
		final Method mMethod = mClass.getMethod("setSecureFolderPolicy", new Class[] { String.class, List.class, int.class });
		// The boolean result arrives boxed from invoke and is cast to Boolean and unboxed.
		return ((java.lang.Boolean) mMethod.invoke(mPersonaPolicyManager, key, pkgList, userId)).booleanValue();
	}
}
