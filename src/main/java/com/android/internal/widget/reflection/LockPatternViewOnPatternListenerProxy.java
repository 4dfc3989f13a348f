/*
 * Handles calls made through a proxy for the hidden pattern listener interface and routes four
 * callbacks by method name to hooks that are empty here, for subclasses to override.
 * LockPatternViewReflection.setOnPatternListener registers the object returned by
 * getProxyInstance.
 */
package com.android.internal.widget.reflection;

import com.sec.android.reflection.AbstractProxyReflection;

import java.lang.reflect.Method;
import java.util.List;

public class LockPatternViewOnPatternListenerProxy extends AbstractProxyReflection {
    private static final String ORIGINAL_CLASS_NAME = "com.android.internal.widget.LockPatternView$OnPatternListener";

    public LockPatternViewOnPatternListenerProxy() {
        super(ORIGINAL_CLASS_NAME);
    }

    @Override
    public Object invokeInternal(Object proxy, Method method, Object[] args) {
        String methodName = method.getName();
        if ("onPatternStart".equals(methodName)) {
            onPatternStart();
        } else if ("onPatternCleared".equals(methodName)) {
            onPatternCleared();
        } else if ("onPatternCellAdded".equals(methodName)) {
            List<?> list = (List<?>) args[0];
            onPatternCellAdded(list);
        } else if ("onPatternDetected".equals(methodName)) {
            List<?> list = (List<?>) args[0];
            onPatternDetected(list);
        } else {
            return super.invokeInternal(proxy, method, args);
        }
        return null;
    }

    public void onPatternStart() {
    }

    public void onPatternCleared() {
    }

    public void onPatternCellAdded(List<?> pattern) {
    }

    public void onPatternDetected(List<?> pattern) {
    }
}
