package bratania.android.wake_lock_service;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.underdogs.Permissions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The base class of the services of this library. This class provides such features:
 * <ul>
 * <li>Commands run one after another on a worker thread ({@link #executeCommand(Runnable)}) or on the main thread
 * ({@link #postToUiThread(Runnable)}); the service stops itself when all of them are done.</li>
 * <li>Keeps CPU running while commands run, if {@link #shouldUseWakeLock()} and the permission is granted.</li>
 * <li>Clients bind to it as {@link IWakeLockService}: they register {@link IWakeLockServiceEventListener}s, which learn
 * the state ({@link #STATE_IDLE}, {@link #STATE_WORKING}) and the messages of {@link #sendMessage(Message)}.</li>
 * <li>Sends the post pending intents that callers put into command intents ({@link #sendPostPendingIntents(Intent)}).
 * </li>
 * </ul>
 */
@Permissions(required = false,
        names = "android.permission.WAKE_LOCK", description = "Used while commands run")
public abstract class WakeLockService extends Service {

    private static final String CLASSNAME = WakeLockService.class.getName();

    /**
     * Extra: the pending intents to send after the command is done. This is optional.
     */
    @Param(type = Param.Type.INPUT,
            dataTypes = PendingIntent[].class)
    public static final String EXTRA_POST_PENDING_INTENTS = CLASSNAME + ".POST_PENDING_INTENTS";

    /**
     * State: no command is running.
     */
    public static final int STATE_IDLE = -1;

    /**
     * State: some commands are running.
     */
    public static final int STATE_WORKING = 0;

    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final List<IWakeLockServiceEventListener> mEventListeners = new CopyOnWriteArrayList<>();

    /**
     * Number of commands not done yet; guarded by {@code this}.
     */
    private int mCommandCount = 0;
    private volatile int mState = STATE_IDLE;
    private PowerManager.WakeLock mWakeLock;

    private final IWakeLockService.Stub mBinder = new IWakeLockService.Stub() {

        @Override
        public void registerEventListener(IWakeLockServiceEventListener listener) throws RemoteException {
            mEventListeners.add(listener);
            // The listener learns the current state at once, so it needs not wait for a change.
            listener.onStateChanged(mState);
        }

        @Override
        public boolean getBooleanValue(String id) {
            return WakeLockService.this.getBooleanValue(id);
        }
    };

    /**
     * Ends a command, on the main thread.
     */
    private final Runnable mCommandFinisher = new Runnable() {

        @Override
        public void run() {
            synchronized (WakeLockService.this) {
                if (--mCommandCount > 0)
                    return;

                if (mWakeLock != null && mWakeLock.isHeld())
                    mWakeLock.release();
            }

            setState(STATE_IDLE);
            stopSelf();
        }
    };

    /**
     * Checks whether this service should keep CPU running while commands run.
     *
     * @return {@code true} by default.
     */
    protected boolean shouldUseWakeLock() {
        return true;
    }

    /**
     * Gets a boolean value for clients ({@link IWakeLockService#getBooleanValue(String)}).
     *
     * @param id the ID of the value.
     * @return {@code false} by default.
     */
    protected boolean getBooleanValue(String id) {
        return false;
    }

    /**
     * Gets the context.
     *
     * @return this service.
     */
    @NonNull
    public Context getContext() {
        return this;
    }

    /**
     * {@inheritDoc} Subclasses call this for the commands they do not handle: the service then stops itself unless
     * other commands are still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            if (mCommandCount == 0)
                stopSelf(startId);
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have gone, and so have their listeners.
        mEventListeners.clear();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Running commands see Thread#isInterrupted().
        mExecutor.shutdownNow();
        synchronized (this) {
            if (mWakeLock != null && mWakeLock.isHeld())
                mWakeLock.release();
        }

        super.onDestroy();
    }

    /**
     * Executes a command on the worker thread, after the commands before it.
     *
     * @param command the command.
     */
    protected void executeCommand(@NonNull final Runnable command) {
        startCommand();
        mExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    command.run();
                } finally {
                    mUiHandler.post(mCommandFinisher);
                }
            }
        });
    }

    /**
     * Runs a command on the main thread.
     *
     * @param command the command.
     */
    protected void postToUiThread(@NonNull final Runnable command) {
        startCommand();
        mUiHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    command.run();
                } finally {
                    mCommandFinisher.run();
                }
            }
        });
    }

    /**
     * Counts a new command; the first one takes the wake lock and changes the state.
     */
    private void startCommand() {
        synchronized (this) {
            if (mCommandCount++ > 0)
                return;

            if (shouldUseWakeLock() && checkPermission(Manifest.permission.WAKE_LOCK, Process.myPid(),
                    Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
                if (mWakeLock == null)
                    mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK, CLASSNAME);
                mWakeLock.acquire();
            }
        }

        setState(STATE_WORKING);
    }

    private void setState(int state) {
        mState = state;
        for (IWakeLockServiceEventListener listener : mEventListeners) {
            try {
                listener.onStateChanged(state);
            } catch (RemoteException e) {
                mEventListeners.remove(listener);
            }
        }
    }

    /**
     * Sends a message with {@link Message#what} to all listeners.
     *
     * @param what the message code.
     */
    protected void sendMessage(int what) {
        sendMessage(Message.obtain(null, what));
    }

    /**
     * Sends a message to all listeners, on the calling thread.
     *
     * @param msg the message.
     */
    protected void sendMessage(@NonNull Message msg) {
        for (IWakeLockServiceEventListener listener : mEventListeners) {
            try {
                listener.onMessage(msg);
            } catch (RemoteException e) {
                mEventListeners.remove(listener);
            }
        }
    }

    /**
     * Sends the pending intents which the caller put into the command intent ({@link #EXTRA_POST_PENDING_INTENTS}).
     *
     * @param commandIntent the command intent.
     */
    protected void sendPostPendingIntents(@NonNull Intent commandIntent) {
        final Parcelable[] pendingIntents = commandIntent.getParcelableArrayExtra(EXTRA_POST_PENDING_INTENTS);
        if (pendingIntents == null)
            return;

        for (Parcelable pendingIntent : pendingIntents) {
            try {
                ((PendingIntent) pendingIntent).send();
            } catch (PendingIntent.CanceledException e) {
                Log.e(Wls.TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Builder class for building command intents.
     */
    @SuppressWarnings("unchecked")
    public static class IntentBuilder {

        @NonNull
        private final Context mContext;
        @NonNull
        private final Intent mIntent;
        private boolean mAutoBuildUriForPendingIntent = false;

        /**
         * Constructor that assigns necessary fields for building the intent.
         *
         * @param context      the context.
         * @param serviceClass the service class.
         * @param action       the action.
         * @param data         the data.
         */
        public IntentBuilder(@NonNull Context context, @NonNull Class<? extends WakeLockService> serviceClass,
                             @Nullable String action, @Nullable Uri data) {
            mContext = context;
            mIntent = new Intent(action, data, context, serviceClass);
        }

        /**
         * Gets the intent being built.
         *
         * @return the intent.
         */
        @NonNull
        public Intent getIntent() {
            return mIntent;
        }

        /**
         * Sets whether {@link #build()} gives the intent a unique data URI when it has none, so that pending
         * intents made from intents that differ only in their extras are not merged.
         *
         * @param autoBuildUri {@code true} to build the URI.
         * @return this object for chaining.
         */
        @NonNull
        public <T extends IntentBuilder> T setAutoBuildUriForPendingIntent(boolean autoBuildUri) {
            mAutoBuildUriForPendingIntent = autoBuildUri;

            return (T) this;
        }

        /**
         * Adds pending intents to send after the command is done.
         *
         * @param pendingIntents the pending intents.
         * @return this object for chaining.
         * @see #EXTRA_POST_PENDING_INTENTS
         */
        @NonNull
        public <T extends IntentBuilder> T addPostPendingIntents(@NonNull PendingIntent... pendingIntents) {
            final List<Parcelable> list = new ArrayList<>();
            final Parcelable[] old = mIntent.getParcelableArrayExtra(EXTRA_POST_PENDING_INTENTS);
            if (old != null)
                list.addAll(Arrays.asList(old));
            list.addAll(Arrays.asList(pendingIntents));
            mIntent.putExtra(EXTRA_POST_PENDING_INTENTS, list.toArray(new PendingIntent[list.size()]));

            return (T) this;
        }

        /**
         * Builds the intent.
         *
         * @return the intent.
         */
        @NonNull
        public Intent build() {
            if (mAutoBuildUriForPendingIntent && mIntent.getData() == null)
                mIntent.setData(new Uri.Builder().scheme("wls").authority(Wls.UUID)
                        .appendPath(UUID.randomUUID().toString()).build());
            return mIntent;
        }

        /**
         * Starts the service with the intent.
         */
        public void start() {
            mContext.startService(build());
        }
    }
}
