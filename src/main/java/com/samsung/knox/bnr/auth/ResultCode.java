/*
 * Mutable holder for a result code, starting at -1, that task listeners write into.
 */
package com.samsung.knox.bnr.auth;

class ResultCode {
    int rCode;

    ResultCode() {
        rCode = -1;
    }
}
