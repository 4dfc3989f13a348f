/*
 * Splits the SIM operator string from TelephonyManager into a country code (its first three
 * characters) and a network code (the rest), so "45005" gives "450" and "05". Each value falls
 * back to its default when the service is missing or the operator string is empty or shorter than
 * three characters. Every call queries TelephonyManager again.
 */
package com.samsung.knox.bnr.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.samsung.knox.bnr.auth.common.LOG;

public class StubApiRequestUtil {

    /**
     * Fallback country code returned by getMcc.
     */
    private static final String DEFAULT_MCC = "";
    /**
     * Fallback network code returned by getMnc.
     */
    private static final String DEFAULT_MNC = "00";
    private static final String TAG = StubApiRequestUtil.class.getSimpleName();


    public static String getMcc(Context context) {
        LOG.v(TAG, " : getMcc()");

        String mcc = DEFAULT_MCC;

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(
            Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            LOG.v(TAG, " : getMcc() : The telephonyManager is null.");
        }
        else {
            String simOperator = telephonyManager.getSimOperator();
            if (simOperator == null || simOperator.isEmpty()) {
                LOG.v(TAG, " : getMcc() : The simOperator is null or empty.");
            }
            else if (simOperator.length() < 3) {
                LOG.v(TAG, " : getMcc() : The simOperator is less than 3.");
            }
            else {
                // Holds only when the operator string has at least three characters.
                mcc = simOperator.substring(0, 3);
            }
        }

        return mcc;
    }

    public static String getMnc(Context context) {
        LOG.v(TAG, " : getMnc()");

        String mnc = DEFAULT_MNC;

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(
            Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            LOG.v(TAG, " : getMnc() : The telephonyManager is null.");
        }
        else {
            String simOperator = telephonyManager.getSimOperator();
            if (simOperator == null || simOperator.isEmpty()) {
                LOG.v(TAG, " : getMnc() : The simOperator is null or empty.");
            }
            else if (simOperator.length() < 3) {
                LOG.d(TAG, " : getMnc() : The simOperator is less than 3.");
            }
            else {
                try {
                    // A string of exactly three characters gives an empty network code here, not
                    // DEFAULT_MNC.
                    mnc = simOperator.substring(3);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return mnc;
    }
}
