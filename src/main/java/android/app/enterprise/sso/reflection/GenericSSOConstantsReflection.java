/*
 * Reads public static constants of GenericSSOConstants by field name, as a String or as an int,
 * loading the class again on each call.
 */
package android.app.enterprise.sso.reflection;

public class GenericSSOConstantsReflection {

	private static final String GENERIC_SSO_CONSTANTS_FULL_NAME = "android.app.enterprise.sso.GenericSSOConstants";
	
	
	public static String getStringFieldValue(String mFieldName) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException{
		Class<?> mClass = Class.forName(GENERIC_SSO_CONSTANTS_FULL_NAME);
		// get(null) needs a public static field; a value that is not a String makes the cast throw
		// ClassCastException, while a null value is returned as null.
		String value = (String) mClass.getField(mFieldName).get(null);
		return value;
	}
	
		public static int getIntegerFieldValue(String mFieldName) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException{
			Class<?> mClass = Class.forName(GENERIC_SSO_CONSTANTS_FULL_NAME);
			int value = mClass.getField(mFieldName).getInt(null);
			return value;
		}
	

}
