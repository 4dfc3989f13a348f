/*
 * Calls the static newArrayList(Object[]) of the Lists class reflectively and returns its result
 * cast to ArrayList.
 */
package com.google.android.collect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Reference to Lists class
 */
public class ListsReflection {
	
	private static String LISTS_FULL_NAME = "com.google.android.collect.Lists";

	public static <E> ArrayList<E> newArrayList(E... elements) throws ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException{
		
		Class<?> mClass = Class.forName(LISTS_FULL_NAME);
		
		Method method = mClass.getMethod("newArrayList", Object[].class);
		
		// Casting the array to Object passes it as the single argument, because otherwise invoke
		// would spread its elements as separate arguments.
		return (ArrayList<E>)method.invoke(null, (Object) elements);
		
	}
}
