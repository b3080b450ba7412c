/*
 * Defines the binder callback that the recognition service uses to send its client a result
 * string, an engine error string or a bare error. Stub is the receiving end: onTransact checks the
 * interface token, reads the arguments and calls the matching method. Proxy is the sending end:
 * each method writes the token and arguments to a Parcel, makes a blocking transact with flags 0
 * and rethrows any exception reported in the reply. asInterface chooses between them. A binder
 * owned by this process gives back its own object, and any other binder is wrapped in a Proxy.
 */
package com.calnefen.recokit.aidl;

/**
 * Binder callback through which the recognition service reports back to its client. Stub runs in
 * the client and receives the calls, while Proxy runs in the service and marshals them.
 */
public interface RecognitionCallback extends android.os.IInterface {

    void onResult(String result) throws android.os.RemoteException;

    void onEngineError(String error) throws android.os.RemoteException;

    void onError() throws android.os.RemoteException;

    abstract class Stub extends android.os.Binder implements RecognitionCallback {

        /**
         * Proxy writes this string as the interface token and Stub checks it with
         * enforceInterface, so both ends must use the same value.
         */
        private static final String DESCRIPTOR = "com.calnefen.recokit.aidl.RecognitionCallback";
        /**
         * The order of these constants fixes the wire code of each call; Proxy sends and Stub
         * dispatches on the same three values.
         */
        static final int TRANSACTION_onResult = android.os.IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onEngineError = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onError = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);

        public Stub() {
            // attachInterface registers this object under DESCRIPTOR, which lets
            // queryLocalInterface return it directly in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static RecognitionCallback asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A non-null result means the binder is a local Stub, so calls go to it directly with
            // no Parcel marshalling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof RecognitionCallback))) {
                return ((RecognitionCallback) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION is the framework's request for the descriptor and is
                // answered without a token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onResult: {
                    // enforceInterface throws a SecurityException when the token in the Parcel
                    // does not match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.onResult(_arg0);
                    // writeNoException tells the Proxy's readException that the call finished
                    // normally.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onEngineError: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.onEngineError(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onError: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onError();
                    reply.writeNoException();
                    return true;
                }
            }
            // Any code not handled above goes to Binder's default handling, which covers the
            // system's own codes and returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements RecognitionCallback {

            private android.os.IBinder remote;

            Proxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            /**
             * Not part of the interface; it returns the same descriptor that Stub checks.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onResult(String result) throws android.os.RemoteException {
                // Both Parcels come from a pool and are recycled in finally, so they are returned
                // even when transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(result);
                    remote.transact(Stub.TRANSACTION_onResult, _data, _reply, 0);
                    // readException rethrows an exception the Stub side wrote into the reply, in
                    // place of writeNoException.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onEngineError(String error) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(error);
                    remote.transact(Stub.TRANSACTION_onEngineError, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onError() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_onError, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
