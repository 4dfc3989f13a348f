/*
 * Reaches the platform AuditLog class by name to write audit entries on behalf of a user and to
 * read its public static int constants. Each call loads the class again, and a missing class or
 * member surfaces as a reflection exception.
 */
package android.sec.enterprise.auditlog.reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AuditLogReflection {

	private static final String AUDIT_LOG_FULL_NAME = "android.sec.enterprise.auditlog.AuditLog";

	public static void logAsUser(int severityGrade, int moduleGroup, boolean outcome, int uid, String swComponent,
			String logMessage, int userId) throws ClassNotFoundException, NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Class<?> cname = Class.forName(AUDIT_LOG_FULL_NAME);
		// The parameter types must match logAsUser's seven parameters exactly; invoke boxes and
		// unboxes the primitives.
		Method method = cname.getMethod("logAsUser", int.class, int.class, boolean.class, int.class, String.class,
				String.class, int.class);
		method.invoke(null, severityGrade, moduleGroup, outcome, uid, swComponent, logMessage, userId);
	}

	public static int getIntegerFieldValue(String mFieldName)
			throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException {
		Class<?> mClass = Class.forName(AUDIT_LOG_FULL_NAME);
		// getInt(null) reads a static field and widens byte, short or char values; other field
		// types throw IllegalArgumentException.
		return mClass.getField(mFieldName).getInt(null);
	}
}
