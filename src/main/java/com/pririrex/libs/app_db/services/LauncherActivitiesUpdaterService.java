/*
 * Refreshes the launcher-activity tables that this app's own content providers keep, one package
 * at a time, and can also wipe one provider's table. onStartCommand maps each of two intent
 * actions to a Runnable and hands it to executeCommand from the wake-lock base service. The update
 * runnable checks whether the package is installed and enabled and collects its enabled launcher
 * activities and their labels. It then walks every provider in this app's manifest, and for each
 * enabled LauncherActivityProvider whose table already holds rows it deletes that package's rows
 * and bulk-inserts fresh ones. Both runnables send the post pending intents afterwards unless
 * interrupted, and the nested IntentBuilder builds the intents that start them.
 */
package com.pririrex.libs.app_db.services;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pririrex.libs.app_db.providers.LauncherActivityProvider;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.wake_lock_service.WakeLockService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;


/**
 * Updates the database for launcher activities.
 */
public class LauncherActivitiesUpdaterService extends WakeLockService {

    private static final String CLASSNAME = LauncherActivitiesUpdaterService.class.getName();

    /**
     * Base for the intents' data URIs; appending the action and the package or provider gives each
     * request its own data, so Intent.filterEquals tells them apart.
     */
    private static final Uri DUMMY_URI = new Uri.Builder().authority(CLASSNAME).build();

    /**
     * Action: update data for the specified application.
     * <p/>
     * <p/>
     * <b>Input</b>
     * <ul>
     * <li>{@link #EXTRA_PACKAGE_NAME}</li>
     * </ul>
     */
    public static final String ACTION_UPDATE_PACKAGE = CLASSNAME + ".UPDATE_PACKAGE";

    /**
     * Extra: the package name.
     */
    public static final String EXTRA_PACKAGE_NAME = CLASSNAME + ".PACKAGE_NAME";

    /**
     * Action: clear all data in database.
     * <p/>
     * <p/>
     * <b>Input</b>
     * <ul>
     * <li>{@link #EXTRA_LAUNCHER_ACTIVITY_PROVIDER}</li>
     * </ul>
     */
    public static final String ACTION_CLEAR_DATABASE = CLASSNAME + ".CLEAR_DATABASE";

    /**
     * Extra: {@link ComponentName} of the {@link LauncherActivityProvider} whose data should be cleared.
     */
    public static final String EXTRA_LAUNCHER_ACTIVITY_PROVIDER = CLASSNAME + ".LAUNCHER_ACTIVITY_PROVIDER";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and any unknown action fall through to the base class.
        if (intent == null) {return super.onStartCommand(intent, flags, startId);}
        final String action = intent.getAction();
        if (ACTION_UPDATE_PACKAGE.equals(action)) {
            executeCommand(new PackageUpdater(intent));
            // START_NOT_STICKY means that, if the process is killed, the system will not recreate
            // the service to redeliver this command.
            return START_NOT_STICKY;
        }
        if (ACTION_CLEAR_DATABASE.equals(action)) {
            executeCommand(new DatabaseCleaner(intent));
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Per-run state: run() fills in the package name, the installed flag and the activity map, and
     * handleProvider reads them once for each provider, so it only works when called from run().
     */
    protected class PackageUpdater implements Runnable {

        private final Intent mIntent;
        private String mPackageName;
        private boolean mPackageExisted;

        /**
         * Stays null when the package is not installed; handleProvider reads it only when
         * mPackageExisted is true.
         */
        private Map<ResolveInfo, CharSequence> mMapActivityNames;

        public PackageUpdater(Intent intent) {mIntent = intent;}

        @Override
        public void run() {
            mPackageName = mIntent.getStringExtra(EXTRA_PACKAGE_NAME);
            // A missing or empty name returns before the try/finally, so in this case no post
            // pending intents are sent.
            if (TextUtils.isEmpty(mPackageName)) {return;}

            boolean enabled;
            mPackageExisted = true;

            // Check if the package existed
            try {
                // Throws NameNotFoundException for an uninstalled package, which clears the flag;
                // handleProvider then only deletes that package's old rows.
                getPackageManager().getPackageInfo(mPackageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                mPackageExisted = false;
            }

            try { // This try is for sending post pending intents regardless of success or fail.
                PackageInfo me;
                try {
                    // GET_PROVIDERS fills me.providers with the content providers declared by this
                    // app. A return here still runs the finally block.
                    me = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    return;
                }
                if (me == null || me.providers == null) {return;}

                if (mPackageExisted) { // Only update data when the package existed.
                    // Check for the package status
                    try {
                        ApplicationInfo appInfo = getPackageManager().getApplicationInfo(mPackageName, 0);
                        enabled = appInfo.enabled;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        return;
                    }
                    // A disabled app returns before any provider is touched, so its existing rows
                    // stay as they are.
                    if (!enabled) {return;}

                    // Get launcher activities of the package
                    final Intent intent =
                            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(mPackageName);
                    // MATCH_ALL asks the package manager not to filter the results; disabled
                    // activities are dropped in the loop below.
                    final List<ResolveInfo> resolves = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL);
                    // We'll keep this information just for quick access.
                    mMapActivityNames = new HashMap<>();
                    for (final ResolveInfo resolve : resolves) {
                        // Checked for each item so that a cancelled command stops early; the
                        // finally block also skips the post intents when the thread is
                        // interrupted.
                        if (Thread.currentThread().isInterrupted()) {return;}

                        if (resolve.activityInfo.enabled) {
                            // Labels are loaded once here and reused for every provider instead of
                            // being loaded again for each one.
                            mMapActivityNames.put(resolve, resolve.activityInfo.loadLabel(getPackageManager()));
                        }
                    }
                }

                // Replace the old data with fresh one in each provider.
                for (final ProviderInfo provider : me.providers) {
                    if (Thread.currentThread().isInterrupted()) {return;}
                    handleProvider(provider);
                }
            } finally {
                if (!Thread.currentThread().isInterrupted()) {sendPostPendingIntents(mIntent);}
            }
        }

        private void handleProvider(@NonNull ProviderInfo providerInfo) {
            // Disabled providers are skipped entirely.
            if (!providerInfo.enabled) {return;}

            // Does it implement LauncherActivityProvider?
            Class<? extends LauncherActivityProvider> launcherActivityProviderClass;
            try {
                // Any failure to load the class named in the manifest is caught as a Throwable
                // below, and that provider is skipped; only subclasses of LauncherActivityProvider
                // pass the check.
                Class<?> clazz = Class.forName(providerInfo.name);
                if (!LauncherActivityProvider.class.isAssignableFrom(clazz)) {return;}
                //noinspection unchecked
                launcherActivityProviderClass = (Class<? extends LauncherActivityProvider>)clazz;
            } catch (Throwable e) {
                e.printStackTrace();
                return;
            }

            CPOExecutor.IntentBuilder bulkInsert = null;
            // The URI of the LauncherActivities table that belongs to this provider class.
            Uri contentUri = SimpleContract.getContentUri(getContext(),
                    launcherActivityProviderClass,
                    LauncherActivityProvider.LauncherActivities.class);
            // Skip the provider if its table holds no rows yet.
            try {
                Uri requestingUri = contentUri.buildUpon().appendQueryParameter("raw_query",
                        Boolean.TRUE.toString()).build();
                // Counts the rows in the table. A count of 0 ends the method, so a table that was
                // never filled is not filled here. A null cursor or a cursor with no row goes on
                // to the delete and the insert. Any exception skips the provider.
                Cursor c = getContentResolver().query(requestingUri, new String[]{"COUNT(*)"}, null, null, null);
                try {
                    if (c != null && c.moveToFirst() && c.getInt(0) <= 0) {return;}
                } finally {
                    if (c != null) {c.close();}
                }
            } catch (Throwable e) {
                e.printStackTrace();
                return;
            }

            // The old rows are removed whether or not the package still exists. sqlEscapeString
            // wraps the name in single quotes and doubles any quote inside it, so com.example
            // becomes 'com.example'.
            getContentResolver().delete(contentUri,
                    Strings.join("package", '=',
                            DatabaseUtils.sqlEscapeString(mPackageName)),
                    null);

            if (mPackageExisted) { // Don't insert fresh data for nonexistent package
                // With an empty map bulkInsert stays null and nothing is started, so a package
                // with no enabled launcher activities ends up with only its rows deleted.
                if (!mMapActivityNames.isEmpty()) {
                    bulkInsert = CPOExecutor.IntentBuilder.newBulkInsert(getContext(), null, contentUri);
                }
                for (ResolveInfo resolve : mMapActivityNames.keySet()) {
                    if (!resolve.activityInfo.enabled) {continue;}
                    CharSequence displayName = mMapActivityNames.get(resolve);
                    // The icon URI is made for this provider class; when it is null the icon_uri
                    // column is left out of the row.
                    Uri iconUri = LauncherActivityProvider.generateActivityIcon(getContext(), launcherActivityProviderClass,
                            resolve.activityInfo.packageName, resolve.activityInfo.name, null);
                    ContentValues values = new ContentValues();
                    values.put("package", resolve.activityInfo.packageName);
                    values.put("class", resolve.activityInfo.name);
                    // An empty label is stored as null instead of as an empty string.
                    values.put("display_name",
                            TextUtils.isEmpty(displayName) ? null : displayName.toString());
                    if (iconUri != null) {values.put("icon_uri", iconUri.toString());}
                    bulkInsert.addValues(values);
                }
            }

            // The collected rows are only submitted when start is called.
            if (bulkInsert != null) {bulkInsert.start();}
        }
    }

    private class DatabaseCleaner implements Runnable {

        private final Intent mIntent;

        public DatabaseCleaner(Intent intent) {mIntent = intent;}

        @Override
        public void run() {
            try {
                // The provider's ComponentName comes from the extra and the cleaner runs on this
                // thread; the finally block sends the post intents even if the cleaner throws,
                // unless the thread is interrupted.
                new LauncherActivityProvider.LauncherActivityProviderCleaner(getContext(),
                        mIntent.getParcelableExtra(EXTRA_LAUNCHER_ACTIVITY_PROVIDER)).run();
            } finally {
                if (!Thread.currentThread().isInterrupted()) {sendPostPendingIntents(mIntent);}
            }
        }
    }

    /**
     * Builds the service intents, each with a data URI based on DUMMY_URI with the action appended
     * as a path segment.
     */
    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        @NonNull
        public static IntentBuilder newPackageUpdater(@NonNull Context context) {
            // The caller must also call setPackageName; without it the updater returns at its
            // empty-name check.
            return new IntentBuilder(context, ACTION_UPDATE_PACKAGE,
                    DUMMY_URI.buildUpon().appendPath(ACTION_UPDATE_PACKAGE).build());
        }

        @NonNull
        public static IntentBuilder newDatabaseCleaner(@NonNull Context context,
                                                       @NonNull ComponentName launcherActivityProviderName) {
            // flattenToString gives the package/class form of the ComponentName, which is appended
            // as one encoded path segment, so each provider gets distinct data.
            return new IntentBuilder(context, ACTION_CLEAR_DATABASE,
                    DUMMY_URI.buildUpon().appendPath(ACTION_CLEAR_DATABASE)
                            .appendPath(launcherActivityProviderName.flattenToString()).build())
                    .setLauncherActivityProvider(launcherActivityProviderName);
        }

        private IntentBuilder(@NonNull Context context, @Nullable String action, @Nullable Uri data) {
            super(context, LauncherActivitiesUpdaterService.class, action, data);
        }

        @NonNull
        public <T extends IntentBuilder> T setPackageName(@NonNull String packageName) {
            getIntent().putExtra(EXTRA_PACKAGE_NAME, packageName);
            // Replaces the data set by newPackageUpdater, adding the package as a further path
            // segment so that updates for different packages differ.
            getIntent().setData(DUMMY_URI.buildUpon().appendPath(ACTION_UPDATE_PACKAGE).appendPath(packageName).build());
            // The unchecked cast returns the builder as whatever subtype the caller expects, so
            // calls can be chained.
            return (T)this;
        }

        @NonNull
        public <T extends IntentBuilder> T setLauncherActivityProvider(@NonNull ComponentName launcherActivityProviderName) {
            getIntent().putExtra(EXTRA_LAUNCHER_ACTIVITY_PROVIDER, launcherActivityProviderName);
            return (T)this;
        }
    }
}
