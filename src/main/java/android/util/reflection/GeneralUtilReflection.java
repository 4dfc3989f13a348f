package android.util.reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Hidden API wrapper
 * 
 * Wrapper class to access classes,objects,methods,fields which are marked with @hide
 * annotation in the API source code.
 **/
public class GeneralUtilReflection {

    private static final String GENERAL_UTIL_FULL_NAME = "android.util.GeneralUtil";

    public static boolean isTablet() throws ClassNotFoundException, NoSuchMethodException,
            SecurityException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException {

        // The class is loaded by name on each call. Where it is absent, this throws
        // ClassNotFoundException.
        Class<?> tGeneralUtilClass = Class.forName(GENERAL_UTIL_FULL_NAME);
        Method method = tGeneralUtilClass.getMethod("isTablet");
        // This is a static method, so the receiver is null. The cast unboxes the result.
        boolean result = (Boolean) method.invoke(null);
        return result;
    }
}
