/*
 * Calls Bundle.putParcelableList through reflection. The method is looked up on the bundle's
 * runtime class by its (String, List) signature and then invoked with the given key and list.
 */
package android.os.reflection;

import android.os.Bundle;
import android.os.Parcelable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class BundleReflection {
	public static void putParcelableList(Bundle bundle, String key, List<? extends Parcelable> value)
					throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        final Class<?> cname = bundle.getClass();
        // getMethod finds only public methods, including inherited ones; with no exact match,
        // NoSuchMethodException reaches the caller.
        final Method method = cname.getMethod("putParcelableList", new Class<?>[] { String.class, List.class });
        method.invoke(bundle, key, value);
	}
}
