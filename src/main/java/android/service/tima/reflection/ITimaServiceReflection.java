/*
 * Reaches a hidden binder service interface by reflection. getInstance loads the nested Stub class
 * by name, calls its static asInterface with the given IBinder and returns the resulting proxy as
 * a plain Object. Each keystore method calls getInstance afresh, looks up a public method of the
 * same name on the proxy's runtime class, invokes it and unboxes the Integer result. No state is
 * kept between calls. Reflection failures propagate as the declared checked exceptions, and an
 * exception thrown inside the service method arrives wrapped in InvocationTargetException.
 */
package android.service.tima.reflection;

import android.os.IBinder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Hidden API wrapper
 * 
 * Wrapper class to access classes,objects,methods,fields which are marked with @hide
 * annotation in the API source code.
 **/
public class ITimaServiceReflection {
    /**
     * The $ separates the nested Stub class from its outer interface, which is the binary-name
     * form Class.forName requires.
     */
    private static final String STUB_FULL_NAME = "android.service.tima.ITimaService$Stub";
    /**
     * Returned by the keystore methods when getInstance yields null, so the caller sees -1 and no
     * service method is invoked.
     */
    private static final int INTEGER_DEFAULT_VALUE = -1;

    /**
     * returns the ITimaService interface for the given binder
     */
    public static Object getInstance(IBinder iBinder)
            throws ClassNotFoundException, NoSuchMethodException, SecurityException,
            IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Object iInstance = null;
        Class<?> iClass = Class.forName(STUB_FULL_NAME);
        Method method = iClass.getMethod("asInterface", IBinder.class);
        // asInterface is static, so the receiver is null and the binder is the single argument.
        iInstance = method.invoke(null, iBinder);
        return iInstance;
    }

    /**
     * @hide
     */

    public static int keystoreInit(IBinder iBinder)
            throws ClassNotFoundException, NoSuchMethodException, SecurityException,
            IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Object iInstance = getInstance(iBinder);
        int result = ITimaServiceReflection.INTEGER_DEFAULT_VALUE;
        if (iInstance != null) {
            Class<?> iClass = iInstance.getClass();
            // The lookup is on the proxy's runtime class, so the method must be public there, and
            // it is resolved again on every call.
            Method method = iClass.getMethod("keystoreInit");
            result = (Integer) method.invoke(iInstance);
        }
        return result;
    }

    /**
     * @hide
     */

    public static int keystoreShutdown(IBinder iBinder)
            throws ClassNotFoundException, NoSuchMethodException, SecurityException,
            IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Object iInstance = getInstance(iBinder);
        int result = ITimaServiceReflection.INTEGER_DEFAULT_VALUE;
        if (iInstance != null) {
            Class<?> iClass = iInstance.getClass();
            Method method = iClass.getMethod("keystoreShutdown");
            result = (Integer) method.invoke(iInstance);
        }
        return result;
    }

    /**
     * @hide
     */

    public static int KeyStore3_init(IBinder iBinder)
            throws ClassNotFoundException, NoSuchMethodException, SecurityException,
            IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Object iInstance = getInstance(iBinder);
        int result = ITimaServiceReflection.INTEGER_DEFAULT_VALUE;
        if (iInstance != null) {
            Class<?> iClass = iInstance.getClass();
            Method method = iClass.getMethod("KeyStore3_init");
            result = (Integer) method.invoke(iInstance);
        }
        return result;
    }

    /**
     * @hide
     */

    public static int FipsKeyStore3_init(IBinder iBinder, boolean self_test_only)
            throws ClassNotFoundException, NoSuchMethodException, SecurityException,
            IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Object iInstance = getInstance(iBinder);
        int result = ITimaServiceReflection.INTEGER_DEFAULT_VALUE;
        if (iInstance != null) {
            Class<?> iClass = iInstance.getClass();
            // The primitive boolean.class is needed to match the signature, since Boolean.class
            // would raise NoSuchMethodException, and the argument is autoboxed for invoke.
            Method method = iClass.getMethod("FipsKeyStore3_init", boolean.class);
            result = (Integer) method.invoke(iInstance, self_test_only);
        }
        return result;
    }
}
