package android.service.trust.reflection;

import java.lang.reflect.Field;

/**
 * Hidden API wrapper
 * 
 * Wrapper class to access classes,objects,methods,fields which are marked with @hide
 * annotation in the API source code.
 **/
public class TrustAgentServiceReflection {
    private static final String TRUST_AGENT_SERVICE_FULL_NAME = "android.service.trust.TrustAgentService";

    /**
     * @hide
     */
    public static String getStringFieldValue(String fieldName)
            throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException,
            IllegalArgumentException {
        // The class and field are resolved by name on every call, with no caching.
        Class<?> tClass = Class.forName(TRUST_AGENT_SERVICE_FULL_NAME);
        Field field = tClass.getField(fieldName);
        // get(null) works only for a static field. A field that is not a String fails the cast.
        String fieldStringValue = (String) field.get(null);
        return fieldStringValue;
    }
}
