/*
 * Defines the recognizer's remote interface and the binder plumbing for it, in the usual AIDL
 * shape. A client wraps the service's IBinder with Stub.asInterface and gets a Proxy. The Proxy
 * writes the interface token and the arguments into a Parcel and calls transact with a method
 * code. In the service, Stub.onTransact checks the token, reads the arguments in the same order
 * and calls the matching method of its subclass, as HwrService's binder does. Both sides share
 * DESCRIPTOR and the TRANSACTION_ codes, so each Proxy method and its onTransact case must write
 * and read the same fields in the same order.
 */
package com.calnefen.recokit.aidl;

public interface IHwrManager extends android.os.IInterface {

    void convert() throws android.os.RemoteException;

    void convertWaitForIdle() throws android.os.RemoteException;

    void addDrawingPathList(java.util.List<DrawingPath> drawingPath) throws android.os.RemoteException;

    void addDrawingPath(DrawingPath drawingPath) throws android.os.RemoteException;

    /**
     * Sends one chunk of paths. The receiver combines chunks until one arrives with dataFinished
     * true.
     */
    void addLargePaths(java.util.List<DrawingPath> drawingPath, boolean dataFinished) throws android.os.RemoteException;

    /**
     * Passing null clears the callback on the service side.
     */
    void registerOnResultListener(RecognitionCallback callback) throws android.os.RemoteException;

    void cancel() throws android.os.RemoteException;

    void setRecoLanguage(String language) throws android.os.RemoteException;

    void clear() throws android.os.RemoteException;

    void release() throws android.os.RemoteException;

    /**
     * Server-side base. A subclass supplies the method bodies, and the Binder machinery calls
     * onTransact for each incoming call.
     */
    abstract class Stub extends android.os.Binder implements IHwrManager {

        /**
         * Interface token that every Proxy call writes and enforceInterface checks. Both processes
         * must use the same string, compared exactly as written here.
         */
        private static final String DESCRIPTOR = "com.calnefen.recokit.aidl.IHWRManager";
        /**
         * Codes count up from FIRST_CALL_TRANSACTION. Client and service must agree on each one,
         * because onTransact dispatches by number alone. Example: FIRST_CALL_TRANSACTION + 4
         * reaches addLargePaths.
         */
        static final int TRANSACTION_convert = android.os.IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_convertWaitForIdle = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_addDrawingPathList = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_addDrawingPath = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_addLargePaths = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_registerOnResultListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_cancel = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_setRecoLanguage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_clear = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_release = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);

        /**
         * Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface can
         * find it within the same process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for null, the object itself when the binder lives in this process, or a
         * Proxy otherwise. In the local case calls are plain Java calls with no parceling, so
         * arguments such as DrawingPath objects and lists are shared, not copied.
         */
        public static IHwrManager asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IHwrManager))) {
                return ((IHwrManager) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Unknown codes go to Binder.onTransact. Each known case checks the token, which throws
         * SecurityException on a mismatch. It then reads the arguments in the order its Proxy
         * method wrote them, calls the method, and writes the no-exception marker that the Proxy's
         * readException consumes.
         */
        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with the token string.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_convert: {
                    data.enforceInterface(DESCRIPTOR);
                    this.convert();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_convertWaitForIdle: {
                    data.enforceInterface(DESCRIPTOR);
                    this.convertWaitForIdle();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addDrawingPathList: {
                    data.enforceInterface(DESCRIPTOR);
                    java.util.List<DrawingPath> _arg0;
                    // Rebuilds the list through DrawingPath.CREATOR. The result is an ArrayList,
                    // which HwrService's cast depends on.
                    _arg0 = data.createTypedArrayList(DrawingPath.CREATOR);
                    this.addDrawingPathList(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addDrawingPath: {
                    data.enforceInterface(DESCRIPTOR);
                    DrawingPath _arg0 = null;
                    // A leading int of 1 means a path follows and 0 means null, matching what
                    // Proxy.addDrawingPath writes.
                    if ((0 != data.readInt())) {
                        _arg0 = DrawingPath.CREATOR.createFromParcel(data);
                    }
                    this.addDrawingPath(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addLargePaths: {
                    data.enforceInterface(DESCRIPTOR);
                    java.util.List<DrawingPath> _arg0;
                    _arg0 = data.createTypedArrayList(DrawingPath.CREATOR);
                    boolean _arg1;
                    // The boolean travels as an int, and any non-zero value reads as true.
                    _arg1 = (0 != data.readInt());
                    this.addLargePaths(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerOnResultListener: {
                    data.enforceInterface(DESCRIPTOR);
                    RecognitionCallback _arg0;
                    // Turns the received binder back into a callback; a null binder gives a null
                    // callback.
                    _arg0 = RecognitionCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerOnResultListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cancel: {
                    data.enforceInterface(DESCRIPTOR);
                    this.cancel();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setRecoLanguage: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.setRecoLanguage(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_clear: {
                    data.enforceInterface(DESCRIPTOR);
                    this.clear();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_release: {
                    data.enforceInterface(DESCRIPTOR);
                    this.release();
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side, used when the service lives in another process. Each method obtains two
         * parcels, writes the token and arguments, and calls transact with flags 0, so the call
         * blocks until the service returns. readException then rethrows any exception the service
         * reported. The parcels are recycled in finally even when transact or readException
         * throws.
         */
        private static class Proxy implements IHwrManager {

            private android.os.IBinder remote;

            Proxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            /**
             * Not part of IHwrManager; it returns the same token the calls write.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void convert() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_convert, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void convertWaitForIdle() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_convertWaitForIdle, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void addDrawingPathList(java.util.List<DrawingPath> drawingPath) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeTypedList writes the size and then each path through its writeToParcel,
                    // the layout createTypedArrayList reads on the other side.
                    _data.writeTypedList(drawingPath);
                    remote.transact(Stub.TRANSACTION_addDrawingPathList, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void addDrawingPath(DrawingPath drawingPath) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 1 followed by the path, or 0 for null, so onTransact can tell the two
                    // apart.
                    if ((drawingPath != null)) {
                        _data.writeInt(1);
                        drawingPath.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    remote.transact(Stub.TRANSACTION_addDrawingPath, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void addLargePaths(java.util.List<DrawingPath> drawingPath, boolean dataFinished) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeTypedList(drawingPath);
                    // Encodes the flag as 1 or 0.
                    _data.writeInt(((dataFinished) ? (1) : (0)));
                    remote.transact(Stub.TRANSACTION_addLargePaths, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerOnResultListener(RecognitionCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the callback's binder so the service can call back into this process;
                    // a null callback is sent as a null binder.
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    remote.transact(Stub.TRANSACTION_registerOnResultListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void cancel() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_cancel, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setRecoLanguage(String language) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null language is written as a null string and reads back as null on the
                    // other side.
                    _data.writeString(language);
                    remote.transact(Stub.TRANSACTION_setRecoLanguage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void clear() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_clear, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Like every method here, returns only after the service's release has run.
             */
            @Override
            public void release() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_release, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
