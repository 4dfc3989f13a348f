// Stand-in for the device vendor's framework class of this name (not on a stock device): members the app's reflection helpers call, neutral answers.
package android.os;

import android.content.Context;

public class DVFSHelper {
    // Read by name by the helper's onAppLaunchEvent and release; the values are the ones its getters state.
    public static final int TYPE_CPU_MIN = 12;
    public static final int TYPE_CPU_CORE_NUM_MIN = 14;

    public DVFSHelper(Context context, int type) {
    }

    public DVFSHelper(Context context, String packageName, int type, long option) {
    }

    public int[] getSupportedCPUCoreNum() {
        return new int[0];
    }

    public void addExtraOption(String name, long value) {
    }

    public void onAppLaunchEvent(Context context, String packageName) {
    }

    public void acquire(String actionName) {
    }

    public void release() {
    }
}
