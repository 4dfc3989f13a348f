/*
 * Wraps DVFSHelper construction, acquire and release behind static methods, and tracks helpers so
 * that a release by type name can reach helpers acquired earlier. Each helper built by getInstance
 * is recorded with its type in sTypes, and acquire adds the helper to sHeld. release first
 * releases and drops every held helper whose recorded type matches, then builds and releases a
 * fresh helper of that type. Each collection is guarded by its own monitor; only releaseHeld holds
 * both, and it takes sHeld before sTypes.
 */
package android.os.reflection;

import android.content.Context;
import android.os.DVFSHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class DVFSHelperReflection {

	private static final String DVFS_HELPER_FULL_NAME = "android.os.DVFSHelper";

	/**
	 * Weak keys let a helper that was never acquired be collected, and its entry then vanishes;
	 * helpers in sHeld stay strongly reachable, so their types stay visible to releaseHeld.
	 */
	private static final Map<DVFSHelper, Integer> sTypes = new WeakHashMap<DVFSHelper, Integer>();
	/**
	 * Holds each acquired helper once, until a release of its type removes it.
	 */
	private static final List<DVFSHelper> sHeld = new ArrayList<DVFSHelper>();

	private static void releaseHeld(int type) {
		synchronized (sHeld) {
			for (Iterator<DVFSHelper> it = sHeld.iterator(); it.hasNext();) {
				final DVFSHelper helper = it.next();
				final Integer heldType;
				synchronized (sTypes) {
					heldType = sTypes.get(helper);
				}
				// A helper passed to acquire that did not come from getInstance has no recorded
				// type, so heldType is null and the helper is never released or removed here;
				// otherwise heldType is unboxed for the compare.
				if (heldType != null && heldType == type) {
					// release runs while the sHeld monitor is held, and removal goes through the
					// iterator so the loop can go on without a ConcurrentModificationException.
					helper.release();
					it.remove();
				}
			}
		}
	}

	// ====== Constants
	public static int getTYPE_CPU_CORE_NUM_MIN()	throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException {
		// The constant getters return fixed values without reflection, yet they declare reflection
		// exceptions that callers must still handle.
		return 14;
	}

	public static int getTYPE_CPU_MIN() throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException {
		return 12;
	}

	public static String getACTION_LAUNCHER_TOUCH() throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException {
		return "Launcher_touch";
	}

    /// Constructors

    public static Object getInstance(Context mContext, int mType) 
            throws ClassNotFoundException, NoSuchMethodException, SecurityException, 
            InstantiationException, IllegalAccessException, 
            IllegalArgumentException, InvocationTargetException {
		// Every call builds a new helper, and registering it in sTypes lets releaseHeld find its
		// type if it is acquired later.
		final DVFSHelper mDVFSHelper = new DVFSHelper(mContext, mType);
		synchronized (sTypes) {
			sTypes.put(mDVFSHelper, mType);
		}
		return mDVFSHelper;
	}


	public static Object getInstance(Context context, String packageName, int type, long option) 
            throws ClassNotFoundException, NoSuchMethodException, SecurityException, 
            InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException {
		final DVFSHelper mDVFSHelper = new DVFSHelper(context, packageName, type, option);
		synchronized (sTypes) {
			sTypes.put(mDVFSHelper, type);
		}
        return mDVFSHelper;
	}

	public static int[] getSupportedCPUCoreNum(Context mContext, int mType) 
            throws ClassNotFoundException, NoSuchMethodException, SecurityException, 
            InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		final Object mObject = getInstance(mContext, mType);
        if (mObject != null) {
            final DVFSHelper mDVFSHelper = (DVFSHelper) mObject;
            return mDVFSHelper.getSupportedCPUCoreNum();
        } else {
            return null;
        }
	}

	public static void addExtraOption(Object mObject, String mName, long mValue) 
            throws ClassNotFoundException, NoSuchMethodException, SecurityException, 
            InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// mObject is the helper that is then acquired, as for acquire; the cast has no null check.
		final DVFSHelper mDVFSHelper = (DVFSHelper) mObject;
		mDVFSHelper.addExtraOption(mName, mValue);
	}

    public static void onAppLaunchEvent(Context context, String packageName, String type_s, long option) 
            throws ClassNotFoundException, NoSuchFieldException, NoSuchMethodException, 
            SecurityException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        final Class<?> cname = Class.forName(DVFS_HELPER_FULL_NAME);
        // type_s names a public static field of DVFSHelper, which get(null) reads and the cast
        // unboxes; a field holding 12 gives the new helper type 12. A non-static field throws
        // NullPointerException, and a non-int field throws ClassCastException.
        final int type = (int) cname.getField(type_s).get(null);
        final Object mObject = getInstance(context, packageName, type, option);
        if (mObject != null) {
            final DVFSHelper mDVFSHelper = (DVFSHelper) mObject;
            mDVFSHelper.onAppLaunchEvent(context, packageName);
        }
	}

	public static void release(Context context, String type_s) 
            throws ClassNotFoundException, NoSuchMethodException, SecurityException, 
            InstantiationException, IllegalAccessException, IllegalArgumentException, 
            InvocationTargetException, NoSuchFieldException {
        final Class<?> cname = Class.forName(DVFS_HELPER_FULL_NAME);
        final int type = (int) cname.getField(type_s).get(null);
        // Helpers of this type that were passed to acquire are released first; a newly
        // constructed helper for the type is then released as well.
        releaseHeld(type);
        // This helper never passes through acquire, so it is not in sHeld, and its sTypes entry
        // lasts only while it stays reachable.
        final Object mObject = getInstance(context, type);
        if (mObject != null) {
            final DVFSHelper mDVFSHelper = (DVFSHelper) mObject;
            mDVFSHelper.release();
        }
	}

	public static void acquire(Object mObject, String mActionName) 
            throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, 
            NoSuchMethodException, SecurityException {
        final DVFSHelper mDVFSHelper = (DVFSHelper) mObject;
        mDVFSHelper.acquire(mActionName);
        synchronized (sHeld) {
            // contains compares with equals, so acquiring the same helper twice still leaves one
            // entry, and releaseHeld releases it once.
            if (!sHeld.contains(mDVFSHelper)) {
                sHeld.add(mDVFSHelper);
            }
        }
	}
}
