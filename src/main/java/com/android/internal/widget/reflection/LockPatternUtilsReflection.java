/*
 * Exposes a hidden lock screen utility class through reflection. getInstance builds an instance
 * from a Context. Most other methods take that instance as a plain Object, look the target method
 * up on its runtime class and forward their arguments. A null instance skips the call and returns
 * a fixed default: -1 for int results, false for booleans, null for the trust agent list. Static
 * helpers load the class by name to read public static fields or to convert patterns to and from
 * strings, and every call repeats its own lookup.
 */
package com.android.internal.widget.reflection;

import android.content.ComponentName;
import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class LockPatternUtilsReflection {
    private static final String LOCK_PATTERN_UTILS_FULL_NAME = "com.android.internal.widget.LockPatternUtils";
    /**
     * Every int wrapper that takes an instance returns this when the instance is null. A genuine
     * result of -1 looks the same to the caller.
     */
    private static final int INTEGER_DEFAULT_VALUE = -1;
    /**
     * Only isEnterpriseIdentityLockSet and isTactileFeedbackEnabled use this; the other boolean
     * wrappers start from a literal false.
     */
    private static final boolean BOOLEAN_DEFAULT_VALUE = false;


    public static Object getInstance(Context context) 
    		throws ClassNotFoundException, NoSuchMethodException, 
    		SecurityException, InstantiationException, 
    		IllegalAccessException, IllegalArgumentException, 
    		InvocationTargetException {
    	
    	Class<?> mClass = Class.forName(LOCK_PATTERN_UTILS_FULL_NAME);
    	// getConstructor matches only a public constructor whose single parameter type is exactly
    	// Context.
    	Constructor<?> mConstructor = mClass.getConstructor(new Class[] {Context.class});
    	
    	// An exception thrown by the constructor itself reaches the caller wrapped in
    	// InvocationTargetException.
    	return mConstructor.newInstance(new Object[] {context});
    }
    
    public static boolean isEnterpriseIdentityLockSet(Object mLockPatternUtils, int value) 
    		throws NoSuchMethodException, SecurityException, 
    		IllegalAccessException, IllegalArgumentException, 
    		InvocationTargetException {
    	
    	boolean pReturn = BOOLEAN_DEFAULT_VALUE;
    	
    	if (mLockPatternUtils != null) {
    		Class<?> mClass = mLockPatternUtils.getClass();
    		// The primitive int.class must be used here; Integer.class would not match the
    		// target's declared parameter, and getMethod would throw NoSuchMethodException.
    		Method mMethod = mClass.getMethod("isEnterpriseIdentityLockSet", new Class[] {int.class});
    		
    		// The int is boxed into the argument array and unboxed again by invoke, and the
    		// returned Boolean is unboxed on assignment.
    		pReturn = (Boolean)mMethod.invoke(mLockPatternUtils, new Object[] {value});
    	}
    	
    	return pReturn;
    	
    }
  
    public static boolean isTactileFeedbackEnabled(Object mLockPatternUtils) 
    		throws NoSuchMethodException, SecurityException, 
    		IllegalAccessException, IllegalArgumentException, 
    		InvocationTargetException {
    	
    	boolean pReturn = BOOLEAN_DEFAULT_VALUE;
    	
    	if (mLockPatternUtils != null) {
    		Class<?> mClass = mLockPatternUtils.getClass();
    		// Takes no arguments, so an empty type array selects the zero-parameter overload.
    		Method mMethod = mClass.getMethod("isTactileFeedbackEnabled", new Class[] {});
    		
    		pReturn = (Boolean)mMethod.invoke(mLockPatternUtils, new Object[] {});
    	}
    	
    	return pReturn;
    	
    }
    
    public static int getRequestedPasswordQuality(Object mLockPatternUtils, int value) 
    		throws NoSuchMethodException, SecurityException, 
    		IllegalAccessException, IllegalArgumentException, 
    		InvocationTargetException {
    	
    	// For example, a null instance returns -1 at once, with no reflection; otherwise the
    	// returned Integer is unboxed into pReturn.
    	int pReturn = INTEGER_DEFAULT_VALUE;
    	
    	if (mLockPatternUtils != null) {
    		Class<?> mClass = mLockPatternUtils.getClass();
    		Method mMethod = mClass.getMethod("getRequestedPasswordQuality", new Class[] {int.class});
    		
    		pReturn = (Integer)mMethod.invoke(mLockPatternUtils, new Object[] {value});
    	}
    	
    	return pReturn;
    }
    
    public static int getRequestedPasswordMinimumSymbols(Object mLockPatternUtils, int value) 
    		throws NoSuchMethodException, SecurityException, 
    		IllegalAccessException, IllegalArgumentException, 
    		InvocationTargetException {
    	
    	// Follows getRequestedPasswordQuality step for step: the same int argument goes to the
    	// same-named target, and -1 is returned for a null instance.
    	int pReturn = INTEGER_DEFAULT_VALUE;
    	
    	if (mLockPatternUtils != null) {
    		Class<?> mClass = mLockPatternUtils.getClass();
    		Method mMethod = mClass.getMethod("getRequestedPasswordMinimumSymbols", new Class[] {int.class});
    		
    		pReturn = (Integer)mMethod.invoke(mLockPatternUtils, new Object[] {value});
    	}
    	
    	return pReturn;
    }
 
    /**
     * Another copy of the quality wrapper pattern; only the target method name differs.
     */
    public static int getRequestedPasswordMinimumNumeric(Object mLockPatternUtils, int value) 
    		throws NoSuchMethodException, SecurityException, 
    		IllegalAccessException, IllegalArgumentException, 
    		InvocationTargetException {
    	
    	int pReturn = INTEGER_DEFAULT_VALUE;
    	
    	if (mLockPatternUtils != null) {
    		Class<?> mClass = mLockPatternUtils.getClass();
    		Method mMethod = mClass.getMethod("getRequestedPasswordMinimumNumeric", new Class[] {int.class});
    		
    		pReturn = (Integer)mMethod.invoke(mLockPatternUtils, new Object[] {value});
    	}
    	
    	return pReturn;
    }

    public static int getRequestedPasswordMinimumUpperCase(Object mLockPatternUtils, int value) 
    		throws NoSuchMethodException, SecurityException, 
    		IllegalAccessException, IllegalArgumentException, 
    		InvocationTargetException {
    	
    	int pReturn = INTEGER_DEFAULT_VALUE;
    	
    	if (mLockPatternUtils != null) {
    		Class<?> mClass = mLockPatternUtils.getClass();
    		Method mMethod = mClass.getMethod("getRequestedPasswordMinimumUpperCase", new Class[] {int.class});
    		
    		pReturn = (Integer)mMethod.invoke(mLockPatternUtils, new Object[] {value});
    	}
    	
    	return pReturn;
    }

    public static int getRequestedPasswordMinimumLowerCase(Object mLockPatternUtils, int value) 
    		throws NoSuchMethodException, SecurityException, 
    		IllegalAccessException, IllegalArgumentException, 
    		InvocationTargetException {
    	
    	int pReturn = INTEGER_DEFAULT_VALUE;
    	
    	if (mLockPatternUtils != null) {
    		Class<?> mClass = mLockPatternUtils.getClass();
    		Method mMethod = mClass.getMethod("getRequestedPasswordMinimumLowerCase", new Class[] {int.class});
    		
    		pReturn = (Integer)mMethod.invoke(mLockPatternUtils, new Object[] {value});
    	}
    	
    	return pReturn;
    }

    public static int getRequestedPasswordMinimumNonLetter(Object mLockPatternUtils, int value) 
    		throws NoSuchMethodException, SecurityException, 
    		IllegalAccessException, IllegalArgumentException, 
    		InvocationTargetException {
    	
    	int pReturn = INTEGER_DEFAULT_VALUE;
    	
    	if (mLockPatternUtils != null) {
    		Class<?> mClass = mLockPatternUtils.getClass();
    		Method mMethod = mClass.getMethod("getRequestedPasswordMinimumNonLetter", new Class[] {int.class});
    		
    		pReturn = (Integer)mMethod.invoke(mLockPatternUtils, new Object[] {value});
    	}
    	
    	return pReturn;
    }
    
    public static int getRequestedPasswordMinimumLetters(Object mLockPatternUtils, int value) 
    		throws NoSuchMethodException, SecurityException, 
    		IllegalAccessException, IllegalArgumentException, 
    		InvocationTargetException {
    	
    	int pReturn = INTEGER_DEFAULT_VALUE;
    	
    	if (mLockPatternUtils != null) {
    		Class<?> mClass = mLockPatternUtils.getClass();
    		Method mMethod = mClass.getMethod("getRequestedPasswordMinimumLetters", new Class[] {int.class});
    		
    		pReturn = (Integer)mMethod.invoke(mLockPatternUtils, new Object[] {value});
    	}
    	
    	return pReturn;
    }

    /**
     * Note the word order in the target name, Minimum before Password; getMethod needs the exact
     * spelling.
     */
    public static int getRequestedMinimumPasswordLength(Object mLockPatternUtils, int value) 
    		throws NoSuchMethodException, SecurityException, 
    		IllegalAccessException, IllegalArgumentException, 
    		InvocationTargetException {
    	
    	int pReturn = INTEGER_DEFAULT_VALUE;
    	
    	if (mLockPatternUtils != null) {
    		Class<?> mClass = mLockPatternUtils.getClass();
    		Method mMethod = mClass.getMethod("getRequestedMinimumPasswordLength", new Class[] {int.class});
    		
    		pReturn = (Integer)mMethod.invoke(mLockPatternUtils, new Object[] {value});
    	}
    	
    	return pReturn;
    }
    
    /**
     * Declares a plain Exception, so callers must handle every reflection failure in one catch.
     */
    public static boolean checkPassword(Object mLockPatternUtils, final String password, int userId) 
    		throws Exception {
    	
    	boolean pReturn = false;
    	
    	if (mLockPatternUtils != null) {
    		Class<?> mClass = mLockPatternUtils.getClass();
    		// String and int must match the target's declared signature exactly; an overload with
    		// other parameter types is not found.
    		Method mMethod = mClass.getMethod("checkPassword", new Class[] {String.class, int.class});
    		
    		// booleanValue unboxes explicitly; the value arrives boxed because invoke always
    		// returns an Object.
    		pReturn = ((Boolean)mMethod.invoke(mLockPatternUtils, new Object[] {password, userId})).booleanValue();
    	}

    	return pReturn;
    }
    
    public static boolean checkPattern(Object mLockPatternUtils, final List<?> pattern, int userId)
            throws Exception {
    	
    	boolean pReturn = false;
    	
    	if (mLockPatternUtils != null) {
    		Class<?> mClass = mLockPatternUtils.getClass();
    		// The match is on the declared type List only; the element type of pattern is not
    		// checked here.
    		Method mMethod = mClass.getMethod("checkPattern", new Class[] {List.class, int.class});
    		
    		pReturn = ((Boolean)mMethod.invoke(mLockPatternUtils, new Object[] {pattern, userId})).booleanValue();
    	}
    	
    	return pReturn;
    }
    
    public static void saveLockPassword(Object mLockPatternUtils, final String password, String newPassword, int qualityType, int userId) 
    		throws NoSuchMethodException, SecurityException, 
    		IllegalAccessException, IllegalArgumentException, 
    		InvocationTargetException {
    	
    	if (mLockPatternUtils != null) {
        	Class<?> mClass = mLockPatternUtils.getClass();
    		// The argument array must line up with String, String, int, int: password, then
    		// newPassword, then qualityType, then userId.
    		Method mMethod = mClass.getMethod("saveLockPassword", new Class[] {String.class, String.class, int.class, int.class});
    		
    		mMethod.invoke(mLockPatternUtils, new Object[] {password, newPassword, qualityType, userId});
    	}

    }
    
    public static boolean setEnterpriseIdentitySelected(Object mLockPattern, boolean enable, int uid) 
    		throws NoSuchMethodException, SecurityException, 
    		IllegalAccessException, IllegalArgumentException, 
    		InvocationTargetException {
    	
    	boolean pReturn = false;
    	
    	if (mLockPattern != null) {
    		Class<?> mClass = mLockPattern.getClass();
    		Method mMethod = mClass.getMethod("setEnterpriseIdentitySelected", new Class[] {boolean.class, int.class});
    		
    		// Both enable and uid are boxed for invoke, and the Boolean result is unboxed.
    		pReturn = ((Boolean)mMethod.invoke(mLockPattern, new Object[] {enable, uid})).booleanValue();
    	}
    	
    	return pReturn;
    }
    
    public static String getStringFieldValue(String fieldName) 
    		throws ClassNotFoundException, NoSuchFieldException, 
    		IllegalAccessException, IllegalArgumentException {
    	
    	Class<?> mClass = Class.forName(LOCK_PATTERN_UTILS_FULL_NAME);
    	// getField finds only public fields, inherited ones included. get(null) reads a static
    	// field; a non-static field makes it throw NullPointerException.
    	Field mField = mClass.getField(fieldName);
    	
    	// A field whose value is not a String fails this cast with ClassCastException.
    	return (String)mField.get(null);
    	
    }

    
    public static int getIntegerFieldValue(String fieldName) 
    		throws ClassNotFoundException, NoSuchFieldException, 
    		IllegalAccessException, IllegalArgumentException {
    	
      	Class<?> mClass = Class.forName(LOCK_PATTERN_UTILS_FULL_NAME);
    	Field mField = mClass.getField(fieldName);
    	
    	// Field.get boxes an int field into an Integer; a field of any other type, long included,
    	// fails the cast.
    	return ((Integer)mField.get(null)).intValue();
    }

    public static List<ComponentName> getEnabledTrustAgents(Object mLockPatternUtils, int userId) 
    		throws NoSuchMethodException, SecurityException, 
    		IllegalAccessException, IllegalArgumentException, 
    		InvocationTargetException {
    	
    	List<ComponentName> pList = null;
    	
    	if (mLockPatternUtils != null) {
    		Class<?> mClass = mLockPatternUtils.getClass();
    		Method mMethod = mClass.getMethod("getEnabledTrustAgents", new Class[] {int.class});
    		
    		// The cast is unchecked. Element types are not verified, so a wrong element type only
    		// appears when an element is later read as a ComponentName.
    		pList = (List<ComponentName>)mMethod.invoke(mLockPatternUtils, new Object[] {userId});
    	}
    	
    	return pList;
    }
    
    public static int getBiometricLockscreen(Object mLockPatternUtils, int biometric_type, int userId) 
    		throws NoSuchMethodException, SecurityException, 
    		IllegalAccessException, IllegalArgumentException, 
    		InvocationTargetException {
    	
    	int pReturn = INTEGER_DEFAULT_VALUE;
    	
    	if (mLockPatternUtils != null) {
        	Class<?> mClass = mLockPatternUtils.getClass();
    		Method mMethod = mClass.getMethod("getBiometricLockscreen", new Class[] {int.class, int.class});
    		
    		// biometric_type and userId are forwarded in that order. For example, a null instance
    		// returns -1 without any lookup.
    		pReturn = (Integer)mMethod.invoke(mLockPatternUtils, new Object[] {biometric_type, userId});
    	}
    	
    	return pReturn;
    }
    
    public static String patternToString(List<?> mList) 
    		throws ClassNotFoundException, NoSuchMethodException, 
    		InvocationTargetException, NoSuchFieldException, 
    		IllegalAccessException, IllegalArgumentException {
    	
    	Class<?> mClass = Class.forName(LOCK_PATTERN_UTILS_FULL_NAME);
    	// patternToString is static, so invoke gets a null receiver; the list is passed through as
    	// given.
    	Method mMethod = mClass.getMethod("patternToString", new Class[] {List.class});
    		
    	return (String)mMethod.invoke(null, new Object[] {mList});
    }

    public static List<Object> stringToPattern(String name) 
    		throws ClassNotFoundException, NoSuchMethodException, 
    		InvocationTargetException, NoSuchFieldException, 
    		IllegalAccessException, IllegalArgumentException {
    	
    	Class<?> mClass = Class.forName(LOCK_PATTERN_UTILS_FULL_NAME);
    	Method mMethod = mClass.getMethod("stringToPattern", new Class[] {String.class});
    	
    	// The cast is unchecked; the returned list is handed back as-is, with elements of whatever
    	// type the hidden class produces.
    	return (List<Object>)mMethod.invoke(null, new Object[] {name});
    }
    
    public static void removeBiometricLockscreen(Object mLockPatternUtils, int biometric_type, int userId)
    		throws NoSuchMethodException, SecurityException, 
    		IllegalAccessException, IllegalArgumentException, 
    		InvocationTargetException {
    	
    	if (mLockPatternUtils != null) {
    		Class<?> mClass = mLockPatternUtils.getClass();
    		// Same argument order as getBiometricLockscreen: biometric_type first, then userId.
    		Method mMethod = mClass.getMethod("removeBiometricLockscreen", new Class[] {int.class, int.class});
    		
    		mMethod.invoke(mLockPatternUtils, new Object[] {biometric_type, userId});
    	}

    }
    
    public static void setBiometricLockscreen(Object mLockPatternUtils, int biometric_type, int userId) 
    		throws NoSuchMethodException, SecurityException, 
    		IllegalAccessException, IllegalArgumentException, 
    		InvocationTargetException {
    	
    	if (mLockPatternUtils != null) {
    		Class<?> mClass = mLockPatternUtils.getClass();
    		// Mirrors removeBiometricLockscreen, with the same null guard and argument order.
    		Method mMethod = mClass.getMethod("setBiometricLockscreen", new Class[] {int.class, int.class});
    		
    		mMethod.invoke(mLockPatternUtils, new Object[] {biometric_type, userId});
    	}

    	
    }

}
