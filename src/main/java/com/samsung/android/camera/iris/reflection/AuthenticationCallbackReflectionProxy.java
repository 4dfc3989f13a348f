/*
 * Adapts proxied calls for the iris manager's AuthenticationCallback into plain Java methods. The
 * class name goes to the AbstractProxyReflection constructor, and invokeInternal routes each
 * proxied call by method name to one of four empty hooks that subclasses override.
 */
package com.samsung.android.camera.iris.reflection;

import com.sec.android.reflection.AbstractProxyReflection;

import java.lang.reflect.Method;

public class AuthenticationCallbackReflectionProxy extends AbstractProxyReflection {

    private static final String ORIGINAL_CLASS_NAME = "com.samsung.android.camera.iris.SemIrisManager$AuthenticationCallback";

    public AuthenticationCallbackReflectionProxy() {
        super(ORIGINAL_CLASS_NAME);
    }

    /**
     * Matching is by name only, and arguments are cast by position, with an Integer code unboxed
     * into the int parameter. Handled callbacks return null, and other names go to the superclass.
     */
    @Override
    public Object invokeInternal(Object proxy, Method method, Object[] args) {
        String methodName = method.getName();
        if ("onAuthenticationError".equals(methodName)) {
            onAuthenticationError((Integer) args[0], (CharSequence) args[1]);
        } else if ("onAuthenticationHelp".equals(methodName)) {
            onAuthenticationHelp((Integer) args[0], (CharSequence) args[1]);
        } else if ("onAuthenticationSucceeded".equals(methodName)) {
            onAuthenticationSucceeded(args[0]);
        } else if ("onAuthenticationFailed".equals(methodName)) {
            onAuthenticationFailed();
        } else {
            return super.invokeInternal(proxy, method, args);
        }
        return null;
    }

    public void onAuthenticationError(int errorCode, CharSequence errString) {
		// To be overriden by subclass
    }

    public void onAuthenticationHelp(int errorCode, CharSequence errString) {
		// To be overriden by subclass
    }

    public void onAuthenticationSucceeded(Object result) {
		// To be overriden by subclass
    }

    public void onAuthenticationFailed() {
		// To be overriden by subclass
    }

}
