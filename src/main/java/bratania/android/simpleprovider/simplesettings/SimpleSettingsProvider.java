package bratania.android.simpleprovider.simplesettings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTable;

/**
 * A key/value settings store. Each subclass is a provider of its own, with its own database file
 * ({@link #getDatabaseFileName()}); read and write its settings with the static methods of
 * {@link SimpleSettings}.
 */
public abstract class SimpleSettingsProvider extends SimpleProvider
{

    /**
     * The settings table, one row per key, and the methods to read and write it.
     */
    @Table("simple_settings")
    public static final class SimpleSettings implements BaseTable
    {

        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_KEY = "key";

        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_VALUE = "value";

        private static final String SELECTION_KEY = COLUMN_KEY + "=?";

        private SimpleSettings()
        {
        }

        /**
         * @return the value of the key, or {@code null} if it is not set.
         */
        public static String getValue(Context context, Class<? extends SimpleSettingsProvider> providerClass,
                String key)
        {
            final Cursor cursor = context.getContentResolver().query(getContentUri(context, providerClass),
                    new String[] { COLUMN_VALUE }, SELECTION_KEY, new String[] { key }, null);
            try
            {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            }
            finally
            {
                cursor.close();
            }
        }

        /**
         * Sets the value of the key: updates its row, or inserts one.
         */
        public static void setValue(Context context, Class<? extends SimpleSettingsProvider> providerClass,
                String key, String value)
        {
            final Uri uri = getContentUri(context, providerClass);
            final ContentResolver contentResolver = context.getContentResolver();
            final ContentValues values = new ContentValues();
            values.put(COLUMN_VALUE, value);
            // One lock for all keys, so that two writers of a new key do not both insert it.
            synchronized (SimpleSettings.class)
            {
                if (contentResolver.update(uri, values, SELECTION_KEY, new String[] { key }) <= 0)
                {
                    values.put(COLUMN_KEY, key);
                    contentResolver.insert(uri, values);
                }
            }
        }

        public static void setValue(Context context, Class<? extends SimpleSettingsProvider> providerClass,
                String key, int value)
        {
            setValue(context, providerClass, key, String.valueOf(value));
        }

        public static void setValue(Context context, Class<? extends SimpleSettingsProvider> providerClass,
                String key, long value)
        {
            setValue(context, providerClass, key, String.valueOf(value));
        }

        public static void setValue(Context context, Class<? extends SimpleSettingsProvider> providerClass,
                String key, float value)
        {
            setValue(context, providerClass, key, String.valueOf(value));
        }

        public static void setValue(Context context, Class<? extends SimpleSettingsProvider> providerClass,
                String key, boolean value)
        {
            setValue(context, providerClass, key, String.valueOf(value));
        }

        /**
         * @return the value of the key, or {@code defaultValue} if it is not set.
         */
        public static int getInt(Context context, Class<? extends SimpleSettingsProvider> providerClass,
                String key, int defaultValue)
        {
            final String value = getValue(context, providerClass, key);
            return value == null ? defaultValue : Integer.parseInt(value);
        }

        /**
         * @return the value of the key, or {@code defaultValue} if it is not set.
         */
        public static long getLong(Context context, Class<? extends SimpleSettingsProvider> providerClass,
                String key, long defaultValue)
        {
            final String value = getValue(context, providerClass, key);
            return value == null ? defaultValue : Long.parseLong(value);
        }

        /**
         * @return the value of the key, or {@code defaultValue} if it is not set.
         */
        public static float getFloat(Context context, Class<? extends SimpleSettingsProvider> providerClass,
                String key, float defaultValue)
        {
            final String value = getValue(context, providerClass, key);
            return value == null ? defaultValue : Float.parseFloat(value);
        }

        /**
         * @return the value of the key, or {@code defaultValue} if it is not set.
         */
        public static boolean getBoolean(Context context, Class<? extends SimpleSettingsProvider> providerClass,
                String key, boolean defaultValue)
        {
            final String value = getValue(context, providerClass, key);
            return value == null ? defaultValue : Boolean.parseBoolean(value);
        }

        /**
         * Removes the key.
         */
        public static void deleteKey(Context context, Class<? extends SimpleSettingsProvider> providerClass,
                String key)
        {
            context.getContentResolver().delete(getContentUri(context, providerClass), SELECTION_KEY,
                    new String[] { key });
        }

        private static Uri getContentUri(Context context, Class<? extends SimpleSettingsProvider> providerClass)
        {
            return SimpleContract.getContentUri(context, providerClass, SimpleSettings.class);
        }

    }

}
