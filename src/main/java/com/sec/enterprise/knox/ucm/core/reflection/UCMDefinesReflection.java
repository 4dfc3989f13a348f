/*
 * Reads public static constants from a named defines class by reflection, returning an int or a
 * String for a given field name. Each call reloads the class and looks the field up again.
 */
package com.sec.enterprise.knox.ucm.core.reflection;

import java.lang.reflect.Field;

public class UCMDefinesReflection {
	private static final String UCM_DEFINES_FULL_NAME = "com.sec.enterprise.knox.ucm.core.UCMDefines";
	
	public static int getIntegerFieldValue(String fieldName) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException {
        Class<?> uCMDefineClazz = Class.forName(UCM_DEFINES_FULL_NAME); 
        
        Field field = uCMDefineClazz.getField(fieldName);
        // A null target works only for static fields; getInt also widens narrower primitives such
        // as short or char.
        int value = field.getInt(null);
		
		return value;
	}
	
	
	public static String getStringFieldValue(String fieldName) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException {
        Class<?> uCMDefineClazz = Class.forName(UCM_DEFINES_FULL_NAME); 
        
        Field field = uCMDefineClazz.getField(fieldName);
        String value = (String)field.get(null);
		
		return value;
	}
}
