/*
 * Defines the callback interface that the conversion service uses to report progress, completion
 * with the output path, and error codes back to its client, using the same Binder stub and proxy
 * pattern as the request interface. The client implements Stub and passes it with each request.
 * Across processes the service calls it through Proxy, which parcels one argument per call and
 * waits for the reply. Sender and receiver must agree on the descriptor and on every transaction
 * code.
 */
package com.torletro.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IVideoConverterListener extends IInterface {
    public void onProgress(int progress) throws RemoteException;

    public void onComplete(String clipPath) throws RemoteException;

    public void onError(int code) throws RemoteException;

    abstract class Stub extends Binder implements IVideoConverterListener {
        private static final String DESCRIPTOR = "com.torletro.service.IVideoConverterListener";
        /**
         * onComplete uses the first call code and onProgress the next one; only the pairing
         * between Proxy and onTransact matters, and both use these constants.
         */
        static final int TRANSACTION_onProgress = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onComplete = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 2;

        /**
         * Registers this callback under DESCRIPTOR so a same-process caller gets it back from
         * queryLocalInterface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Gives the local Stub itself when the binder belongs to this process, a forwarding Proxy
         * otherwise, and null for a null binder.
         */
        public static IVideoConverterListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
                return iface != null && iface instanceof IVideoConverterListener ?
                        (IVideoConverterListener) iface : new IVideoConverterListener.Stub.Proxy(binder);
            }
        }

        /**
         * Returns this Stub as the binder that is written into the service request.
         */
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onComplete:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the path that Proxy.onComplete wrote; a null path written by the
                    // sender reads back as null.
                    String _arg0_complete = data.readString();
                    this.onComplete(_arg0_complete);
                    // The empty exception header lets the caller's readException return without
                    // throwing.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onProgress:
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0_progress = data.readInt();
                    this.onProgress(_arg0_progress);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onError:
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0_error = data.readInt();
                    this.onError(_arg0_error);
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Used by the service to call a client in another process; each call blocks until the
         * client's onTransact has run the callback, and exceptions come back through
         * readException.
         */
        private static class Proxy implements IVideoConverterListener {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onComplete(String clipPath) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(clipPath);
                    this.remote.transact(TRANSACTION_onComplete, _data, _reply, 0);
                    // The finally block below recycles both parcels whether or not this rethrows.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onProgress(int progress) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(progress);
                    this.remote.transact(TRANSACTION_onProgress, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onError(int code) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(code);
                    this.remote.transact(TRANSACTION_onError, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
