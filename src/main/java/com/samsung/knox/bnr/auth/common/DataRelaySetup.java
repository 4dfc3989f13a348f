/*
 * Holds a single compile-time flag, STAGING, fixed at false.
 */
package com.samsung.knox.bnr.auth.common;

public class DataRelaySetup {

    public static final boolean STAGING = false;

}
