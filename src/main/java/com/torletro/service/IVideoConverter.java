/*
 * Defines a cross-process interface for converting a video, reversing it and cancelling, with a
 * hand-written Binder stub and proxy. A client turns the service's IBinder into an IVideoConverter
 * with Stub.asInterface. In another process that gives a Proxy, which packs the arguments into a
 * Parcel and calls transact. The service's Stub subclass unpacks them in onTransact and calls its
 * own convert, reverse or cancel. Both sides must write and read the fields in the same order,
 * under the same descriptor and transaction codes. Progress and results come back through the
 * IVideoConverterListener sent with each request.
 */
package com.torletro.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.torletro.service.util.ConvertParams;

public interface IVideoConverter extends IInterface {
    void convert(ConvertParams params, IVideoConverterListener listener) throws RemoteException;

    void reverse(ConvertParams params, IVideoConverterListener listener) throws RemoteException;

    void cancel() throws RemoteException;

    public static abstract class Stub extends Binder implements IVideoConverter {
        /**
         * Interface token that every Proxy call writes first and that onTransact checks with
         * enforceInterface, so both sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.torletro.service.IVideoConverter";
        /**
         * Codes that pick the method in onTransact; the Proxy sends these same constants, so
         * renumbering only one side would send calls to the wrong method.
         */
        static final int TRANSACTION_convert = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_reverse = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_cancel = IBinder.FIRST_CALL_TRANSACTION + 2;

        /**
         * Registers this object under DESCRIPTOR so that queryLocalInterface finds it when the
         * caller runs in the same process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the object itself when it lives in this process, so
         * those calls run directly without parcelling; any other binder is wrapped in a Proxy that
         * forwards over IPC.
         */
        public static IVideoConverter asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
                return iface != null && iface instanceof IVideoConverter ?
                        (IVideoConverter) iface : new IVideoConverter.Stub.Proxy(binder);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the standard query for which interface this binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_convert:
                    data.enforceInterface(DESCRIPTOR);
                    ConvertParams _arg0_conv;
                    // A leading int of 0 marks a null ConvertParams, and any other value means the
                    // params follow; this matches what Proxy.convert writes.
                    if (data.readInt() != 0) {
                        _arg0_conv = ConvertParams.CREATOR.createFromParcel(data);
                    } else {
                        _arg0_conv = null;
                    }
                    IVideoConverterListener _arg1_conv;
                    // The listener arrives as a binder and is wrapped in a proxy, or is the local
                    // object when caller and service share a process; a null binder gives a null
                    // listener.
                    _arg1_conv = IVideoConverterListener.Stub.asInterface(data.readStrongBinder());
                    this.convert(_arg0_conv, _arg1_conv);
                    // Writes an empty exception header so that the caller's readException returns
                    // normally.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_reverse:
                    data.enforceInterface(DESCRIPTOR);
                    ConvertParams _arg0_rev;
                    if (data.readInt() != 0) {
                        _arg0_rev = ConvertParams.CREATOR.createFromParcel(data);
                    } else {
                        _arg0_rev = null;
                    }
                    IVideoConverterListener _arg1_rev;
                    _arg1_rev = IVideoConverterListener.Stub.asInterface(data.readStrongBinder());
                    this.reverse(_arg0_rev, _arg1_rev);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_cancel:
                    data.enforceInterface(DESCRIPTOR);
                    this.cancel();
                    reply.writeNoException();
                    return true;
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side of the interface: each method writes the token and arguments in the order
         * onTransact reads them, then blocks in transact, because flags 0 makes the call
         * synchronous until the service replies.
         */
        private static class Proxy implements IVideoConverter {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void convert(ConvertParams cvParams, IVideoConverterListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (cvParams != null) {
                        _data.writeInt(1);
                        cvParams.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // A null listener is sent as a null binder, which the service reads back as a
                    // null listener.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(TRANSACTION_convert, _data, _reply, 0);
                    // Rethrows any exception the service wrote into the reply; the finally block
                    // returns both parcels to the pool even when this throws.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void reverse(ConvertParams cvParams, IVideoConverterListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (cvParams != null) {
                        _data.writeInt(1);
                        cvParams.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(TRANSACTION_reverse, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void cancel() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_cancel, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
