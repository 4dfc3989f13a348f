/*
 * Maps names of window layout fields to int values, and reads or writes flag fields on a
 * WindowManager.LayoutParams. getFieldValue answers from a fixed table of names and never touches
 * the platform class. getFlags and setFlags access the stock fields directly and reach the other
 * fields through reflection by name. Unknown names are logged, and then either 0 is returned or
 * the params are left unchanged.
 */
package android.view.reflection;

import android.util.Log;
import android.view.WindowManager;

/**
 * @hide
 */
public class WindowManagerReflection {

    private static final String LOG_TAG = "WindowManagerReflection";

    private static final String LAYOUT_PARAMS_FULL_NAME = "android.view.WindowManager$LayoutParams";
    /**
     * None of the table values is 0, so a 0 from getFieldValue means the name was not matched. For
     * getFlags, 0 is ambiguous, since a stored field can also hold 0.
     */
    public static final int INTEGER_DEFAULT_VALUE = 0x00000000;

    public static int getFieldValue(String fieldName)
        throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException {

        // Matching is exact and case-sensitive, and a null name throws NullPointerException. For
        // example, an unlisted name such as "FOO" falls through to the log line and returns 0.
        switch (fieldName) {
            case "SAMSUNG_FLAG_SOFT_INPUT_ADJUST_RESIZE_FULLSCREEN":
                return 1;

            case "TYPE_KNOX_KEYGUARD":
                return 2404;

            case "INPUT_FEATURE_DISABLE_USER_ACTIVITY":
                return 4;

            case "SAMSUNG_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION":
                return 2;

            case "SAMSUNG_FLAG_CHANGE_DIM_EFFECT_TO_BLUR":
                return 64;
        }
        Log.i(LOG_TAG, "ERROR: No matching field value, hence returning default value.");
        return INTEGER_DEFAULT_VALUE;
    }

    public static int getFlags(WindowManager.LayoutParams layoutParams, String flag)
        throws NoSuchFieldException, IllegalAccessException, IllegalArgumentException {
        // The stock fields are read directly, samsungFlags by name. A null flag throws
        // NullPointerException.
        switch (flag) {
            case "inputFeatures":
                return layoutParams.inputFeatures;

            case "privateFlags":
                return layoutParams.privateFlags;

            case "samsungFlags":
                // getField finds only public fields, so this read works only where the running
                // platform's LayoutParams declares that field public. Otherwise
                // NoSuchFieldException propagates.
                return WindowManager.LayoutParams.class.getField("samsungFlags").getInt(layoutParams);

        }
        Log.i(LOG_TAG, "ERROR: No matching flag value, hence returning default value.");
        return INTEGER_DEFAULT_VALUE;
    }

    public static void setFlags(WindowManager.LayoutParams layoutParams, String flag, int value)
        throws NoSuchFieldException, IllegalAccessException, IllegalArgumentException {
        switch (flag) {
            case "inputFeatures":
                layoutParams.inputFeatures = value;
                return;

            case "privateFlags":
                layoutParams.privateFlags = value;
                return;

            case "samsungFlags":
                WindowManager.LayoutParams.class.getField("samsungFlags").setInt(layoutParams, value);
                return;

            case "screenDimDuration":
                // setFlags accepts this name, but getFlags has no case for it, so reading it back
                // through getFlags returns 0.
                WindowManager.LayoutParams.class.getField("screenDimDuration").setInt(layoutParams, value);
                return;

        }
        // An unmatched name leaves layoutParams unchanged, and nothing is thrown.
        Log.i(LOG_TAG, "ERROR: No matching flag value, Failed to set flag.");
    }
}
