/*
 * Defines a Binder interface that carries page start, page end, page view and event calls across
 * processes. Callers get an implementation through Stub.asInterface: the Stub subclass itself in
 * its own process, elsewhere a Proxy that marshals each call into a Parcel and transacts it
 * synchronously. Stub.onTransact unmarshals by transaction code, invokes the matching abstract
 * method on the subclass and writes an empty-exception reply that the Proxy reads back.
 */
package com.zennora.analytics;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * Binder contract for forwarding page and event calls from another process. Proxy and
 * Stub.onTransact must agree on each method's transaction code and on the exact order and type of
 * every field.
 */
public interface RemoteAgentInterface extends IInterface {

    void onPageStart(String page, int layers, long time) throws RemoteException;

    void onPageEnd(String page, int layers, long time) throws RemoteException;

    void onPageView(String page, long time) throws RemoteException;

    void onPageViewEnd(String page, long time) throws RemoteException;

    void recordEvent(boolean needEscape, String eventId, Map values, long sequence, long duration) throws RemoteException;

    /**
     * Subclasses supply the five methods, and onTransact turns incoming transactions into calls on
     * them.
     */
    public static abstract class Stub extends Binder implements RemoteAgentInterface {
        /**
         * Client side: holds the remote binder and writes arguments in exactly the order
         * Stub.onTransact reads them.
         */
        static class Proxy implements RemoteAgentInterface {
            private IBinder binder;

            Proxy(IBinder remote) {
                this.binder = remote;
            }

            public IBinder asBinder() {
                return this.binder;
            }

            public void onPageStart(String page, int layers, long time) throws RemoteException {
                // Both parcels come from the pool and go back in finally, whether the transaction
                // succeeds or throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The descriptor token lets enforceInterface on the receiving side reject
                    // parcels meant for another interface.
                    data.writeInterfaceToken("com.zennora.analytics.IRemoteAgentInterface");
                    data.writeString(page);
                    data.writeInt(layers);
                    data.writeLong(time);
                    // Code 1 equals IBinder.FIRST_CALL_TRANSACTION; flags 0 makes this a blocking
                    // call that waits for the reply.
                    this.binder.transact(1, data, reply, 0);
                    // Rethrows an exception the remote side wrote into the reply; otherwise it
                    // returns normally.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onPageEnd(String page, int layers, long time) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zennora.analytics.IRemoteAgentInterface");
                    data.writeString(page);
                    data.writeInt(layers);
                    data.writeLong(time);
                    // Same layout as onPageStart; only code 2 tells the two apart.
                    this.binder.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Page views carry no layers field, so onTransact reads just a string and a long for
             * codes 3 and 4.
             */
            public void onPageView(String page, long time) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zennora.analytics.IRemoteAgentInterface");
                    data.writeString(page);
                    data.writeLong(time);
                    this.binder.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onPageViewEnd(String page, long time) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zennora.analytics.IRemoteAgentInterface");
                    data.writeString(page);
                    data.writeLong(time);
                    this.binder.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void recordEvent(boolean needEscape, String eventId, Map values, long sequence, long duration) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zennora.analytics.IRemoteAgentInterface");
                    // The flag travels as int 1 or 0, and onTransact treats any nonzero value as
                    // true.
                    int flag = 0;
                    if (needEscape) {
                        flag = 1;
                    }
                    data.writeInt(flag);
                    data.writeString(eventId);
                    // writeMap encodes each key and value with Parcel's generic value writer, so
                    // the raw Map may hold only types Parcel can write.
                    data.writeMap(values);
                    data.writeLong(sequence);
                    data.writeLong(duration);
                    this.binder.transact(5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            // Registers this object under the descriptor so queryLocalInterface returns it to
            // callers in the same process, letting asInterface skip the Proxy.
            attachInterface(this, "com.zennora.analytics.IRemoteAgentInterface");
        }

        /**
         * Returns null for a null binder and the Stub itself when the binder lives in this
         * process. Otherwise it returns a Proxy.
         */
        public static RemoteAgentInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("com.zennora.analytics.IRemoteAgentInterface");
            // A local interface of some other type also falls back to a Proxy.
            if (localInterface == null || !(localInterface instanceof RemoteAgentInterface)) {
                return new Proxy(binder);
            }
            return (RemoteAgentInterface) localInterface;
        }

        /**
         * The Stub serves as its own binder.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Returns true for each code it handles; unknown codes go to Binder.onTransact, which
         * decides the result.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // Reads the token written by the Proxy and throws if it does not match this
                    // descriptor.
                    data.enforceInterface("com.zennora.analytics.IRemoteAgentInterface");
                    onPageStart(data.readString(), data.readInt(), data.readLong());
                    // An empty-exception reply lets the Proxy's readException return normally.
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.zennora.analytics.IRemoteAgentInterface");
                    onPageEnd(data.readString(), data.readInt(), data.readLong());
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.zennora.analytics.IRemoteAgentInterface");
                    onPageView(data.readString(), data.readLong());
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface("com.zennora.analytics.IRemoteAgentInterface");
                    onPageViewEnd(data.readString(), data.readLong());
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface("com.zennora.analytics.IRemoteAgentInterface");
                    // Arguments are read in the order Proxy.recordEvent wrote them. The map comes
                    // back as a HashMap loaded with this class's class loader.
                    recordEvent(0 != data.readInt(), data.readString(), data.readHashMap(getClass().getClassLoader()), data.readLong(), data.readLong());
                    reply.writeNoException();
                    return true;
                // Answers a descriptor query with the same descriptor string the Proxy writes.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.zennora.analytics.IRemoteAgentInterface");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
