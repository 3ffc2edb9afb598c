/*
 * Defines the callback Binder interface that ConverterService uses to push progress percentages
 * and the final result to a client, with the same stub and proxy structure as IConverter. The
 * client subclasses IConverterResultStub and passes it through IConverter.setCallback; the service
 * receives it from asInterface as an IConverterResultProxy if the client lives in another process,
 * or as the client's own object otherwise. The service calls onProgress after each polling pass
 * and onFinished once per job. Each proxy method writes the token and its arguments in the order
 * onTransact reads them back.
 */
package com.elberio.utils;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A {@link IInterface} interface for {@link ConverterService}
 * to publish progress and result
 */
public interface IConverterResult extends IInterface {
    /**
     * Publish conversion progress
     *
     * @param progress percentage of progress
     */
    void onProgress(int progress) throws RemoteException;

    /**
     * Finish callback after conversion task
     *
     * @param status  success or error
     * @param oFile   output file
     */
    void onFinished(int status, String oFile) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class IConverterResultStub extends Binder implements IConverterResult {
        /**
         * Token that every proxy call writes and onTransact checks before reading arguments.
         */
        private static final String DESCRIPTOR = "com.elberio.utils.IConverterResult";
        /**
         * Each code selects one case in onTransact and must stay distinct from the other.
         */
        static final int TRANSACTION_onProgress = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onFinished = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public IConverterResultStub() {
            // Registering under DESCRIPTOR lets asInterface return this object directly within its
            // own process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an {@link IBinder} object into a {@link IConverterResult}
         *
         * @param obj binder object to be cast
         * @return {@link IConverterResult} object
         */
        public static IConverterResult asInterface(IBinder obj) {
            // A null binder gives null, which ConverterService reads as no callback set.
            if (obj == null) {
                return null;
            }
            IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
            if (iIn != null && (iIn instanceof IConverterResult)) {
                return (IConverterResult) iIn;
            }
            // A remote binder is wrapped in a new proxy that sends each call as one transaction.
            return new IConverterResultProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order the proxy wrote them: one int here; for
                    // onFinished, status then path.
                    int progress = data.readInt();
                    onProgress(progress);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onFinished: {
                    data.enforceInterface(DESCRIPTOR);
                    // ConverterService sends 1 for success and 0 for failure.
                    int status = data.readInt();
                    // Null when the service had no output path, since writeString(null) reads back
                    // as null.
                    String outFile = data.readString();
                    onFinished(status, outFile);
                    reply.writeNoException();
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
         * Client-side IPC implementation for {@link IConverterResult}
         */
        private static class IConverterResultProxy implements IConverterResult {
            private IBinder remote;

            IConverterResultProxy(IBinder obj) {
                this.remote = obj;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onProgress(int progress) throws RemoteException {
                // Both Parcels come from the pool and are recycled in finally, even if transact
                // throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(progress);
                    // Flag 0 makes this a two-way call: the calling service thread waits until the
                    // client's onProgress returns.
                    remote.transact(TRANSACTION_onProgress, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onFinished(int status, String outFile) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(status);
                    // Written after status, the order onTransact reads them.
                    data.writeString(outFile);
                    remote.transact(TRANSACTION_onFinished, data, reply, 0);
                    // readException rethrows any exception the client side wrote back.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
