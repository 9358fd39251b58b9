package com.pririrex.libs.app_db.providers;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * A database of the launcher activities of all packages: name, label and icon of each. It fills its table
 * with every launcher activity on its first use; {@code LauncherActivitiesUpdaterService} keeps it in sync
 * with package changes. The icons that it generates are PNG files under
 * {@code <files dir>/}{@link #ICONS_DIR}; they are deleted with their rows.
 */
public abstract class LauncherActivityProvider extends SimpleProvider {

    /**
     * The folder of the generated icon files, in the app's files dir.
     */
    public static final String ICONS_DIR = "launcher-icons";

    private static final String METHOD_GENERATE_ACTIVITY_ICON = "generate_activity_icon";
    private static final String METHOD_CLEAR_DATABASE = "clear_database";
    private static final String KEY_PACKAGE_NAME = "package_name";
    private static final String KEY_ACTIVITY_CLASS_NAME = "activity_class_name";
    private static final String KEY_OUTPUT_URI = "output_uri";
    private static final String KEY_ICON_URI = "icon_uri";

    @Table(LauncherActivities.TABLE_NAME)
    public interface LauncherActivities extends BaseTable {

        String TABLE_NAME = "launcher_activities";

        @Column(type = Column.Type.TEXT)
        String COLUMN_PACKAGE = "package";

        @Column(type = Column.Type.TEXT)
        String COLUMN_CLASS = "class";

        @Column(type = Column.Type.TEXT)
        String COLUMN_DISPLAY_NAME = "display_name";

        @Column(type = Column.Type.TEXT)
        String COLUMN_ICON_URI = "icon_uri";
    }

    /**
     * Generates the icon of an activity through the given provider.
     *
     * @param outputUri where to write the icon, or {@code null} to let the provider choose.
     * @return the icon's URI, or {@code null} if none could be made.
     */
    @Nullable
    public static Uri generateActivityIcon(@NonNull Context context,
                                           @NonNull Class<? extends LauncherActivityProvider> providerClass,
                                           @NonNull String packageName, @NonNull String activityClassName,
                                           @Nullable Uri outputUri) {
        Bundle extras = new Bundle();
        extras.putString(KEY_PACKAGE_NAME, packageName);
        extras.putString(KEY_ACTIVITY_CLASS_NAME, activityClassName);
        if (outputUri != null)
            extras.putString(KEY_OUTPUT_URI, outputUri.toString());
        Bundle result = context.getContentResolver().call(
                SimpleContract.getContentUri(context, providerClass, LauncherActivities.class),
                METHOD_GENERATE_ACTIVITY_ICON, null, extras);
        String iconUri = result == null ? null : result.getString(KEY_ICON_URI);
        return iconUri == null ? null : Uri.parse(iconUri);
    }

    @Override
    public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        if (METHOD_CLEAR_DATABASE.equals(method)) {
            clearDatabase();
            return null;
        }
        if (!METHOD_GENERATE_ACTIVITY_ICON.equals(method) || extras == null)
            return super.call(method, arg, extras);

        ContentValues values = new ContentValues();
        values.put(KEY_PACKAGE_NAME, extras.getString(KEY_PACKAGE_NAME));
        values.put(KEY_ACTIVITY_CLASS_NAME, extras.getString(KEY_ACTIVITY_CLASS_NAME));
        values.put(KEY_OUTPUT_URI, extras.getString(KEY_OUTPUT_URI));
        Uri iconUri = generateActivityIcon(
                SimpleContract.getContentUri(getContext(), getClass(), LauncherActivities.class), values);
        Bundle result = new Bundle();
        result.putString(KEY_ICON_URI, iconUri == null ? null : iconUri.toString());
        return result;
    }

    /**
     * Writes the activity's icon as a PNG to {@code output_uri}, or to a file of this provider.
     *
     * @param values {@code package_name}, {@code activity_class_name} and optional {@code output_uri}.
     * @return the output URI or the file URI of the icon, or {@code null} on failure.
     */
    @Nullable
    protected Uri generateActivityIcon(@NonNull Uri baseUri, @Nullable ContentValues values) {
        if (values == null)
            return null;
        final String packageName = values.getAsString(KEY_PACKAGE_NAME);
        final String activityClassName = values.getAsString(KEY_ACTIVITY_CLASS_NAME);
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(activityClassName))
            return null;
        final String outputUriStr = values.getAsString(KEY_OUTPUT_URI);

        try {
            final Drawable icon = getContext().getPackageManager()
                    .getActivityIcon(new ComponentName(packageName, activityClassName));
            Uri result;
            OutputStream os;
            if (TextUtils.isEmpty(outputUriStr)) {
                File file = new File(new File(new File(getContext().getFilesDir(), ICONS_DIR), getClass().getName()),
                        packageName + "/" + activityClassName + ".png");
                file.getParentFile().mkdirs();
                os = new FileOutputStream(file);
                result = Uri.fromFile(file);
            } else {
                result = Uri.parse(outputUriStr);
                os = getContext().getContentResolver().openOutputStream(result);
            }
            try {
                toBitmap(icon).compress(Bitmap.CompressFormat.PNG, 100, os);
            } finally {
                os.close();
            }
            return result;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Deletes an icon of a removed row.
     *
     * @param values {@code icon_uri}.
     * @return {@code null} when the icon is gone, or the URI of an icon that could not be deleted.
     */
    @Nullable
    protected Uri deleteIconUri(@NonNull Uri baseUri, @Nullable ContentValues values) {
        final String iconUriStr = values == null ? null : values.getAsString(KEY_ICON_URI);
        if (TextUtils.isEmpty(iconUriStr))
            return null;
        final Uri iconUri = Uri.parse(iconUriStr);
        if (!"file".equals(iconUri.getScheme()))
            return null;
        final File file = new File(iconUri.getPath());
        return !file.exists() || file.delete() ? null : iconUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!Boolean.parseBoolean(uri.getQueryParameter(PARAM_RAW_QUERY)))
            fillOnFirstUse(uri);
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        deleteIconUris(uri, selection, selectionArgs);
        return super.delete(uri, selection, selectionArgs);
    }

    @Override
    protected void clearDatabase() {
        deleteIconUris(SimpleContract.getContentUri(getContext(), getClass(), LauncherActivities.class), null, null);
        super.clearDatabase();
    }

    /**
     * Calls {@link #deleteIconUri(Uri, ContentValues)} for the icon of every row that the selection takes.
     */
    private void deleteIconUris(Uri uri, String selection, String[] selectionArgs) {
        Cursor c = super.query(uri, new String[]{LauncherActivities.COLUMN_ICON_URI}, selection, selectionArgs, null);
        try {
            while (c.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put(KEY_ICON_URI, c.getString(0));
                deleteIconUri(uri, values);
            }
        } finally {
            c.close();
        }
    }

    /**
     * Fills the empty table with every launcher activity.
     */
    private synchronized void fillOnFirstUse(Uri uri) {
        final Uri tableUri = SimpleContract.getContentUri(getContext(), getClass(), LauncherActivities.class);
        Cursor c = super.query(tableUri, new String[]{"COUNT(*)"}, null, null, null);
        try {
            if (!c.moveToFirst() || c.getInt(0) > 0)
                return;
        } finally {
            c.close();
        }

        final PackageManager pm = getContext().getPackageManager();
        for (ResolveInfo resolve : pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            ContentValues values = new ContentValues();
            values.put(KEY_PACKAGE_NAME, resolve.activityInfo.packageName);
            values.put(KEY_ACTIVITY_CLASS_NAME, resolve.activityInfo.name);
            Uri iconUri = generateActivityIcon(tableUri, values);

            values = new ContentValues();
            values.put(LauncherActivities.COLUMN_PACKAGE, resolve.activityInfo.packageName);
            values.put(LauncherActivities.COLUMN_CLASS, resolve.activityInfo.name);
            CharSequence label = resolve.activityInfo.loadLabel(pm);
            values.put(LauncherActivities.COLUMN_DISPLAY_NAME, TextUtils.isEmpty(label) ? null : label.toString());
            if (iconUri != null)
                values.put(LauncherActivities.COLUMN_ICON_URI, iconUri.toString());
            super.insert(tableUri, values);
        }
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
            return ((BitmapDrawable) drawable).getBitmap();
        final int width = Math.max(1, drawable.getIntrinsicWidth());
        final int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Empties a launcher-activity provider, icons included.
     */
    public static class LauncherActivityProviderCleaner implements Runnable {

        private final Context mContext;
        private final ComponentName mProvider;

        /**
         * @param provider the provider to empty; nothing is done when {@code null}.
         */
        public LauncherActivityProviderCleaner(@NonNull Context context, @Nullable ComponentName provider) {
            mContext = context;
            mProvider = provider;
        }

        @Override
        public void run() {
            if (mProvider == null)
                return;
            try {
                final String authority = mContext.getPackageManager().getProviderInfo(mProvider, 0).authority;
                mContext.getContentResolver().call(Uri.parse("content://" + authority), METHOD_CLEAR_DATABASE,
                        null, null);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

    }

}
