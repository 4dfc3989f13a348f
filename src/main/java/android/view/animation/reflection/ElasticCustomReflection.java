/*
 * Builds an instance of a hidden interpolator class by reflection, loading the class by name and
 * calling its public constructor that takes two floats.
 */
package android.view.animation.reflection;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ElasticCustomReflection {

    private static final String ELASTIC_CUSTOM_FULL_NAME = "android.view.animation.ElasticCustom";

    /**
     * @hide
     */
    public static Object getInstance(float amplitude, float period)
        throws ClassNotFoundException, NoSuchMethodException, SecurityException, InstantiationException,
        IllegalAccessException, IllegalArgumentException, InvocationTargetException {

        Object elasticCustom = null;
        Class<?> elasticClass = Class.forName(ELASTIC_CUSTOM_FULL_NAME);
        // The primitive float.class is required to match the (float, float) signature, and
        // newInstance unboxes the autoboxed arguments.
        Constructor<?> method = elasticClass.getConstructor(float.class, float.class);
        elasticCustom = method.newInstance(amplitude, period);
        return elasticCustom;
    }
}
