package com.sec.android.reflection;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Implements a framework interface known only by name: getProxyInstance returns a dynamic proxy of
 * it, and every call on that proxy comes to invokeInternal, which subclasses override to route the
 * callbacks they handle, handing the rest back to this class.
 */
public abstract class AbstractProxyReflection {

    private final String mInterfaceName;

    private Object mProxyInstance = null;

    public AbstractProxyReflection(String interfaceName) {
        mInterfaceName = interfaceName;
    }

    /**
     * The interface is loaded by name on the first call, so a missing one throws
     * ClassNotFoundException here; later calls return the same proxy.
     */
    public synchronized Object getProxyInstance() throws ClassNotFoundException {
        if (mProxyInstance == null) {
            final Class<?> mClass = Class.forName(mInterfaceName);
            mProxyInstance = Proxy.newProxyInstance(mClass.getClassLoader(), new Class<?>[] { mClass },
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            return invokeInternal(proxy, method, args);
                        }
                    });
        }
        return mProxyInstance;
    }

    /**
     * Default for calls no subclass handles. equals, hashCode and toString behave as on a plain
     * object; any other method does nothing and returns null, or zero or false for a primitive
     * return type. args is null for a method without parameters.
     */
    public Object invokeInternal(Object proxy, Method method, Object[] args) {
        final String methodName = method.getName();
        final int argCount = (args == null) ? 0 : args.length;
        if ("equals".equals(methodName) && argCount == 1) {
            return proxy == args[0];
        } else if ("hashCode".equals(methodName) && argCount == 0) {
            return System.identityHashCode(proxy);
        } else if ("toString".equals(methodName) && argCount == 0) {
            return mInterfaceName + "@" + Integer.toHexString(System.identityHashCode(proxy));
        }
        final Class<?> returnType = method.getReturnType();
        if (returnType.isPrimitive() && returnType != void.class) {
            // The zero value of the primitive type, boxed.
            return Array.get(Array.newInstance(returnType, 1), 0);
        }
        return null;
    }
}
