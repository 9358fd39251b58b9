package bratania.android.wake_lock_service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Param;

@SuppressWarnings("WeakerAccess")
public class IntentExecutorService extends WakeLockService {

    private static final String CLASSNAME = IntentExecutorService.class.getName();

    /**
     * Action: asks the service to execute the intent.
     */
    public static final String ACTION_EXECUTE_INTENT = CLASSNAME + ".EXECUTE_INTENT";

    /**
     * Extra: the target intent to execute. This must be specified.
     */
    @Param(dataTypes = Intent.class,
            required = true,
            type = Param.Type.INPUT)
    public static final String EXTRA_TARGET_INTENT = CLASSNAME + ".TARGET_INTENT";

    /**
     * Extra: the type of the target intent. It can be one of {@link IntentType} fields. This
     * extra must be specified.
     */
    @Param(dataTypes = IntentType.class,
            required = true,
            type = Param.Type.INPUT)
    public static final String EXTRA_INTENT_TYPE = CLASSNAME + ".INTENT_TYPE";

    @Param(dataTypes = String.class,
            required = true,
            type = Param.Type.INPUT)
    private static final String EXTRA_SIGNATURE = CLASSNAME + ".SIGNATURE";

    /**
     * Types of intents.
     */
    public enum IntentType {ACTIVITY, BROADCAST, SERVICE}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null)
            return super.onStartCommand(null, flags, startId);

        if (ACTION_EXECUTE_INTENT.equals(intent.getAction())) {
            executeCommand(new IntentExecutor(intent.getParcelableExtra(EXTRA_TARGET_INTENT),
                    (IntentType) intent.getSerializableExtra(EXTRA_INTENT_TYPE)));

            return START_NOT_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Executing class.
     */
    @SuppressWarnings("JavaDoc")
    private class IntentExecutor implements Runnable {

        @NonNull
        private final Intent targetIntent;
        @NonNull
        private final IntentType intentType;

        public IntentExecutor(@NonNull final Intent targetIntent,
                                           IntentType intentType) {
            this.targetIntent = targetIntent;
            this.intentType = intentType;
        }

        @Override
        public void run() {
            try {
                switch (intentType) {
                    case ACTIVITY:
                        startActivity(targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                        break;
                    case BROADCAST:
                        sendBroadcast(targetIntent);

                        break;
                    case SERVICE:
                        startService(targetIntent);

                        break;
                }
            } catch (Throwable t) {
                Log.e(Wls.TAG, t.getMessage(), t);
            }
        }
    }

    /**
     * Builder class for building intents.
     */
    @SuppressWarnings("unchecked")
    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        /**
         * Constructor that assigns necessary fields for building the intent.
         *
         * @param context   the context.
         * @param signature signature of the intent.
         */
        public IntentBuilder(@NonNull Context context, @NonNull Object signature) {
            super(context, IntentExecutorService.class, ACTION_EXECUTE_INTENT, null);
            setAutoBuildUriForPendingIntent(true);

            setSignature(signature);
        }

        /**
         * Sets the target intent.
         *
         * @param targetIntent the target intent.
         * @return this object for chaining.
         */
        @NonNull
        public <T extends IntentBuilder> T setTargetIntent(@NonNull final Intent targetIntent) {
            getIntent().putExtra(EXTRA_TARGET_INTENT, targetIntent);

            return (T) this;
        }

        /**
         * Sets the type of the target intent.
         *
         * @param intentType the intent type.
         * @return this object for chaining.
         */
        @NonNull
        public <T extends IntentBuilder> T setIntentType(@NonNull final IntentType intentType) {
            getIntent().putExtra(EXTRA_INTENT_TYPE, intentType);

            return (T) this;
        }

        /**
         * Sets the target intent and its type.
         *
         * @param targetIntent the target intent.
         * @param intentType   the intent type.
         * @return this object for chaining.
         * @see #setTargetIntent(Intent)
         * @see #setIntentType(IntentType)
         */
        @NonNull
        public <T extends IntentBuilder> T setTargetIntent(@NonNull final Intent targetIntent,
                                                           @NonNull final IntentType intentType) {

            return setTargetIntent(targetIntent).setIntentType(intentType);
        }

        @NonNull
        public final <T extends IntentBuilder> T setSignature(@NonNull final Object signature) {
            getIntent().putExtra(EXTRA_SIGNATURE, signature.toString());

            return (T) this;
        }
    }

}
