/*
 * Contract for a component that names the event service codes it wants and handles matching
 * events.
 */
package com.samsung.knox.bnr.framework;

import android.os.Message;

public interface IPDMContext {
    public int[] getTargetEventServiceCodes();
    public String getTag();
    public void onEventReceived(int serviceCode, int eventId, int cpid, Message msg);
}
