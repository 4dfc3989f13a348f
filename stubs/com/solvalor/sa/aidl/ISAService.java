// Stand-in for the account app's sign-in service interface (outside code): the one call the app makes.
package com.solvalor.sa.aidl;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The sign-in service's binder interface. requestAccessToken answers later, or at once, through
 * the callback's onReceiveAccessToken with the same request id.
 */
public interface ISAService extends android.os.IInterface {

    public static abstract class Stub extends android.os.Binder implements ISAService {
        private static final String DESCRIPTOR = "com.solvalor.sa.aidl.ISAService";

        static final int TRANSACTION_requestAccessToken = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ISAService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISAService) {
                return (ISAService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_requestAccessToken:
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    Bundle _arg1 = (0 != data.readInt()) ? Bundle.CREATOR.createFromParcel(data) : null;
                    ISACallback _arg2 = ISACallback.Stub.asInterface(data.readStrongBinder());
                    this.requestAccessToken(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ISAService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void requestAccessToken(int requestId, Bundle options, ISACallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(requestId);
                    if (options != null) {
                        _data.writeInt(1);
                        options.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder((callback == null) ? null : callback.asBinder());
                    mRemote.transact(TRANSACTION_requestAccessToken, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * options may hold "expired_access_token": the token the caller found expired.
     */
    void requestAccessToken(int requestId, Bundle options, ISACallback callback) throws RemoteException;
}
