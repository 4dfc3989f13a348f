/*
 * Client name and version strings, held as compile-time constants that callers inline.
 */
package com.samsung.knox.bnr.common;

public class History {
	public static final String CLIENT_NAME = "KNOX BNR";
    public static final String CURRENT_VERSION = "1.2.52";
}
