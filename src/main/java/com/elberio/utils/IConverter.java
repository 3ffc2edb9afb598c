/*
 * Defines the Binder interface through which bound clients query ConverterService and register a
 * result callback, with a hand-written stub and proxy. The service subclasses IConverterStub,
 * whose onTransact unpacks each call from a Parcel. A client wraps the IBinder it gets from
 * binding with asInterface, receiving the local object in the same process or an IConverterProxy
 * that writes the matching Parcel layout and calls transact. Both sides share DESCRIPTOR and the
 * TRANSACTION_ codes, so any change to a method's Parcel layout must be made in onTransact and in
 * the proxy together.
 */
package com.elberio.utils;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A {@link IInterface} interface to communicate with
 * {@link ConverterService}
 */
public interface IConverter extends IInterface {
    /**
     * Process ID of the service
     *
     * @return to kill the service
     */
    int getPid() throws RemoteException;

    /**
     * Check if service is still running
     *
     * @return {@code true} if service is running
     */
    boolean isRunning() throws RemoteException;

    /**
     * Sets callback instance to retrieve conversion results
     *
     * @param callback instance for result
     */
    void setCallback(IConverterResult callback) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class IConverterStub extends Binder implements IConverter {
        /**
         * The interface token written by every proxy call and checked by enforceInterface, which
         * throws SecurityException on a mismatch.
         */
        private static final String DESCRIPTOR = "com.elberio.utils.IConverter";
        /**
         * Each code selects one case in onTransact; Binder reserves the values below
         * FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_getPid = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_setCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_isRunning = (IBinder.FIRST_CALL_TRANSACTION + 2);

        public IConverterStub() {
            // Registering this object under DESCRIPTOR makes queryLocalInterface return it, so
            // in-process callers bypass the proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an {@link IBinder} object into a {@link IConverter}
         *
         * @param obj binder object to be cast
         * @return {@link IConverter} object
         */
        public static IConverter asInterface(IBinder obj) {
            // A null binder, for example before the service is connected, yields null rather than
            // a proxy.
            if (obj == null) {
                return null;
            }
            IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
            if (iIn != null && (iIn instanceof IConverter)) {
                return (IConverter) iIn;
            }
            // A remote binder gets a new proxy on each call, and each proxy call costs one
            // transaction.
            return new IConverterProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_getPid: {
                    // The token is read and checked before any argument, matching the proxy's
                    // writeInterfaceToken.
                    data.enforceInterface(DESCRIPTOR);
                    int result = getPid();
                    // The no-exception header goes before the result because the proxy's
                    // readException reads it first.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_setCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder from the client becomes a null callback, which clears the
                    // service's callback.
                    setCallback(IConverterResult.IConverterResultStub
                            .asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isRunning: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isRunning();
                    reply.writeNoException();
                    // Booleans cross as ints; the proxy treats any nonzero value as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case INTERFACE_TRANSACTION: {
                    // Answers descriptor queries from the Binder framework with this interface's
                    // token.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            // Other codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side IPC implementation for {@link IConverter}
         */
        private static class IConverterProxy implements IConverter {
            private IBinder remote;

            IConverterProxy(IBinder obj) {
                this.remote = obj;
            }

            @Override
            public int getPid() throws RemoteException {
                // Both Parcels come from the pool and are recycled in finally, even if transact or
                // readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getPid, data, reply, 0);
                    // readException rethrows any exception the service side wrote, before the
                    // result is read.
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean isRunning() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_isRunning, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void setCallback(IConverterResult callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder, which the stub turns back into
                    // null.
                    data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    remote.transact(TRANSACTION_setCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
