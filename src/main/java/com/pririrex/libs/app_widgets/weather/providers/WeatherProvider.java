/*
 * Keeps cached weather text per city in its own SQLite-backed provider, one row per city whose _id
 * is the city id. The static helpers go through the content resolver: the setters update or else
 * insert the current-weather or five-day text together with a timestamp, and the getters read one
 * of those two columns back. deleteOutdatedWeatherData submits a batch delete for rows whose
 * timestamps are both over a week old. The schema is at version 2, and the upgrade from version 1
 * wipes every stored forecast.
 */
package com.pririrex.libs.app_widgets.weather.providers;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTable;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;

public class WeatherProvider extends SimpleProvider {

    /**
     * Acts as an upsert: it updates the city's row first and inserts only when no row changed. A
     * null weatherOfDay throws a NullPointerException at toString.
     */
    public static void setWeatherOfDay(final Context context,
                                     final long cityId,
                                     final CharSequence weatherOfDay) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(Weather.COLUMN_WEATHER_OF_DAY, weatherOfDay.toString());
        // The timestamp, in milliseconds since the epoch, is what deleteOutdatedWeatherData
        // compares against.
        contentValues.put(Weather.COLUMN_WEATHER_OF_DAY_LAST_UPDATE, System.currentTimeMillis());
        final Uri parentUri =
                SimpleContract.getContentUri(context, WeatherProvider.class, Weather.class);
        final Uri itemUri =
                SimpleContract.getContentItemUri(context, WeatherProvider.class, Weather.class, cityId);
        final ContentResolver cr = context.getContentResolver();
        // update returns the number of rows changed. Zero means the city has no row yet, so _id is
        // set to the city id for the insert, keeping row ids and city ids the same.
        if (cr.update(itemUri, contentValues, null, null) <= 0) {
            contentValues.put("_id", cityId);
            cr.insert(parentUri, contentValues);
        }
    }

    /**
     * Same update-then-insert flow as setWeatherOfDay, but it writes only the forecast columns, so
     * an existing row keeps its current-weather values.
     */
    public static void set5dayForecast(final Context context,
                                       final long cityId,
                                       final CharSequence _5dayForecast) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(Weather.COLUMN_5_DAY_FORECAST, _5dayForecast.toString());
        contentValues.put(Weather.COLUMN_5_DAY_FORECAST_LAST_UPDATE, System.currentTimeMillis());
        final Uri parentUri =
                SimpleContract.getContentUri(context, WeatherProvider.class, Weather.class);
        final Uri itemUri =
                SimpleContract.getContentItemUri(context, WeatherProvider.class, Weather.class, cityId);
        final ContentResolver cr = context.getContentResolver();
        if (cr.update(itemUri, contentValues, null, null) <= 0) {
            contentValues.put("_id", cityId);
            cr.insert(parentUri, contentValues);
        }
    }

    public static String getWeatherOfDay(final Context context,
                                       final long cityId) {
        return getWeather(context, cityId, Weather.COLUMN_WEATHER_OF_DAY);
    }

    public static String get5dayForecast(final Context context,
                                         final long cityId) {
        return getWeather(context, cityId, Weather.COLUMN_5_DAY_FORECAST);
    }

    private static String getWeather(final Context context,
                                     final long cityId,
                                     final String columnName) {
        // Only the two text columns are accepted, because the name is used as the query projection
        // and read back by name. Any other column throws IllegalArgumentException.
        if (!Weather.COLUMN_5_DAY_FORECAST.equals(columnName)
                && !Weather.COLUMN_WEATHER_OF_DAY.equals(columnName)) {
            throw new IllegalArgumentException("Invalid column: " + columnName);
        }

        final Uri itemUri =
                SimpleContract.getContentItemUri(
                        context, WeatherProvider.class, Weather.class, cityId);
        String weather = null;
        final Cursor data =
                context.getContentResolver().query(itemUri, new String[]{columnName}, null, null, null);
        try {
            // Returns null when the cursor is null, when the city has no row, or when the stored
            // value is SQL NULL.
            if (data != null && data.moveToFirst()) {
                weather = data.getString(data.getColumnIndex(columnName));
            }
        } finally {
            if (data != null) {
                data.close();
            }
        }

        return weather;
    }

    /**
     * 7 days × 24 hours × 60 minutes × 60 seconds × 1000 gives 604,800,000 ms. The L suffix makes
     * the product a long.
     */
    public static final long WEATHER_DATA_EXPIRATION_TIME = 7 * 24 * 60 * 60 * 1000L;

    /**
     * Deletes data that's older than 7 days.
     */
    public static void deleteOutdatedWeatherData(final Context context) {
        final long minTime = System.currentTimeMillis() - WEATHER_DATA_EXPIRATION_TIME;
        final Uri parentUri = SimpleContract.getContentUri(context, WeatherProvider.class, Weather.class);
        // The delete is handed to CPOExecutor's batch builder for this provider's authority
        // instead of being run directly on the resolver. A row is removed only when both
        // timestamps are below minTime, and a NULL timestamp makes its comparison not true, so
        // that row is kept.
        CPOExecutor.IntentBuilder.newBatchOperations(context, null, parentUri.getAuthority())
                .addOperations(
                        ContentProviderOperation
                                .newDelete(parentUri)
                                .withSelection(
                                        Strings.join(
                                                Weather.COLUMN_WEATHER_OF_DAY_LAST_UPDATE, '<', minTime, "AND",
                                                Weather.COLUMN_5_DAY_FORECAST_LAST_UPDATE, '<', minTime),
                                        null)
                                .build())
                .start();
    }

    @Override
    protected String getDatabaseFileName() {
        return "weather-app-widget.weather.3de48709-aa4a-4b07-8f7f-f3a76b854a66";
    }

    @Override
    protected int getDatabaseVersion() {
        // Raising this number makes the helper call onDatabaseUpgrade with the old and new
        // versions on existing installs.
        return 2;
    }

    @Override
    protected void onDatabaseUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
        // The base upgrade runs before the table-specific statements that follow.
        super.onDatabaseUpgrade(db, oldVersion, newVersion);

        // Only the step from 1 to 2 has extra work: every forecast is set to NULL and its
        // timestamp to 0, so every forecast counts as expired. Any other version pair gets only
        // the base upgrade.
        switch (oldVersion) {
            case 1:
                switch (newVersion) {
                    case 2:
                        db.execSQL(Strings.join("UPDATE", Weather.TABLE_NAME, "SET", Weather
                                .COLUMN_5_DAY_FORECAST, '=', "null"));
                        db.execSQL(Strings.join("UPDATE", Weather.TABLE_NAME, "SET", Weather
                                .COLUMN_5_DAY_FORECAST_LAST_UPDATE, '=', '0'));
                        break;
                }
                break;
        }
    }

    /**
     * Holds weather data.
     */
    @Table(Weather.TABLE_NAME)
    public interface Weather extends BaseTable {

        String TABLE_NAME = "weather";

        @Column(type = Column.Type.TEXT)
        String COLUMN_WEATHER_OF_DAY = "weather_of_day";

        @Column(type = Column.Type.INTEGER)
        String COLUMN_WEATHER_OF_DAY_LAST_UPDATE = "weather_of_day_last_update";

        @Column(type = Column.Type.TEXT)
        String COLUMN_5_DAY_FORECAST = "five_day_forecast";

        @Column(type = Column.Type.INTEGER)
        String COLUMN_5_DAY_FORECAST_LAST_UPDATE = "five_day_forecast_last_update";
    }
}
