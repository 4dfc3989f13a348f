/*
 * Carries answers from a service back to its caller over Binder through five calls, each passing a
 * request id, a success flag and an optional Bundle. asInterface turns a binder into an
 * ISACallback, giving back the Stub itself when it lives in the same process and a Proxy
 * otherwise. Proxy.send writes one shared parcel layout, and Stub.onTransact reads it back in the
 * same order before choosing a method by transaction code. That layout is the interface token, the
 * request id, the flag as 0 or 1, then a presence int that is followed by the Bundle only when it
 * is 1.
 */
package com.solvalor.sa.aidl;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The callback the account service answers through. Each answer carries the request id, whether
 * it succeeded and its values.
 */
public interface ISACallback extends android.os.IInterface {

    /**
     * Receivers extend Stub and implement the five methods; Binder hands each incoming transaction
     * to onTransact.
     */
    public static abstract class Stub extends android.os.Binder implements com.solvalor.sa.aidl.ISACallback {
        private static final java.lang.String DESCRIPTOR = "com.solvalor.sa.aidl.ISACallback";

        /**
         * Construct the stub at attach it to the interface
         */
        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface return the stub itself, so callers in the same process skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.solvalor.sa.aidl.ISACallback interface, generating a proxy if needed.
         */
        public static com.solvalor.sa.aidl.ISACallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A local stub answers a matching descriptor with itself; a remote binder answers
            // null, which falls through to wrapping it in a Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.solvalor.sa.aidl.ISACallback))) {
                return ((com.solvalor.sa.aidl.ISACallback) iin);
            }
            return new com.solvalor.sa.aidl.ISACallback.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION asks which interface this binder implements, so the reply is
            // the descriptor string alone.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // The range test relies on the five codes being consecutive, with onReceiveAccessToken
            // lowest and onReceiveSCloudAccessToken highest. A code such as FIRST_CALL_TRANSACTION
            // + 5 goes to the default Binder handling, so a new method needs its code inside this
            // range.
            if (code < TRANSACTION_onReceiveAccessToken || code > TRANSACTION_onReceiveSCloudAccessToken) {
                return super.onTransact(code, data, reply, flags);
            }

            // Throws if the parcel's interface token doesn't match DESCRIPTOR, before any argument
            // is read.
            data.enforceInterface(DESCRIPTOR);
            int _arg0 = data.readInt();
            // The flag travels as an int, and any non-zero value reads as true.
            boolean _arg1 = (0 != data.readInt());
            // A leading 0 means the sender passed a null Bundle, so nothing more is read and the
            // method receives null.
            Bundle _arg2 = (0 != data.readInt()) ? Bundle.CREATOR.createFromParcel(data) : null;
            switch (code) {
                case TRANSACTION_onReceiveAccessToken:
                    this.onReceiveAccessToken(_arg0, _arg1, _arg2);
                    break;
                case TRANSACTION_onReceiveAuthCode:
                    this.onReceiveAuthCode(_arg0, _arg1, _arg2);
                    break;
                case TRANSACTION_onReceiveChecklistValidation:
                    this.onReceiveChecklistValidation(_arg0, _arg1, _arg2);
                    break;
                case TRANSACTION_onReceiveDisclaimerAgreement:
                    this.onReceiveDisclaimerAgreement(_arg0, _arg1, _arg2);
                    break;
                // Only FIRST_CALL_TRANSACTION + 4 can reach this case, because the range check has
                // already returned for everything else.
                default:
                    this.onReceiveSCloudAccessToken(_arg0, _arg1, _arg2);
                    break;
            }
            // Writes the no-exception marker that Proxy.send consumes with readException.
            reply.writeNoException();
            return true;
        }

        /**
         * The codes count up from FIRST_CALL_TRANSACTION in the order the range check in
         * onTransact expects.
         */
        static final int TRANSACTION_onReceiveAccessToken = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onReceiveAuthCode = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onReceiveChecklistValidation = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onReceiveDisclaimerAgreement = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onReceiveSCloudAccessToken = (IBinder.FIRST_CALL_TRANSACTION + 4);

        private static class Proxy implements com.solvalor.sa.aidl.ISACallback {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onReceiveAccessToken(int reqID, boolean isSucceess, Bundle resultData) throws RemoteException {
                send(Stub.TRANSACTION_onReceiveAccessToken, reqID, isSucceess, resultData);
            }

            @Override
            public void onReceiveAuthCode(int reqID, boolean isSucceess, Bundle resultData) throws RemoteException {
                send(Stub.TRANSACTION_onReceiveAuthCode, reqID, isSucceess, resultData);
            }

            @Override
            public void onReceiveChecklistValidation(int reqID, boolean isSucceess, Bundle resultData) throws RemoteException {
                send(Stub.TRANSACTION_onReceiveChecklistValidation, reqID, isSucceess, resultData);
            }

            @Override
            public void onReceiveDisclaimerAgreement(int reqID, boolean isSucceess, Bundle resultData) throws RemoteException {
                send(Stub.TRANSACTION_onReceiveDisclaimerAgreement, reqID, isSucceess, resultData);
            }

            @Override
            public void onReceiveSCloudAccessToken(int reqID, boolean isSucceess, Bundle resultData) throws RemoteException {
                send(Stub.TRANSACTION_onReceiveSCloudAccessToken, reqID, isSucceess, resultData);
            }

            /**
             * All five calls carry the same arguments, so they share one parcel layout.
             */
            private void send(int code, int reqID, boolean isSucceess, Bundle resultData) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token has to come first because onTransact enforces it before reading
                    // anything else.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(reqID);
                    _data.writeInt(((isSucceess) ? (1) : (0)));
                    // The 1 or 0 written ahead of the Bundle tells the reader whether a Bundle
                    // follows.
                    if (resultData != null) {
                        _data.writeInt(1);
                        resultData.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags of 0 make this a two-way call that blocks until the receiver's
                    // onTransact has returned and filled _reply.
                    mRemote.transact(code, _data, _reply, 0);
                    // Rethrows here any exception that the receiver wrote into the reply.
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool in finally, so a RemoteException from
                    // transact or readException still releases them.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    void onReceiveAccessToken(int reqID, boolean isSucceess, Bundle resultData) throws RemoteException;

    void onReceiveAuthCode(int reqID, boolean isSucceess, Bundle resultData) throws RemoteException;

    void onReceiveChecklistValidation(int reqID, boolean isSucceess, Bundle resultData) throws RemoteException;

    void onReceiveDisclaimerAgreement(int reqID, boolean isSucceess, Bundle resultData) throws RemoteException;

    void onReceiveSCloudAccessToken(int reqID, boolean isSucceess, Bundle resultData) throws RemoteException;
}
