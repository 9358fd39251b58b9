package bratania.android.simpleprovider.database;

import android.provider.BaseColumns;

/**
 * The base of every table type of a {@code SimpleProvider}: each table has the integer primary key
 * {@link #_ID}.
 */
public interface BaseTable extends BaseColumns
{
}
