/*
 * Reads hidden static int constants of the platform PointerIcon class and calls two of its hidden
 * static methods, all by reflection. Each getter loads the class by name on every call, looks up
 * the public field and reads it with a null receiver, so nothing is cached and the value comes
 * from the running platform. The two setters resolve static methods that take two ints by name and
 * invoke them with a null receiver, ignoring any result.
 */
package android.view.reflection;

import android.os.RemoteException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PointerIconReflection {

    /**
     * This is a compile-time constant kept here. getHOVERING_PENSELECT_POINTER_01 reads the
     * platform field instead and does not return this value.
     */
    public static final int HOVERING_PENSELECT_POINTER_01 = 21;
    private static final String POINTER_ICON_FULL_NAME = "android.view.PointerIcon";

    /**
     * @hide
     */
    public static int getHOVERING_PENSELECT_POINTER_01()
        throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException {

        Class<?> pointerIconClass = Class.forName(POINTER_ICON_FULL_NAME);
        Field field = pointerIconClass.getField("HOVERING_PENSELECT_POINTER_01");
        // getInt with a null receiver reads a static field. An instance field would throw
        // NullPointerException, and a field that cannot widen to int throws
        // IllegalArgumentException.
        return field.getInt(null);
    }

    /**
     * @hide
     */
    public static int getHOVERING_SPENICON_DEFAULT()
        throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException {

        Class<?> pointerIconClass = Class.forName(POINTER_ICON_FULL_NAME);
        Field field = pointerIconClass.getField("HOVERING_SPENICON_DEFAULT");
        return field.getInt(null);
    }

    /**
     * @hide
     */
    public static void setHoveringSpenIcon(int iconType, int customIconId)
        throws RemoteException, ClassNotFoundException, NoSuchMethodException, SecurityException,
        IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Class<?> inputManagerClass = Class.forName(POINTER_ICON_FULL_NAME);
        // Both parameter types must be the primitive int.class to match the hidden signature, and
        // the int arguments are autoboxed for invoke.
        Method method = inputManagerClass.getMethod("setHoveringSpenIcon", int.class, int.class);
        method.invoke(null, iconType, customIconId);
    }

    /**
     * @hide
     */
    public static int getHOVERING_SPENICON_MORE()
        throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException {

        Class<?> pointerIconClass = Class.forName(POINTER_ICON_FULL_NAME);
        Field field = pointerIconClass.getField("HOVERING_SPENICON_MORE");
        return field.getInt(null);
    }

    /**
     * @hide
     */
    public static void setIcon(int deviceId, int pointerType)
        throws RemoteException, ClassNotFoundException, NoSuchMethodException, SecurityException,
        IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Class<?> inputManagerClass = Class.forName(POINTER_ICON_FULL_NAME);
        Method method = inputManagerClass.getMethod("setIcon", int.class, int.class);
        // An exception thrown by the hidden method arrives wrapped in InvocationTargetException,
        // not as RemoteException.
        method.invoke(null, deviceId, pointerType);
    }

    public static int getHOVERING_SPENICON_CURSOR()
        throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException {

        Class<?> pointerIconClass = Class.forName(POINTER_ICON_FULL_NAME);
        Field field = pointerIconClass.getField("HOVERING_SPENICON_CURSOR");
        return field.getInt(null);
    }

    public static int getHOVERING_SCROLLICON_POINTER_03()
        throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException {

        Class<?> pointerIconClass = Class.forName(POINTER_ICON_FULL_NAME);
        // The lookup is by exact, case-sensitive name, and an absent field raises
        // NoSuchFieldException.
        Field field = pointerIconClass.getField("HOVERING_SCROLLICON_POINTER_03");
        return field.getInt(null);
    }

    public static int getHOVERING_SCROLLICON_POINTER_07()
        throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException {

        Class<?> pointerIconClass = Class.forName(POINTER_ICON_FULL_NAME);
        Field field = pointerIconClass.getField("HOVERING_SCROLLICON_POINTER_07");
        return field.getInt(null);
    }
}
