/*
 * Looks up the android.os.PersonaManager class lazily under the class lock and caches it.
 */
package com.samsung.knox.bnr;

import android.content.Context;

public class CustomPersonaManager {

	static Class<?> personaManager=null;
	public static synchronized Class<?> getInstance(final Context context){
        if (personaManager == null) {
            try {
            	// When the class is absent, the field stays null, so every later call retries the
            	// lookup and returns null.
            	personaManager =  Class.forName("android.os.PersonaManager");
            } catch (ClassNotFoundException e) {
               e.printStackTrace();
            }
        }
        return personaManager;
    }
	
}
