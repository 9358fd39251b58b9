/*
 * Rebuilds the icon pack table behind IconPacksProvider from string-array resources when it may be
 * stale. An ACTION_UPDATE_ICON_PACKS intent is handed to WakeLockService.executeCommand as an
 * IconPacksUpdater. The updater rebuilds when the icon package's install update time is newer than
 * the time stored in AppSettings, or when the table has fewer rows than expected. Its post pending
 * intents are sent only after a successful rebuild or a confirmed up-to-date table, and only if
 * the thread was not interrupted. The stored time changes only after a rebuild.
 */
package com.pririrex.piptec.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.pririrex.piptec.R;
import com.pririrex.piptec.providers.IconPacksProvider;
import com.pririrex.piptec.util.AppSettings;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.wake_lock_service.WakeLockService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;


public class IconPacksService extends WakeLockService {
    private static final String CLASSNAME = IconPacksService.class.getName();

    public static final String ACTION_UPDATE_ICON_PACKS = CLASSNAME + ".UPDATE_ICON_PACKS";

    /**
     * Keeps the start intent so its post pending intents can be sent when the work succeeds.
     */
    private class IconPacksUpdater implements Runnable {

        @NonNull
        private final Intent intent;

        public IconPacksUpdater(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            final long lastUpdateTime;
            final long iconPacksLastUpdate;
            boolean ok = false;
            try {
                // If the package is not installed, getPackageInfo throws; the catch below logs it,
                // ok stays false and no intents are sent.
                lastUpdateTime = getPackageManager().getPackageInfo("com.pririrex.materialthings", 0).lastUpdateTime;
                iconPacksLastUpdate = AppSettings.getIconPacksLastUpdate(getContext());
                Log.i("MATERIAL_PRO_7274fb23", IconPacksUpdater.class.getName() + "#run() >> lastUpdateTime = " + new Date(lastUpdateTime) + " iconPacksLastUpdate = " + new Date(iconPacksLastUpdate));

                /*
                 * Even if the icon packs are up to date, we also need to
                 * verify database to make sure its existence.
                 */
                if (iconPacksLastUpdate < lastUpdateTime
                        || !verifyIconPacksDatabase()) {
                    if (updateIconPacks()) {
                        // Stores the package's update time, not the current time, so later runs
                        // compare equal and skip the rebuild until the package is updated again.
                        AppSettings.setIconPacksLastUpdate(getContext(), lastUpdateTime);
                        Log.i("MATERIAL_PRO_7274fb23", IconPacksUpdater.class.getName() + "#run() >> Updated successfully. New time stamp: " + new Date(lastUpdateTime));
                        ok = true;
                    }
                } else
                    // Up to date and complete: nothing to rebuild, which succeeds too.
                    ok = true;
            } catch (Throwable t) {
                Log.e("MATERIAL_PRO_7274fb23", t.getMessage(), t);
            } finally {
                if (ok)
                    if (!Thread.currentThread().isInterrupted())
                        sendPostPendingIntents(intent);
            }
        }

        /**
         * The table counts as present only if its row count reaches the number of entries in
         * R.array.icon_pack. A null cursor or no result row also fails, e.g. 250 rows against 300
         * entries returns false and forces a rebuild.
         */
        private boolean verifyIconPacksDatabase() {
            final int contentCount = getResources().getStringArray(R.array.icon_pack).length;
            boolean result = true;
            Cursor c = getContentResolver().query(SimpleContract.getContentUri(getContext(), IconPacksProvider.class, IconPacksProvider.IconPacks.class),
                    new String[]{"COUNT(*)"},
                    null,
                    null,
                    null);
            try {
                if (c == null || !c.moveToFirst() || c.getInt(0) < contentCount)
                    result = false;

                Log.i("MATERIAL_PRO_7274fb23", IconPacksUpdater.class.getName() + "#verifyIconPacksDatabase() >> " + result);
            } finally {
                if (c != null)
                    c.close();
            }

            return result;
        }

        private boolean updateIconPacks() {
            final Uri uri = SimpleContract.getContentUri(getContext(), IconPacksProvider.class, IconPacksProvider.IconPacks.class);
            // All existing rows are deleted first so the rebuild replaces the table rather than
            // adding to it.
            getContentResolver().delete(uri, null, null);
            final TypedArray iconPacks = getResources().obtainTypedArray(R.array.icon_packs);
            try {
                final List<ContentValues> listContentValues = new ArrayList<>();
                final Set<Integer> setResIds = new HashSet<>();
                // Runs one pass more than R.array.icon_packs has entries. With three group arrays,
                // passes 0 to 2 read each referenced array with its index as group_id, and pass 3
                // reads R.array.icon_pack with group_id -1.
                for (int i = 0; i < iconPacks.length() + 1; i++) {
                    String[] iconPack = getResources().getStringArray(i < iconPacks.length() ? iconPacks.getResourceId(i, 0)
                            : R.array.icon_pack);
                    for (int j = 0; j < iconPack.length; j++) {
                        final String icon = iconPack[j];
                        if (TextUtils.isEmpty(icon))
                            continue;

                        // Names with no matching drawable in com.pririrex.materialthings give 0
                        // and are skipped.
                        final int resId = getResources().getIdentifier(icon, "drawable", "com.pririrex.materialthings");
                        // getIdentifier returns 0 when the drawable does not exist, so that name
                        // is skipped.
                        if (resId == 0)
                            continue;

                        // Only the final pass skips drawables seen before, so group -1 holds just
                        // drawables absent from every group, while one drawable may still appear
                        // in several groups.
                        if (i == iconPacks.length() && setResIds.contains(resId))
                            /*
                             * It's already added
                             */
                            continue;

                        // Recorded before the display name check, so a drawable whose name cleans
                        // to empty still counts as seen.
                        setResIds.add(resId);

                        final String name = iconFileNameToDisplayName(icon);
                        if (TextUtils.isEmpty(name))
                            continue;

                        final ContentValues values = new ContentValues();
                        values.put("group_id", i == iconPacks.length() ? -1L : i);
                        values.put("name", name);
                        values.put("res_id", resId);
                        listContentValues.add(values);

                        // Flushes at 500 pending rows or at the final pass's last entry; the flush
                        // after each pass empties the rest, so no bulkInsert exceeds 500 rows.
                        if (listContentValues.size() >= 500
                                || (i >= iconPacks.length() && j >= iconPack.length - 1))
                            if (!listContentValues.isEmpty()) {
                                getContentResolver().bulkInsert(uri,
                                        listContentValues.toArray(new ContentValues[listContentValues.size()]));
                                listContentValues.clear();
                            }
                    }

                    if (!listContentValues.isEmpty())
                        getContentResolver().bulkInsert(uri,
                                listContentValues.toArray(new ContentValues[listContentValues.size()]));
                    listContentValues.clear();
                }
            } finally {
                // Recycled even when an insert throws, because the TypedArray must be released
                // after use.
                iconPacks.recycle();
            }

            // Always true here; failures propagate as exceptions to run(), which then skips the
            // timestamp and the intents.
            return true;
        }

        @NonNull
        private String iconFileNameToDisplayName(@NonNull String iconFileName) {
            final StringBuilder result = new StringBuilder(iconFileName
                    .replaceAll("_+", " ")
                    .replaceAll("[\\s]{2,}", " ")
                    .trim()
                    .toLowerCase());

            if (result.length() == 0)
                return "";

            for (int i = 0; i < result.length(); i++) {
                if (i == 0)
                    result.setCharAt(i, Character.toUpperCase(result.charAt(i)));
                else if (Character.isSpaceChar(result.charAt(i)))
                    if (i + 1 < result.length())
                        result.setCharAt(i + 1, Character.toUpperCase(result.charAt(i + 1)));
            }

            return result.toString();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        if (ACTION_UPDATE_ICON_PACKS.equals(intent.getAction())) {
            executeCommand(new IconPacksUpdater(intent));
            // START_STICKY applies only to this action; null and other intents are passed to the
            // base class.
            return START_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        @NonNull
        public static IntentBuilder newIconPacksUpdater(@NonNull Context context) {
            // Builds the start intent for ACTION_UPDATE_ICON_PACKS addressed to IconPacksService.
            return new IntentBuilder(context, ACTION_UPDATE_ICON_PACKS, null);
        }

        private IntentBuilder(@NonNull Context context, @Nullable String action, @Nullable Uri uri) {
            super(context, IconPacksService.class, action, null);
        }

    }

}
