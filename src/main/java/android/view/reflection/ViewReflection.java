/*
 * Reaches hidden View members by reflection. Three wrappers call public methods resolved by name
 * on the view's runtime class and unbox their boolean result, and one writes the private
 * layout-params field directly.
 */
package android.view.reflection;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ViewReflection {

    /**
     * @hide
     */
    public static boolean requestAccessibilityFocus(View view)
        throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
        InvocationTargetException {
        // Resolving on getClass() also finds public methods that the view inherits from View, and
        // a null view throws NullPointerException here.
        Class<?> viewClass = view.getClass();
        Method method = viewClass.getMethod("requestAccessibilityFocus");
        return (Boolean) method.invoke(view);
    }

    /**
     * @hide
     */
    public static boolean removeCallbacks(View view, Runnable action)
        throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
        InvocationTargetException {
        Class<?> viewClass = view.getClass();
        Method method = viewClass.getMethod("removeCallbacks", Runnable.class);
        return (Boolean) method.invoke(view, action);
    }

    /**
     * @hide
     */
    public static boolean postDelayed(View view, Runnable action, long delayMillis)
        throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
        InvocationTargetException {
        Class<?> viewClass = view.getClass();
        // long.class must be primitive to match the (Runnable, long) signature, and the delay is
        // autoboxed for invoke.
        Method method = viewClass.getMethod("postDelayed", Runnable.class, long.class);
        return (Boolean) method.invoke(view, action, delayMillis);
    }

    /**
     * @hide
     */
    public static void setLayoutParams(View view, ViewGroup.LayoutParams params)
        throws NoSuchFieldException, IllegalAccessException, IllegalArgumentException {
        // A null view is skipped silently, unlike the other methods here, which throw.
        if (view != null) {
            // The field is declared on View, so it is looked up there, and subclasses of View
            // resolve it too.
            Field field = View.class.getDeclaredField("mLayoutParams");
            // The field is not public, so without this call set throws IllegalAccessException.
            field.setAccessible(true);
            // Writing the field calls no View method, so nothing the view does on a layout-params
            // change runs here, and params may be null.
            field.set(view, params);
        }
    }
}
