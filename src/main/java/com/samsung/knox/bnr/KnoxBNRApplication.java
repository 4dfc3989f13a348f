package com.samsung.knox.bnr;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps the app context for the classes that have none at hand. It is set as
 * soon as the base context is attached, before any provider, receiver or static initialiser uses it.
 */
public class KnoxBNRApplication extends Application {
    private static Context sAppContext;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        sAppContext = this;
    }

    public static Context getAppContext() {
        return sAppContext;
    }
}
