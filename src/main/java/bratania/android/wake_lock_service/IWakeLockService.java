package bratania.android.wake_lock_service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface of a {@link WakeLockService}, as returned by its {@link WakeLockService#onBind(android.content.Intent)}.
 * <p>
 * This is the Java form of the AIDL interface:
 * </p>
 * <pre>
 * interface IWakeLockService {
 *     void registerEventListener(IWakeLockServiceEventListener listener);
 *     boolean getBooleanValue(String id);
 * }
 * </pre>
 */
public interface IWakeLockService extends IInterface {

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IWakeLockService {

        private static final String DESCRIPTOR = IWakeLockService.class.getName();

        static final int TRANSACTION_registerEventListener = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getBooleanValue = IBinder.FIRST_CALL_TRANSACTION + 1;

        /**
         * Constructs the stub and attaches it to the interface.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Casts an {@link IBinder} object into an {@link IWakeLockService}, generating a proxy if needed.
         *
         * @param obj the binder.
         * @return the service, or {@code null} if {@code obj} is {@code null}.
         */
        public static IWakeLockService asInterface(IBinder obj) {
            if (obj == null)
                return null;

            final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IWakeLockService)
                return (IWakeLockService) iin;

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
                case TRANSACTION_registerEventListener:
                    data.enforceInterface(DESCRIPTOR);
                    registerEventListener(IWakeLockServiceEventListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getBooleanValue:
                    data.enforceInterface(DESCRIPTOR);
                    final boolean result = getBooleanValue(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
            }

            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Remote-side proxy.
         */
        private static class Proxy implements IWakeLockService {

            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void registerEventListener(IWakeLockServiceEventListener listener) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_registerEventListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean getBooleanValue(String id) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(id);
                    mRemote.transact(TRANSACTION_getBooleanValue, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Registers a listener. It is called at once with the service's current state, then on each change of state
     * and on each message. Listeners are dropped when all clients have unbound.
     *
     * @param listener the listener.
     */
    void registerEventListener(IWakeLockServiceEventListener listener) throws RemoteException;

    /**
     * Gets a boolean value of the service.
     *
     * @param id the ID of the value.
     * @return the value; {@code false} for an unknown ID.
     */
    boolean getBooleanValue(String id) throws RemoteException;

}
