/*
 * Reads and writes per-user values in the platform Settings tables and reads their public String
 * constants. The int get and put calls that take mDef call Settings.Secure or Settings.System
 * directly, choosing by the targetclass string. The other calls go through gettargetClass, which
 * maps "system", "secure" or "global" to the nested class by name, then call static methods or
 * read static fields by reflection. Most calls return the defaults below when targetclass matches
 * nothing.
 */
package android.provider.reflection;

import android.content.ContentResolver;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SettingsReflection
{
	private static final String LOG_TAG = SettingsReflection.class.getSimpleName();
	
	private static final String SETTINGS_GLOBAL_FULL_NAME = "android.provider.Settings$Global";
	private static final String SETTINGS_SECURE_FULL_NAME = "android.provider.Settings$Secure";
	private static final String SETTINGS_SYSTEM_FULL_NAME = "android.provider.Settings$System";
	
	/**
	 * Returned by both getIntForUser overloads when targetclass matches no case; the five-argument
	 * overload returns this, not mDef.
	 */
	private static final int INTEGER_DEFAULT_VALUE = -1;
	private static final boolean BOOLEAN_DEFAULT_VALUE = false;
	/**
	 * null, returned by getStringForUser and getStringFieldValue when gettargetClass finds no
	 * class.
	 */
	private static final String STRING_DEFAULT_VALUE = null;
	
    /**
     * Only "secure" and "system" are handled here. For example, getIntForUser(cr, name, 5, 0,
     * "global") logs and returns -1, not 5, even though gettargetClass accepts "global".
     */
    public static int getIntForUser(ContentResolver mContentResolver, String mName, int mDef, int mUserHandle, String targetclass) 
    				throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, 
    				InvocationTargetException, ClassNotFoundException
    {	
    	int mFieldValue = INTEGER_DEFAULT_VALUE;
        switch (targetclass) {
        case "secure": 
        	mFieldValue = Settings.Secure.getIntForUser(mContentResolver, mName, mDef, mUserHandle);					
            break; 
        
        case "system": 
        	mFieldValue = Settings.System.getIntForUser(mContentResolver, mName, mDef, mUserHandle);					
            break;
            
        default:
			Log.i(LOG_TAG, "ERROR: No matching targetclass : " + targetclass + " , hence returning default value.");
			break; 
        } 
        return mFieldValue;        
    }

    /**
     * Looks up the static three-argument getIntForUser on the resolved class and unboxes its
     * Integer result. An exception thrown by the platform method arrives wrapped in
     * InvocationTargetException.
     */
    public static int getIntForUser(ContentResolver mContentResolver, String mName, int mUserHandle, String targetclass) 
			throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, 
			InvocationTargetException, ClassNotFoundException
	{		
		int mResult = INTEGER_DEFAULT_VALUE;
		
		Class<?> mClass = gettargetClass(targetclass);
		if (mClass == null)
			return mResult;

		Method mMethod = mClass.getMethod("getIntForUser", ContentResolver.class, String.class, int.class);
		mResult = (Integer)mMethod.invoke(null, mContentResolver, mName, mUserHandle);
				
		return mResult;
	}
    
    /**
     * mDef is the value written, not a fallback. Returns false when targetclass is neither
     * "secure" nor "system".
     */
    public static boolean putIntForUser(ContentResolver mContentResolver, String mName, int mDef, int mUserHandle, String targetclass) 
			throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, 
			InvocationTargetException, ClassNotFoundException
	{		
		boolean mResultValue = BOOLEAN_DEFAULT_VALUE;
		switch (targetclass) {
        case "secure": 
        	mResultValue = Settings.Secure.putIntForUser(mContentResolver, mName, mDef, mUserHandle);			
            break; 
        
        case "system": 
        	mResultValue = Settings.System.putIntForUser(mContentResolver, mName, mDef, mUserHandle);			
            break;
            
        default:
			Log.i(LOG_TAG, "ERROR: No matching targetclass : " + targetclass + " , hence returning default value.");
			break; 
        }   
		return mResultValue;
	}
    
    /**
     * Follows the same reflective path as the four-argument getIntForUser and returns the stored
     * string unchanged, or null when targetclass matches nothing.
     */
    public static String getStringForUser(ContentResolver mContentResolver, String mName, int mUserHandle, String targetclass) 
			throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, 
			InvocationTargetException, ClassNotFoundException
	{		
    	String mResult = STRING_DEFAULT_VALUE;
    	
    	Class<?> mClass = gettargetClass(targetclass);
		if (mClass == null)
			return mResult;
								
		Method mMethod = mClass.getMethod("getStringForUser", ContentResolver.class, String.class, int.class);
		mResult = (String)mMethod.invoke(null, mContentResolver, mName, mUserHandle);
				
		return mResult;
	}
    
    public static boolean putStringForUser(ContentResolver mContentResolver, String mName, String mValue, int mUserHandle, String targetclass) 
    				throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, 
    				InvocationTargetException, ClassNotFoundException
    {
    	Class<?> mClass = gettargetClass(targetclass);

    	// The lookup needs the exact parameter list ContentResolver, String, String, int, and the
    	// Boolean result is unboxed on return.
    	Method mMethod = mClass.getMethod("putStringForUser", ContentResolver.class, String.class, String.class, int.class);
    	
    	return (Boolean)mMethod.invoke(null, mContentResolver, mName, mValue, mUserHandle);
    }
    
    /**
     * get(null) reads the static TAP_TO_ICON constant from Settings.Global. A platform without
     * that field throws NoSuchFieldException.
     */
    public static String getTAP_TO_ICON() 
			throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException
    {
	    Class<?> mClass = Class.forName(SETTINGS_GLOBAL_FULL_NAME);
		Field mField = mClass.getField("TAP_TO_ICON");
	
		return (String)mField.get(null);
    }
    
    /**
     * Works like getTAP_TO_ICON, but reads SHOW_BUTTON_BACKGROUND from Settings.System.
     */
    public static String getSHOW_BUTTON_BACKGROUND() 
			throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException
    {
	    Class<?> mClass = Class.forName(SETTINGS_SYSTEM_FULL_NAME);
		Field mField = mClass.getField("SHOW_BUTTON_BACKGROUND");
	
		return (String)mField.get(null);
    }	
    
    /**
     * General form of the two getters above, for any public static String field of the chosen
     * table. For example, ("SHOW_BUTTON_BACKGROUND", "system") gives the same value as
     * getSHOW_BUTTON_BACKGROUND.
     */
    public static String getStringFieldValue(String mFieldName, String targetclass) 
			throws NoSuchFieldException, IllegalAccessException, IllegalArgumentException, ClassNotFoundException
	{
		String mFieldValue = STRING_DEFAULT_VALUE;
		
		Class<?> mClass = gettargetClass(targetclass);
		if (mClass == null)
			return mFieldValue;
	
		Field mField = mClass.getField(mFieldName);
		
		return (String)mField.get(null);
	}     

    /**
     * The comparisons are case-sensitive and null-safe, so "System", "" or null all give a null
     * class.
     */
    private static Class<?> gettargetClass(String targetclass) throws ClassNotFoundException    
    {
        Class<?> mClass = null;
    	if ("system".equals(targetclass)) {
            mClass = Class.forName(SETTINGS_SYSTEM_FULL_NAME);
        } else if ("secure".equals(targetclass)) {
        	mClass = Class.forName(SETTINGS_SECURE_FULL_NAME);
        } else if ("global".equals(targetclass)) {
        	mClass = Class.forName(SETTINGS_GLOBAL_FULL_NAME);
        } 
    	    	
    	return mClass;
    }
    
}
