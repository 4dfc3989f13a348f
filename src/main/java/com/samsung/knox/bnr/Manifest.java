/*
 * Holds the custom ACCESS permission name as a compile-time constant.
 */
package com.samsung.knox.bnr;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String ACCESS = "com.samsung.knox.bnr.permission.ACCESS";
    }
}
