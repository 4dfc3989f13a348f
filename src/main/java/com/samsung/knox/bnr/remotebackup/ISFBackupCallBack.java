/*
 * Carries backup callbacks across processes over Binder. Proxy turns each call into a parcel
 * holding the interface token and then the arguments in a fixed order, and sends it with a
 * transaction code. On the receiving side, Stub.onTransact checks the token, reads the arguments
 * in that same order and calls the matching method of the implementation. asInterface chooses
 * between the two: a binder living in the caller's process is used directly, and any other is
 * wrapped in a Proxy. Both sides must agree on the descriptor, the codes and the argument order of
 * every call, so a change to one side must be made on the other.
 */
package com.samsung.knox.bnr.remotebackup;

import android.os.IBinder;

/**
 * Callback the binding app registers through ISFBNRRemoteBackup.registerCallBack; the service
 * reports the backup's course through it.
 */
public interface ISFBackupCallBack extends android.os.IInterface {

    /**
     * Extended by the object that receives the callbacks; being a Binder, it is what gets handed
     * across, and onTransact unpacks incoming calls into the abstract methods.
     */
    public static abstract class Stub extends android.os.Binder implements com.samsung.knox.bnr.remotebackup.ISFBackupCallBack {
        /**
         * Written first into every request and checked by enforceInterface on receipt; also the
         * key for queryLocalInterface, so both ends must use this exact string.
         */
        private static final java.lang.String DESCRIPTOR = "com.samsung.knox.bnr.remotebackup.ISFBackupCallBack";

        /**
         * Construct the stub and attach it to the interface
         */
        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface return it, so callers in the same process skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.samsung.knox.bnr.remotebackup.ISFBackupCallBack interface, generating a proxy if needed.
         */
        public static com.samsung.knox.bnr.remotebackup.ISFBackupCallBack asInterface(android.os.IBinder obj) {
            // A null binder yields null rather than a Proxy, so callers must check the result
            // before calling through it.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Non-null only when the binder lives in this process and was attached with this
            // descriptor; the object is then returned itself and calls are plain Java calls.
            if (((iin != null) && (iin instanceof com.samsung.knox.bnr.remotebackup.ISFBackupCallBack))) {
                return ((com.samsung.knox.bnr.remotebackup.ISFBackupCallBack) iin);
            }
            // Otherwise the binder belongs to another process, and each call becomes a Proxy
            // transaction.
            return new com.samsung.knox.bnr.remotebackup.ISFBackupCallBack.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // Each case reads the arguments in exactly the order the matching Proxy method wrote
            // them, after the interface token.
            switch (code) {
                // Answers a query for the interface name; no token check is needed here.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onLocalBackup:
                    // Throws SecurityException when the parcel's leading token is not this
                    // descriptor, so a mismatched caller never reaches the implementation.
                    data.enforceInterface(DESCRIPTOR);
                    this.onLocalBackup(data.readString());
                    // Marks the reply as successful; the Proxy's readException reads this marker
                    // back.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onBackupProgress:
                    data.enforceInterface(DESCRIPTOR);
                    this.onBackupProgress(data.readLong());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onBackupComplete:
                    data.enforceInterface(DESCRIPTOR);
                    this.onBackupComplete();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onCancelComplete:
                    data.enforceInterface(DESCRIPTOR);
                    this.onCancelComplete();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onOPFailed:
                    data.enforceInterface(DESCRIPTOR);
                    // String first, then int, as Proxy.onOPFailed writes them; swapping the reads
                    // would misread the parcel.
                    java.lang.String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    this.onOPFailed(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onOPStart:
                    data.enforceInterface(DESCRIPTOR);
                    // Here the order is int then string, the reverse of onOPFailed, matching
                    // Proxy.onOPStart.
                    int _arg2 = data.readInt();
                    java.lang.String _arg3 = data.readString();
                    this.onOPStart(_arg2, _arg3);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onGetUsage:
                    data.enforceInterface(DESCRIPTOR);
                    RemoteDataUsage _arg4 = null;
                    // A leading 0 means the sender passed null; 1 means a RemoteDataUsage follows,
                    // rebuilt by its CREATOR.
                    if (0 != data.readInt()) {
                        _arg4 = RemoteDataUsage.CREATOR.createFromParcel(data);
                    }
                    this.onGetUsage(_arg4);
                    reply.writeNoException();
                    return true;
            }

            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Codes count up from FIRST_CALL_TRANSACTION, 0 to 6; both ends must be built with the
         * same numbering, or a call lands on the wrong method.
         */
        static final int TRANSACTION_onLocalBackup = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onBackupProgress = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onBackupComplete = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onCancelComplete = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onOPFailed = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_onOPStart = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_onGetUsage = (IBinder.FIRST_CALL_TRANSACTION + 6);

        private static class Proxy implements com.samsung.knox.bnr.remotebackup.ISFBackupCallBack {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                // Returns the remote binder, so passing this proxy on hands out the underlying
                // object, not the wrapper.
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onLocalBackup(java.lang.String categoryList) throws android.os.RemoteException {
                // Parcels come from a pool and go back in finally, even when transact or
                // readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(categoryList);
                    // Flag 0 makes the call synchronous: it returns only after the receiver's
                    // onTransact has finished.
                    mRemote.transact(Stub.TRANSACTION_onLocalBackup, _data, _reply, 0);
                    // Rethrows here an exception the receiver wrote into the reply; after
                    // writeNoException it returns normally.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onBackupProgress(long progress) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(progress);
                    mRemote.transact(Stub.TRANSACTION_onBackupProgress, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onBackupComplete() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onBackupComplete, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onCancelComplete() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onCancelComplete, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onOPFailed(java.lang.String appNameStamp, int errorCode) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appNameStamp);
                    _data.writeInt(errorCode);
                    mRemote.transact(Stub.TRANSACTION_onOPFailed, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onOPStart(int opID, java.lang.String source) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(opID);
                    _data.writeString(source);
                    mRemote.transact(Stub.TRANSACTION_onOPStart, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onGetUsage(RemoteDataUsage usage) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the 1/0 presence marker that onTransact checks before reading;
                    // writeToParcel must write the fields in the order CREATOR reads them.
                    if (usage != null) {
                        _data.writeInt(1);
                        usage.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onGetUsage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Each method throws RemoteException when the transaction to the other process fails, for
     * example when that process has died.
     */
    void onLocalBackup(java.lang.String categoryList) throws android.os.RemoteException;

    void onBackupProgress(long progress) throws android.os.RemoteException;

    void onBackupComplete() throws android.os.RemoteException;

    void onCancelComplete() throws android.os.RemoteException;

    void onOPFailed(java.lang.String appNameStamp, int errorCode) throws android.os.RemoteException;

    void onOPStart(int opID, java.lang.String source) throws android.os.RemoteException;

    void onGetUsage(RemoteDataUsage usage) throws android.os.RemoteException;
}
