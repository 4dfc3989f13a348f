/*
 * Calls two hidden instance methods on a given InputMethodManager by reflection, resolving each by
 * name on the object's runtime class and unboxing the result.
 */
package android.view.inputmethod.reflection;

import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class InputMethodManagerReflection {

    /**
     * @hide
     */
    public static boolean semIsInputMethodShown(InputMethodManager inputMethodManager)
        throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
        InvocationTargetException {
        // A null manager throws NullPointerException here, before any lookup.
        Class<?> inputMethodManagerClass = inputMethodManager.getClass();
        Method method = inputMethodManagerClass.getMethod("semIsInputMethodShown");
        return (Boolean) method.invoke(inputMethodManager);
    }

    public static int isAccessoryKeyboardState(InputMethodManager inputMethodManager)
        throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
        InvocationTargetException {
        Class<?> inputMethodManagerClass = inputMethodManager.getClass();
        Method method = inputMethodManagerClass.getMethod("isAccessoryKeyboardState");
        // invoke returns the int boxed as an Integer, and the cast unboxes it, while any other
        // return type throws ClassCastException.
        return (Integer) method.invoke(inputMethodManager);
    }
}
