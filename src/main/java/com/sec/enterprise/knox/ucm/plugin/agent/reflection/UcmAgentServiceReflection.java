/*
 * Reads public static int or String constants by name from an agent service class through
 * reflection, loading the class afresh on each call.
 */
package com.sec.enterprise.knox.ucm.plugin.agent.reflection;

import java.lang.reflect.Field;

public class UcmAgentServiceReflection {
	private static final String UCM_AGENT_SERVICE_FULL_NAME = "com.sec.enterprise.knox.ucm.plugin.agent.UcmAgentService";
	
	public static int getIntegerFieldValue(String fieldName) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException {
        Class<?> uCMAgentServiceclazz = Class.forName(UCM_AGENT_SERVICE_FULL_NAME); 
        
        Field field = uCMAgentServiceclazz.getField(fieldName);
        // A field whose type cannot widen to int, such as a String or a long, makes getInt throw
        // IllegalArgumentException.
        int value = field.getInt(null);
		
		return value;
	}

	public static String getStringFieldValue(String fieldName) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException {
        Class<?> uCMAgentServiceclazz = Class.forName(UCM_AGENT_SERVICE_FULL_NAME); 
        
        Field field = uCMAgentServiceclazz.getField(fieldName);
        String value = (String)field.get(null);
		
		return value;
	}
}
