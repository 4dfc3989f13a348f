/*
 * Calls into a credential utility class by reflection. One method reads a public static String
 * field by name. The other invokes the class's static getUri with the two given strings.
 */
package com.sec.enterprise.knox.ucm.core.reflection;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UniversalCredentialUtilReflection {
	
	private static final String UCU_FULL_NAME = "com.sec.enterprise.knox.ucm.core.UniversalCredentialUtil";
	
	public static String getStringFieldValue(String fieldName) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException {
        Class<?> universalCredentialUtilclazz = Class.forName(UCU_FULL_NAME); 
        
        // getField sees only public fields, including inherited ones; a non-String value makes the
        // cast throw ClassCastException.
        Field field = universalCredentialUtilclazz.getField(fieldName);
        String value = (String)field.get(null);
        
		return value;
	}

	public static String getUri(String providerName, String csName) throws ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		String uri = null;
		
        Class<?> universalCredentialUtilclazz = Class.forName(UCU_FULL_NAME);
        Method getUri = universalCredentialUtilclazz.getMethod("getUri", String.class, String.class);
        // getUri is invoked statically with a null target, and the arguments go in the order
        // providerName, csName.
        uri = (String)getUri.invoke(null, providerName, csName);
		
		return uri;
	}
	
}
