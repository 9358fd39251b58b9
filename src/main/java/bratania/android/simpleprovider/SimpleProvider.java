package bratania.android.simpleprovider;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTable;
import bratania.android.underdogs.NonNull;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A content provider on one SQLite database. Its tables are the public nested types (its own and inherited
 * ones) that carry {@link Table} and extend {@link BaseTable}; their columns are the {@link Column} constants.
 * <p>
 * URIs (see {@link SimpleContract}): {@code content://<authority>/<table>} for a table and
 * {@code content://<authority>/<table>/<id>} for one row. A sort order is used verbatim as {@code ORDER BY},
 * so it may end with {@code LIMIT n}. Query parameter {@link #PARAM_GROUP_BY} gives {@code GROUP BY}.
 * Cursors carry the query URI as notification URI, and every change notifies its URI.
 * </p>
 * <h2>Manifest</h2>
 * <p>
 * Declare each subclass as {@code <provider>} under its class name with one authority; see
 * {@link #getAuthorities(Context, Class)}.
 * </p>
 */
public abstract class SimpleProvider extends ContentProvider
{

    /**
     * This library's UUID.
     */
    public static final String UUID = "8f0c7dd3-8671-464d-982e-fa8d93658938";

    /**
     * Query parameter: the {@code GROUP BY} clause of a query, e.g. {@code "country,name"}.
     */
    public static final String PARAM_GROUP_BY = UUID + ".group_by";

    /**
     * Query parameter: {@code "true"} asks for the plain table query. This class's query is always that;
     * subclasses that add work to their queries skip it for such a URI.
     */
    public static final String PARAM_RAW_QUERY = "raw_query";

    private DatabaseHelper mDatabaseHelper;

    /**
     * Table names to their column definitions, e.g. {@code "name TEXT"}.
     */
    private Map<String, List<String>> mTables;

    /**
     * Reads the authority of the given provider from its {@code <provider>} entry in the manifest.
     * 
     * @param context the context.
     * @param providerClass the provider's class.
     * @return the value of {@code android:authorities}.
     */
    public static String getAuthorities(Context context, Class<? extends ContentProvider> providerClass)
    {
        try
        {
            return context.getPackageManager().getProviderInfo(new ComponentName(context, providerClass), 0).authority;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new IllegalArgumentException(providerClass.getName() + " is no provider of the manifest", e);
        }
    }

    /**
     * @return the file name of the database, in {@link Context#getDatabasePath(String)}.
     */
    protected abstract String getDatabaseFileName();

    /**
     * @return the version of the database; {@code 1} by default. Raising it calls
     *         {@link #onDatabaseUpgrade(SQLiteDatabase, int, int)} on existing databases.
     */
    protected int getDatabaseVersion()
    {
        return 1;
    }

    /**
     * Called before the database is opened for the first time in this process. Does nothing by default.
     */
    protected void onPrepareDatabase()
    {
    }

    /**
     * Upgrades an existing database. This method creates the tables that are missing and keeps all rows.
     * 
     * @param db the database.
     * @param oldVersion the version of the existing database.
     * @param newVersion {@link #getDatabaseVersion()}.
     */
    protected void onDatabaseUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion)
    {
        createTables(db);
    }

    /**
     * Deletes all rows of all tables.
     */
    protected void clearDatabase()
    {
        final SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try
        {
            for (String table : getTables().keySet())
                db.delete(table, null, null);
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
        final String authority = getAuthorities(getContext(), getClass());
        for (String table : getTables().keySet())
            notifyChange(new Uri.Builder().scheme("content").authority(authority).appendPath(table).build());
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public String getType(Uri uri)
    {
        return isItemUri(uri) ? SimpleContract.getContentItemType(uri.getAuthority())
                : SimpleContract.getContentType(uri.getAuthority());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        final String table = getTableName(uri);
        final Cursor result = getDatabase().query(table, projection, getSelection(uri, selection),
                getSelectionArgs(uri, selectionArgs), uri.getQueryParameter(PARAM_GROUP_BY), null, sortOrder);
        result.setNotificationUri(getContext().getContentResolver(), uri);
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        final String table = getTableName(uri);
        final long id = getDatabase().insert(table, null, values);
        if (id == -1)
            return null;

        notifyChange(uri);
        return ContentUris.withAppendedId(getTableUri(uri), id);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values)
    {
        final String table = getTableName(uri);
        final SQLiteDatabase db = getDatabase();
        int result = 0;
        db.beginTransaction();
        try
        {
            for (ContentValues v : values)
            {
                if (db.insert(table, null, v) != -1)
                    result++;
            }
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }

        if (result > 0)
            notifyChange(uri);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        final int result = getDatabase().update(getTableName(uri), values, getSelection(uri, selection),
                getSelectionArgs(uri, selectionArgs));
        if (result > 0)
            notifyChange(uri);
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        final int result = getDatabase().delete(getTableName(uri), getSelection(uri, selection),
                getSelectionArgs(uri, selectionArgs));
        if (result > 0)
            notifyChange(uri);
        return result;
    }

    /**
     * Applies the operations in one transaction: all of them, or none if one fails.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException
    {
        final SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try
        {
            final ContentProviderResult[] result = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return result;
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * @return the database, opened (and created or upgraded) on first use.
     */
    protected synchronized SQLiteDatabase getDatabase()
    {
        if (mDatabaseHelper == null)
        {
            onPrepareDatabase();
            mDatabaseHelper = new DatabaseHelper();
        }
        return mDatabaseHelper.getWritableDatabase();
    }

    private void notifyChange(Uri uri)
    {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /**
     * @return the table names of this provider, each with its column definitions.
     */
    private synchronized Map<String, List<String>> getTables()
    {
        if (mTables != null)
            return mTables;

        mTables = new LinkedHashMap<>();
        for (Class<?> type : getClass().getClasses())
        {
            final Table table = type.getAnnotation(Table.class);
            if (table == null || !BaseTable.class.isAssignableFrom(type))
                continue;

            final List<String> columns = new ArrayList<>();
            for (Field field : type.getFields())
            {
                final Column column = field.getAnnotation(Column.class);
                if (column == null || !Modifier.isStatic(field.getModifiers()))
                    continue;
                try
                {
                    columns.add(field.get(null) + " " + column.type().name());
                }
                catch (IllegalAccessException e)
                {
                    throw new IllegalStateException(e);
                }
            }
            mTables.put(table.value(), columns);
        }
        return mTables;
    }

    private void createTables(SQLiteDatabase db)
    {
        for (Map.Entry<String, List<String>> table : getTables().entrySet())
        {
            final StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table.getKey())
                    .append(" (").append(BaseTable._ID).append(" INTEGER PRIMARY KEY");
            for (String column : table.getValue())
                sql.append(", ").append(column);
            db.execSQL(sql.append(')').toString());
        }
    }

    /**
     * @return the table of the URI's first path segment.
     * @throws IllegalArgumentException if the URI names no table of this provider.
     */
    private String getTableName(Uri uri)
    {
        final List<String> segments = uri.getPathSegments();
        if (segments.isEmpty() || segments.size() > 2 || !getTables().containsKey(segments.get(0)))
            throw new IllegalArgumentException("Unknown URI: " + uri);
        return segments.get(0);
    }

    private static boolean isItemUri(Uri uri)
    {
        return uri.getPathSegments().size() == 2;
    }

    private static Uri getTableUri(Uri uri)
    {
        return new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority())
                .appendPath(uri.getPathSegments().get(0)).build();
    }

    /**
     * @return the selection, restricted to the row of an item URI.
     */
    private static String getSelection(Uri uri, String selection)
    {
        if (!isItemUri(uri))
            return selection;
        return TextUtils.isEmpty(selection) ? BaseTable._ID + "=?"
                : BaseTable._ID + "=? AND (" + selection + ")";
    }

    /**
     * @return the selection arguments, led by the id of an item URI.
     */
    private static String[] getSelectionArgs(Uri uri, String[] selectionArgs)
    {
        if (!isItemUri(uri))
            return selectionArgs;
        final int count = selectionArgs == null ? 0 : selectionArgs.length;
        final String[] result = new String[count + 1];
        result[0] = String.valueOf(ContentUris.parseId(uri));
        if (count > 0)
            System.arraycopy(selectionArgs, 0, result, 1, count);
        return result;
    }

    private final class DatabaseHelper extends SQLiteOpenHelper
    {

        DatabaseHelper()
        {
            super(getContext(), getDatabaseFileName(), null, getDatabaseVersion());
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            onDatabaseUpgrade(db, oldVersion, newVersion);
        }

    }

}
