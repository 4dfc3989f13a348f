/*
 * Forwards a path and a user ID to a static getRealPath method found by reflection and returns its
 * String result.
 */
package com.sec.knox.container.util.reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PathTranslatorReflection {

    //------ Static Variables ------
    static String PATH_TRANSLATOR_FULL_NAME = "com.sec.knox.container.util.PathTranslator";
 
    public static String getRealPath(String srcPath, int srcUserID) throws NoSuchMethodException, SecurityException, ClassNotFoundException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {

        Class<?> pathTranslatorClazz = Class.forName(PATH_TRANSLATOR_FULL_NAME);
        Method getRealPath = pathTranslatorClazz.getMethod("getRealPath", String.class, int.class);
        String realPath = (String) getRealPath.invoke(null, srcPath, srcUserID);

        return realPath;
    }
    
}
