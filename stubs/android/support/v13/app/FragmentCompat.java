// Stands in for android.support.v13.app.FragmentCompat of the support-v13 library, which no registry here serves.
package android.support.v13.app;

import android.app.Fragment;

/**
 * Runtime permission calls on a framework Fragment, passed to the Fragment's own methods (API 23
 * and later).
 */
public class FragmentCompat {

    public static boolean shouldShowRequestPermissionRationale(Fragment fragment, String permission) {
        return fragment.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        fragment.requestPermissions(permissions, requestCode);
    }
}
