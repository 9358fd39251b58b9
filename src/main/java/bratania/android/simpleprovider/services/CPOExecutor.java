package bratania.android.simpleprovider.services;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Applies content provider operations, or a bulk insert, on its worker thread. Build the requests with
 * {@link IntentBuilder}.
 */
public class CPOExecutor extends BaseIntentService
{

    private static final String CLASSNAME = CPOExecutor.class.getName();

    /**
     * Action: apply {@link #EXTRA_OPERATIONS} as one batch on the provider of {@link #EXTRA_AUTHORITY}.
     */
    public static final String ACTION_BATCH_OPERATIONS = CLASSNAME + ".BATCH_OPERATIONS";

    /**
     * Action: insert {@link #EXTRA_VALUES} into the table of the intent's data URI.
     */
    public static final String ACTION_BULK_INSERT = CLASSNAME + ".BULK_INSERT";

    /**
     * String extra: the provider's authority.
     */
    public static final String EXTRA_AUTHORITY = CLASSNAME + ".AUTHORITY";

    /**
     * {@link ArrayList} of {@link ContentProviderOperation}.
     */
    public static final String EXTRA_OPERATIONS = CLASSNAME + ".OPERATIONS";

    /**
     * {@link ArrayList} of {@link ContentValues}.
     */
    public static final String EXTRA_VALUES = CLASSNAME + ".VALUES";

    public CPOExecutor()
    {
        super(CLASSNAME);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        try
        {
            if (ACTION_BATCH_OPERATIONS.equals(intent.getAction()))
            {
                final ArrayList<ContentProviderOperation> operations = intent
                        .getParcelableArrayListExtra(EXTRA_OPERATIONS);
                getContentResolver().applyBatch(intent.getStringExtra(EXTRA_AUTHORITY), operations);
            }
            else if (ACTION_BULK_INSERT.equals(intent.getAction()))
            {
                final ArrayList<ContentValues> values = intent.getParcelableArrayListExtra(EXTRA_VALUES);
                getContentResolver().bulkInsert(intent.getData(), values.toArray(new ContentValues[values.size()]));
            }
        }
        catch (Throwable t)
        {
            Log.e("SP_EAFFE9CF_23.0.2", t.getMessage(), t);
        }
    }

    /**
     * Builds requests of {@link CPOExecutor}.
     */
    public static class IntentBuilder
    {

        private final Context mContext;
        private final Intent mIntent;
        private final ArrayList<ContentProviderOperation> mOperations = new ArrayList<>();
        private final ArrayList<ContentValues> mValues = new ArrayList<>();

        private IntentBuilder(Context context, Class<? extends CPOExecutor> serviceClass, String action)
        {
            mContext = context;
            mIntent = new Intent(context, serviceClass != null ? serviceClass : CPOExecutor.class)
                    .setAction(action);
        }

        /**
         * @param context the context.
         * @param serviceClass the executor service, {@code null} for {@link CPOExecutor}.
         * @param authority the authority of the provider that takes the operations.
         * @return a builder of a batch; add its operations with {@link #addOperations(ContentProviderOperation...)}.
         */
        public static IntentBuilder newBatchOperations(Context context, Class<? extends CPOExecutor> serviceClass,
                String authority)
        {
            final IntentBuilder result = new IntentBuilder(context, serviceClass, ACTION_BATCH_OPERATIONS);
            result.mIntent.putExtra(EXTRA_AUTHORITY, authority);
            return result;
        }

        /**
         * @param context the context.
         * @param serviceClass the executor service, {@code null} for {@link CPOExecutor}.
         * @param contentUri the table URI to insert into.
         * @return a builder of a bulk insert; add its rows with {@link #addValues(ContentValues...)}.
         */
        public static IntentBuilder newBulkInsert(Context context, Class<? extends CPOExecutor> serviceClass,
                Uri contentUri)
        {
            final IntentBuilder result = new IntentBuilder(context, serviceClass, ACTION_BULK_INSERT);
            result.mIntent.setData(contentUri);
            return result;
        }

        public IntentBuilder addOperations(ContentProviderOperation... operations)
        {
            mOperations.addAll(Arrays.asList(operations));
            return this;
        }

        public IntentBuilder addValues(ContentValues... values)
        {
            mValues.addAll(Arrays.asList(values));
            return this;
        }

        /**
         * @return the intent to start the service with.
         */
        public Intent build()
        {
            final Intent result = new Intent(mIntent);
            if (ACTION_BATCH_OPERATIONS.equals(result.getAction()))
                result.putParcelableArrayListExtra(EXTRA_OPERATIONS, new ArrayList<>(mOperations));
            else
                result.putParcelableArrayListExtra(EXTRA_VALUES, new ArrayList<>(mValues));
            return result;
        }

        /**
         * Starts the service with {@link #build()}.
         */
        public ComponentName start()
        {
            return mContext.startService(build());
        }

    }

}
