/*
 * Checks objects against the platform's PreferenceFrameLayout class and sets boolean fields on its
 * nested LayoutParams class. Both classes are looked up by name at run time, so a device without
 * them raises ClassNotFoundException.
 */
package android.preference.reflection;

import java.lang.reflect.Field;

public class PreferenceFrameLayoutReflection 
{
	private static final String FULL_NAME = "android.preference.PreferenceFrameLayout";
	private static final String LAYOUT_PARAMS_FULL_NAME = FULL_NAME + "$LayoutParams"; 
	
    public static boolean instanceOf(Object mObject) throws ClassNotFoundException
	{
		boolean mReturnValue = false;		
		Class<?> mClass = Class.forName(FULL_NAME);
		
		mReturnValue = mClass.isInstance(mObject);

		return mReturnValue;
	}
    
    public static void setLayaoutParamsBooleanFieldValue(Object mObject, String mFieldName, boolean mValue) 
			throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException
    {
    	Class<?> mClass = Class.forName(LAYOUT_PARAMS_FULL_NAME);
    	// getField finds only public fields, inherited ones included.
    	Field mField = mClass.getField(mFieldName);

    	// mObject must be a LayoutParams instance and the field a non-final boolean, or setBoolean
    	// throws IllegalArgumentException or IllegalAccessException.
    	mField.setBoolean(mObject, mValue);
    }
}
