/*
 * Drives a hidden lock pattern view, held as a plain Object, through reflection: input, tactile
 * feedback, stealth mode, state saving, pattern clearing and setting, and listener registration.
 * getDisplayEnum and getCellOf create values of the hidden types, which are then passed to
 * setDisplayMode and setPattern. Each instance method skips its call when the view is null.
 * clearPattern and setInStealthMode print and swallow reflection failures; the rest throw them.
 */
package com.android.internal.widget.reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class LockPatternViewReflection {
    private static final String DISPLAY_MODE_ENUM_FULL_NAME = "com.android.internal.widget.LockPatternView$DisplayMode";
    private static final String CELL_CLASS_FULL_NAME = "com.android.internal.widget.LockPatternView$Cell";
    private static final boolean BOOLEAN_DEFAULT_VALUE = false;

    public static void enableInput(Object mLockPatternView) 
    		throws NoSuchMethodException, SecurityException, 
    		IllegalAccessException, IllegalArgumentException, 
    		InvocationTargetException {
    	
        if (mLockPatternView != null) {
        	Class<?> mClass = mLockPatternView.getClass();
    		Method mMethod = mClass.getMethod("enableInput", new Class[] {});
    		
    		mMethod.invoke(mLockPatternView, new Object[] {});
        }

    }

    public static void disableInput(Object mLockPatternView) 
    		throws NoSuchMethodException, SecurityException, 
    		IllegalAccessException, IllegalArgumentException, 
    		InvocationTargetException {

        if (mLockPatternView != null) {
        	Class<?> mClass = mLockPatternView.getClass();
    		Method mMethod = mClass.getMethod("disableInput", new Class[] {});
    		
    		mMethod.invoke(mLockPatternView, new Object[] {});
        }
    }
    
    public static void setSaveEnabled(Object mLockPatternView, boolean enabled) 
    		throws NoSuchMethodException, SecurityException, 
    		IllegalAccessException, IllegalArgumentException, 
    		InvocationTargetException {
    	
    	if (mLockPatternView != null) {
    		// The lookup starts at the superclass. invoke still dispatches virtually, so an
    		// override in the runtime class is what actually runs.
    		Class<?> mClass = mLockPatternView.getClass().getSuperclass();
    		Method mMethod = mClass.getMethod("setSaveEnabled", new Class[] {boolean.class});
    		
    		mMethod.invoke(mLockPatternView, new Object[] {enabled});
    	}

    }
    
    public static void setTactileFeedbackEnabled(Object mLockPatternView, boolean tactileFeedbackEnabled) 
    		throws NoSuchMethodException, SecurityException, 
    		IllegalAccessException, IllegalArgumentException, 
    		InvocationTargetException {
    	
    	if (mLockPatternView != null) {
        	Class<?> mClass = mLockPatternView.getClass();
        	Method mMethod = mClass.getMethod("setTactileFeedbackEnabled", new Class[] {boolean.class});
        	
        	mMethod.invoke(mLockPatternView, new Object[] {tactileFeedbackEnabled});
    	}
    }
    
    public static void clearPattern(Object mLockPatternView) {
    	
    	// Every failure is printed and dropped, so the caller gets no sign that the pattern was
    	// not cleared.
    	try {
    		if (mLockPatternView != null) {
        		Class<?> mClass = mLockPatternView.getClass();
        		Method mMethod = mClass.getMethod("clearPattern", new Class[] {});
        		
        		mMethod.invoke(mLockPatternView, new Object[] {});
    		}
    	} catch (NoSuchMethodException e) {
    		e.printStackTrace();
    	} catch (SecurityException e) {
    		e.printStackTrace();
    	} catch (IllegalAccessException e) {
    		e.printStackTrace();
    	} catch (IllegalArgumentException e) {
    		e.printStackTrace();
    	} catch (InvocationTargetException e) {
    		e.printStackTrace();
    	}
    }
    
    public static void setInStealthMode(Object mLockPatternView, boolean inStealthMode) {
    	
    	// Same handling as clearPattern: failures are printed, not thrown.
    	try {
    		if (mLockPatternView != null) {
        		Class<?> mClass = mLockPatternView.getClass();
        		Method mMethod = mClass.getMethod("setInStealthMode", new Class[] {boolean.class});
        		
        		mMethod.invoke(mLockPatternView, new Object[] {inStealthMode});
    		}
    	} catch (NoSuchMethodException e) {
    		e.printStackTrace();
    	} catch (SecurityException e) {
    		e.printStackTrace();
    	} catch (IllegalAccessException e) {
    		e.printStackTrace();
    	} catch (IllegalArgumentException e) {
    		e.printStackTrace();
    	} catch (InvocationTargetException e) {
    		e.printStackTrace();
    	}
    }
    
    public static void setOnPatternListener(Object mLockPatternView, final LockPatternViewOnPatternListenerProxy onPatternListener) 
    		throws NoSuchMethodException, SecurityException, 
    		ClassNotFoundException, IllegalAccessException, 
    		IllegalArgumentException, InvocationTargetException {

        if (mLockPatternView != null) {
        	Class<?> mClass = mLockPatternView.getClass();
        	// getMethod needs the exact parameter type, so the hidden listener interface is loaded
        	// by name; Object.class would not match.
        	Class<?> mObjClass = Class.forName("com.android.internal.widget.LockPatternView$OnPatternListener");
    		Method mMethod = mClass.getMethod("setOnPatternListener", new Class[] {mObjClass});
        			
    		// The object registered is the one from getProxyInstance, not the wrapper instance
    		// itself.
    		mMethod.invoke(mLockPatternView, new Object[] {onPatternListener.getProxyInstance()});        			
        }
    }
    
    public static Object getDisplayEnum(String enumValue) throws ClassNotFoundException {
    	// The enum type is known only at runtime, so a raw cast is the only way to call
    	// Enum.valueOf.
    	Class<Enum> mClass = (Class<Enum>)Class.forName(DISPLAY_MODE_ENUM_FULL_NAME);
    	
    	// The name must match a constant exactly, including case. An unknown name throws
    	// IllegalArgumentException and a null name throws NullPointerException.
    	return Enum.valueOf(mClass, enumValue);
    }

    public static void setDisplayMode(Object mLockPatternView, Object mDisplayMode) 
    		throws NoSuchMethodException, SecurityException, 
    		ClassNotFoundException, IllegalAccessException, 
    		IllegalArgumentException, InvocationTargetException {
    	
    	if (mLockPatternView != null) {
        	Class<?> mClass = mLockPatternView.getClass();
    		// Loaded by name for the same reason as the listener interface: getMethod matches
    		// exact parameter types.
    		Class<?> mObjClass = Class.forName(DISPLAY_MODE_ENUM_FULL_NAME);
    		Method mMethod = mClass.getMethod("setDisplayMode", new Class[] {mObjClass});
    		
    		mMethod.invoke(mLockPatternView, new Object[] {mDisplayMode});        			
    	}

    }
    
    public static Object getCellOf(int row, int column) 
    		throws NoSuchMethodException, SecurityException, 
    		ClassNotFoundException, IllegalAccessException, 
    		IllegalArgumentException, InvocationTargetException {
    	
    	Class<?> mClass = Class.forName(CELL_CLASS_FULL_NAME);
    	// of is a static factory, so the receiver is null; row and column are boxed into Integers
    	// and unboxed by invoke.
    	Method mMethod = mClass.getMethod("of", new Class[] {int.class, int.class});
    	
    	return mMethod.invoke(null, new Object[] {row, column});
    }
    
    public static void setPattern(Object mLockPatternView, Object mDisplayMode, List<?> list) 
    		throws NoSuchMethodException, SecurityException, 
    		IllegalAccessException, IllegalArgumentException, 
    		InvocationTargetException {
    	
    	if (mLockPatternView != null) {
        	Class<?> mClass = mLockPatternView.getClass();
    		// The parameter type comes from mDisplayMode's runtime class. It must be non-null, and
    		// its class must equal the declared parameter type exactly.
    		Class<?> mDisplayClass = mDisplayMode.getClass();
    		Method mMethod = mClass.getMethod("setPattern", new Class[] {mDisplayClass, List.class});
    		
    		mMethod.invoke(mLockPatternView, new Object[] {mDisplayMode, list});
    	}

    }

}
