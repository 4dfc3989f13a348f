/*
 * Lets one thread block on a transaction id until another thread signals it. pause waits on the
 * ctid String's monitor while the map entry for that id is true, and notify sets the entry false
 * and wakes all waiters. Both calls must receive the same String instance, because the lock is on
 * the object itself while the map matches ids by equality.
 */
package com.samsung.knox.bnr.auth.common;

import java.util.concurrent.ConcurrentHashMap;

public class AuthUtil {
    private static String TAG = AuthUtil.class.getSimpleName();
    private static ConcurrentHashMap<String , Boolean> ctidWait= new ConcurrentHashMap< String, Boolean >();

    /* Auth Thread pause until API is finished*/

    public static void pause(String ctid) {

        synchronized (ctid) {
            try {
                LOG.i(TAG, "Thread - wait : " + ctid);
                boolean istrue ;
                ctidWait.putIfAbsent(ctid,true);
                istrue = ctidWait.get(ctid);

                // If notify ran first, putIfAbsent keeps its false, so the loop is skipped; in
                // every case the entry is then removed so the id can be waited on again.
                while (istrue) {
                    ctid.wait();
                    istrue = Boolean.TRUE.equals(ctidWait.get(ctid));
                }

                if ( ctidWait.containsKey(ctid)) ctidWait.remove(ctid);

                LOG.i(TAG, "Thread - notified : " + ctid);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static void notify(String ctid) {

        synchronized (ctid) {
            ctidWait.put(ctid,false);
            ctid.notifyAll();
            LOG.i(TAG, "Thread - notify : " + ctid);
        }

    }
}
