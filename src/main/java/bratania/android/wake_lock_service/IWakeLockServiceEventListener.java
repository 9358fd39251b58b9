package bratania.android.wake_lock_service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Listener of a {@link WakeLockService}: it learns the service's state and receives its messages. Both callbacks
 * may arrive off the main thread.
 * <p>
 * This is the Java form of the AIDL interface:
 * </p>
 * <pre>
 * oneway interface IWakeLockServiceEventListener {
 *     void onStateChanged(int newState);
 *     void onMessage(in Message msg);
 * }
 * </pre>
 */
public interface IWakeLockServiceEventListener extends IInterface {

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IWakeLockServiceEventListener {

        private static final String DESCRIPTOR = IWakeLockServiceEventListener.class.getName();

        static final int TRANSACTION_onStateChanged = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onMessage = IBinder.FIRST_CALL_TRANSACTION + 1;

        /**
         * Constructs the stub and attaches it to the interface.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Casts an {@link IBinder} object into an {@link IWakeLockServiceEventListener}, generating a proxy if needed.
         *
         * @param obj the binder.
         * @return the listener, or {@code null} if {@code obj} is {@code null}.
         */
        public static IWakeLockServiceEventListener asInterface(IBinder obj) {
            if (obj == null)
                return null;

            final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IWakeLockServiceEventListener)
                return (IWakeLockServiceEventListener) iin;

            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onStateChanged:
                    data.enforceInterface(DESCRIPTOR);
                    onStateChanged(data.readInt());
                    return true;
                case TRANSACTION_onMessage:
                    data.enforceInterface(DESCRIPTOR);
                    onMessage(data.readInt() != 0 ? Message.CREATOR.createFromParcel(data) : null);
                    return true;
            }

            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Remote-side proxy.
         */
        private static class Proxy implements IWakeLockServiceEventListener {

            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onStateChanged(int newState) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(newState);
                    mRemote.transact(TRANSACTION_onStateChanged, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onMessage(Message msg) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (msg != null) {
                        data.writeInt(1);
                        msg.writeToParcel(data, 0);
                    } else {

                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onMessage, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    /**
     * Called when the service's state changes, and once with the current state when the listener registers.
     *
     * @param newState the state: {@link WakeLockService#STATE_IDLE} or {@link WakeLockService#STATE_WORKING}.
     */
    void onStateChanged(int newState) throws RemoteException;

    /**
     * Called when the service sends a message.
     *
     * @param msg the message.
     */
    void onMessage(Message msg) throws RemoteException;

}
