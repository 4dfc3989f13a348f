package android.content.pm.reflection;

public class PackageManagerReflection {

	private static final String PACKAGE_MANAGER_FULL_NAME = "android.content.pm.PackageManager";

	// field values
	public static int getIntegerFieldValue(String mFieldName) throws ClassNotFoundException, NoSuchFieldException,
	IllegalAccessException, IllegalArgumentException {
		final Class<?> mClass = Class.forName(PACKAGE_MANAGER_FULL_NAME);
		// The field must be public and static with an Integer value; hidden install flags are
		// public in the framework class.
		return (Integer) mClass.getField(mFieldName).get(null);
	}
}
