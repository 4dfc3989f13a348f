/*
 * Unchecked exception that carries an int code alongside the usual message and cause. Each
 * constructor stores the code, setCode can replace it later, and toString appends it as ", eCode :
 * " plus the code after the standard description.
 */
package com.samsung.knox.bnr.auth.common;

public class KnoxBNRException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    private int mExceptionCode;

    public KnoxBNRException(int eCode) {
        mExceptionCode = eCode;
    }

    public KnoxBNRException(int eCode, String msg) {
        super(msg);
        mExceptionCode = eCode;
    }

    public KnoxBNRException(int eCode, Throwable t) {
        super(t);
        mExceptionCode = eCode;
    }

    public KnoxBNRException(int eCode, String msg, Throwable t) {
        super(msg, t);
        mExceptionCode = eCode;
    }

    public int getExceptionCode() {
        return mExceptionCode;
    }

    @Override
    public String toString() {
        return super.toString() + ", eCode : " + mExceptionCode;
    }

    public void setCode(int code) {
        this.mExceptionCode = code;
    }
}
