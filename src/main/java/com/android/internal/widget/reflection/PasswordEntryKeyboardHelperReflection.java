/*
 * Wraps a password keyboard helper behind Object-typed calls and maps a few constant names to
 * fixed integers. getInstance builds the helper, setKeyboardMode forwards a mode to a helper
 * returned from it, and getIntegerFieldValue answers from a string switch without loading any
 * class.
 */
package com.android.internal.widget.reflection;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.Log;
import android.view.View;

import com.android.internal.widget.PasswordEntryKeyboardHelper;

import java.lang.reflect.InvocationTargetException;

public class PasswordEntryKeyboardHelperReflection {
	
	private static final String LOG_TAG = PasswordEntryKeyboardHelperReflection.class.getName();
	private static final String PASSWORD_ENTRY_KEYBOARD_FULL_NAME = "com.android.internal.widget.PasswordEntryKeyboardHelper";	
	private static final int INTEGER_DEFAULT_VALUE = -1;
	
    public static Object getInstance(Context context, KeyboardView keyboardView,View targetView) 
    		throws ClassNotFoundException, NoSuchMethodException, SecurityException, 
			InstantiationException, IllegalAccessException, IllegalArgumentException,InvocationTargetException{
    	
    	PasswordEntryKeyboardHelper mKeyboardHelper = new PasswordEntryKeyboardHelper(context,keyboardView,targetView);
    	
    	return mKeyboardHelper;
    }
    
    public static void setKeyboardMode(Object mKeyBoardHelper,int mode) 
    		throws NoSuchMethodException, SecurityException, 
    		IllegalAccessException, IllegalArgumentException,InvocationTargetException{
    	
    	// A null helper makes the call a no-op, and any other object must be a
    	// PasswordEntryKeyboardHelper or the cast throws ClassCastException.
    	if(mKeyBoardHelper != null){
        	
        	((PasswordEntryKeyboardHelper)mKeyBoardHelper).setKeyboardMode(mode);
        }
    }
    
    public static int getIntegerFieldValue(String mFieldName) throws 
			ClassNotFoundException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException{
    	
    	int mFieldValue = INTEGER_DEFAULT_VALUE; 
		
    	// Unknown names fall to the default branch, which logs and returns -1:
    	// "KEYBOARD_MODE_ALPHA" gives 0 while "FOO" gives -1. A null name throws
    	// NullPointerException from the string switch.
    	switch (mFieldName) {
			case "INSTALL_SUCCEEDED":
				  mFieldValue = 1;
				  break;

			case "KEYBOARD_MODE_ALPHA":
				  mFieldValue = 0;
				  break;
			   
				default:
					Log.i(LOG_TAG, "ERROR: No matching field value : "+mFieldName+" , hence returning default value.");
					break;
		}
    	
     return mFieldValue;	
    }
		
}
