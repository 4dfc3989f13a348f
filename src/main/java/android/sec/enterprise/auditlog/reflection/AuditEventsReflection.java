/*
 * Reads a public static String constant, chosen by name, from the platform AuditEvents class,
 * which is loaded by name so that its absence raises ClassNotFoundException.
 */
package android.sec.enterprise.auditlog.reflection;

import java.lang.reflect.Field;

public class AuditEventsReflection 
{
	private static final String AUDIT_LOG_FULL_NAME = "android.sec.enterprise.auditlog.AuditEvents";
    
	public static String getStringFieldValue(String mFieldName) 
			throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException
	{
		Class<?> mClass = Class.forName(AUDIT_LOG_FULL_NAME);
		Field mField = mClass.getField(mFieldName);
		
		return (String)mField.get(null);
	}
}
