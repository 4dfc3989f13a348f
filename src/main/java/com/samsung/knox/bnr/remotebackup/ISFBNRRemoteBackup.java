/*
 * Defines a Binder interface for a remote backup service and its client and server plumbing. Stub
 * is the server base: it decodes each incoming transaction, checks the interface token, calls the
 * matching abstract method and writes the result into the reply. Proxy is the client side: it
 * writes the token and arguments into a Parcel, makes a blocking transact call and reads the reply
 * back. Both sides must agree on the transaction codes and on the order of values in each Parcel.
 * asInterface hands an in-process caller the Stub object itself, and hands any other caller a
 * Proxy.
 */
package com.samsung.knox.bnr.remotebackup;

import android.os.IBinder;

import java.util.List;

public interface ISFBNRRemoteBackup extends android.os.IInterface {

    /**
     * Server-side base class. A concrete service extends it and implements the interface methods,
     * which onTransact calls on the Binder thread that receives each request.
     */
    public static abstract class Stub extends android.os.Binder implements com.samsung.knox.bnr.remotebackup.ISFBNRRemoteBackup {
        /**
         * The proxy writes this token into every request and onTransact checks it, so the string
         * must be the same in client and server builds.
         */
        private static final java.lang.String DESCRIPTOR = "com.samsung.knox.bnr.remotebackup.ISFBNRRemoteBackup";

        /**
         * Construct the stub at attach it to the interface
         */
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface return it, which
            // is how asInterface skips parceling for callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.samsung.knox.bnr.remotebackup.ISFBNRRemoteBackup  interface, generating a proxy if needed.
         */
        public static com.samsung.knox.bnr.remotebackup.ISFBNRRemoteBackup asInterface(android.os.IBinder obj) {
            // A null binder yields a null interface instead of a Proxy around nothing.
            if ((obj == null)) {
                return null;
            }
            // A non-null result means the service lives in this process, so the object is returned
            // as is and calls on it are direct method calls.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.samsung.knox.bnr.remotebackup.ISFBNRRemoteBackup))) {
                return ((com.samsung.knox.bnr.remotebackup.ISFBNRRemoteBackup) iin);
            }
            // Any other binder is wrapped in a Proxy, so every call on the result becomes a
            // transact.
            return new com.samsung.knox.bnr.remotebackup.ISFBNRRemoteBackup.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int  code, android.os.Parcel data, android.os.Parcel reply, int  flags) throws android.os.RemoteException {
            switch (code) {
                // The standard descriptor query is answered before any token check, because the
                // caller is asking which interface this is.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getBackupItems:
                    // Rejects a Parcel whose leading token is not DESCRIPTOR, so a client built
                    // for a different interface cannot reach the method below.
                    data.enforceInterface(DESCRIPTOR);
                    List<RemoteBackupItem> _result = this.getBackupItems();
                    // The no-exception header must come before the result, because the proxy's
                    // readException consumes it before it reads the value.
                    reply.writeNoException();
                    // A null list is written as a length of -1, and the proxy's
                    // createTypedArrayList turns that back into null, so "no items" and "empty
                    // list" stay distinct.
                    reply.writeTypedList(_result);
                    return true;
                case TRANSACTION_registerCallBack:
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order the proxy wrote them: binder, then string,
                    // then int. Any change in order on one side only would shift every later
                    // value.
                    com.samsung.knox.bnr.remotebackup.ISFBackupCallBack _arg0 = com.samsung.knox.bnr.remotebackup.ISFBackupCallBack.Stub.asInterface(data.readStrongBinder());
                    String _arg1 = data.readString();
                    // Booleans travel as ints. Any nonzero value reads as true, for example 1
                    // becomes true and 0 becomes false.
                    boolean _arg2 = (0 != data.readInt());
                    boolean _result0 = this.registerCallBack(_arg0, _arg1,_arg2);
                    reply.writeNoException();
                    reply.writeInt(((_result0) ? (1) : (0)));
                    return true;
                case TRANSACTION_unRegisterCallBack:
                    data.enforceInterface(DESCRIPTOR);
                    String _arg3 = data.readString();
                    boolean _result1 = this.unRegisterCallBack(_arg3);
                    reply.writeNoException();
                    reply.writeInt(((_result1) ? (1) : (0)));
                    return true;
                case TRANSACTION_getCloudUsage:
                    data.enforceInterface(DESCRIPTOR);
                    // The method returns nothing, so the reply carries only the exception header.
                    this.getCloudUsage();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_startBackup:
                    data.enforceInterface(DESCRIPTOR);
                    // This pairs with writeStringList on the proxy side, and a null list comes
                    // back as null.
                    List<java.lang.String> _arg4 = data.createStringArrayList();
                    boolean _arg5 = (0 != data.readInt());
                    boolean _result2 = this.startBackup(_arg4, _arg5);
                    reply.writeNoException();
                    reply.writeInt(((_result2) ? (1) : (0)));
                    return true;
                case TRANSACTION_cancelBackup:
                    data.enforceInterface(DESCRIPTOR);
                    this.cancelBackup();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getBackupStatus:
                    data.enforceInterface(DESCRIPTOR);
                    int _result3 = this.getBackupStatus();
                    reply.writeNoException();
                    reply.writeInt(_result3);
                    return true;
                case TRANSACTION_isSFBNRSupported:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result4 = this.isSFBNRSupported();
                    reply.writeNoException();
                    reply.writeInt(((_result4) ? (1) : (0)));
                    return true;
            }

            // Codes not handled here go to Binder.onTransact, which deals with the framework's own
            // codes and returns false for unknown ones.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * The codes are consecutive offsets from FIRST_CALL_TRANSACTION, in interface order.
         * Renumbering or reordering them makes clients and servers built at different times call
         * the wrong method.
         */
        static final int TRANSACTION_getBackupItems = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_registerCallBack = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_unRegisterCallBack = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getCloudUsage = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_startBackup = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_cancelBackup = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_getBackupStatus = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_isSFBNRSupported = (IBinder.FIRST_CALL_TRANSACTION + 7);

        /**
         * Client-side implementation. Each method marshals its arguments, calls the remote binder
         * and unmarshals the reply.
         */
        private static class Proxy implements com.samsung.knox.bnr.remotebackup.ISFBNRRemoteBackup {
            /**
             * The binder of the remote service. Every call goes through its transact.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                // Returns the remote binder, not this wrapper, so the proxy can itself be sent in
                // another Parcel.
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /*
             * returns the types of the files that can be backed up
             */
            @Override
            public java.util.List<RemoteBackupItem> getBackupItems() throws android.os.RemoteException {
                // Both Parcels come from a pool, and the finally block returns them even when
                // transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.util.List<RemoteBackupItem> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes the call synchronous, so this thread blocks until the server
                    // has written the reply.
                    mRemote.transact(Stub.TRANSACTION_getBackupItems, _data, _reply, 0);
                    // Rethrows an exception that the server wrote into the reply, before any
                    // attempt to read a result.
                    _reply.readException();
                    // Items are rebuilt with RemoteBackupItem.CREATOR, which reads the fields in
                    // the order writeToParcel wrote them.
                    _result = _reply.createTypedArrayList(RemoteBackupItem.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /*
             * This function is used to register an callback function that will be used to relay events to the
             * invoking application
             */
            @Override
            public boolean registerCallBack(com.samsung.knox.bnr.remotebackup.ISFBackupCallBack callBackFMM, java.lang.String packageName, boolean isProgressNeeded) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder, so the server receives no callback
                    // object.
                    _data.writeStrongBinder((((callBackFMM == null)) ? (null) : (callBackFMM.asBinder())));
                    _data.writeString(packageName);
                    // Encoded as 1 or 0 to match the server's "nonzero means true" read.
                    _data.writeInt(((isProgressNeeded) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_registerCallBack, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /**
             * This is used to unregister the application
             */
            @Override
            public boolean unRegisterCallBack(java.lang.String packageName) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_unRegisterCallBack, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }


            @Override
            public void getCloudUsage() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCloudUsage, _data, _reply, 0);
                    // The call is made only for its side effect on the server, so nothing is read
                    // after the exception check.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /*
             * This API is used to start the backup for the categories
             *
             * @param sourceList, List of source files to be backup
             * @param isUrgent, specifies whether the backup is time critical
             */
            @Override
            public boolean startBackup(java.util.List<java.lang.String> sourceList, boolean isUrgent) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The list is written as a length followed by its strings, and
                    // createStringArrayList on the server reads it back in that form.
                    _data.writeStringList(sourceList);
                    _data.writeInt(((isUrgent) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_startBackup, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /*
             * This API is used to cancel the backup
             */
            @Override
            public void cancelBackup() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_cancelBackup, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public int getBackupStatus() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getBackupStatus, _data, _reply, 0);
                    _reply.readException();
                    // The status is passed through as a raw int, with no mapping on this side.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /*
             *
             * @return true if SFBNR backup and restore is supported
             */
            @Override
            public boolean isSFBNRSupported() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isSFBNRSupported, _data, _reply, 0);
                    _reply.readException();
                    // The server wrote 1 or 0, and any nonzero value counts as true.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }
        }
    }

    /*
    * returns the types of the files that can be backed up
    */
    List<RemoteBackupItem> getBackupItems() throws android.os.RemoteException;

    /*
     * This function is used to register an callback function that will be used to relay events to the
     * invoking application
     */
    boolean registerCallBack(com.samsung.knox.bnr.remotebackup.ISFBackupCallBack callBackFMM, java.lang.String packageName, boolean isProgressNeeded) throws android.os.RemoteException;

    /**
     * This is used to unregister the application
     */
    boolean unRegisterCallBack(java.lang.String packageName) throws android.os.RemoteException;

    /**
     * Returns nothing to the caller. Whatever result the call produces is not carried in this
     * reply.
     */
    void getCloudUsage() throws android.os.RemoteException;

    /*
     * This API is used to start the backup for the categories
     *
     * @param sourceList, List of source files to be backup
     * @param isUrgent, specifies whether the backup is time critical
     */
    boolean startBackup(java.util.List<java.lang.String> sourceList, boolean isUrgent) throws android.os.RemoteException;

    /*
     * This API is used to cancel the backup
     */
    void cancelBackup() throws android.os.RemoteException;

    /**
     * The status comes back as a plain int, and this interface defines no named values for it.
     */
    int getBackupStatus() throws android.os.RemoteException;

    /*
     *
     * @return true if SFBNR backup and restore is supported
     */
    boolean isSFBNRSupported() throws android.os.RemoteException;
}
