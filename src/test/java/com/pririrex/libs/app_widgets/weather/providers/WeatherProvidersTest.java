/*
 * Tests the weather widget's two content providers under Robolectric, through the application's
 * content resolver. One is WeatherProvider's per-city store of current weather and five-day
 * forecast text. The other is the bundled city database, with its nearest-city lookup, time zones
 * and search suggestions. Each test writes rows with the providers' static helpers or with plain
 * inserts, then reads them back through the URIs that SimpleContract builds. The private helpers
 * at the end build those URIs and list the weather table's ids in _id order, so every assertion on
 * weatherIds compares against an ascending list.
 */
package com.pririrex.libs.app_widgets.weather.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.SearchManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pririrex.materialthings.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import bratania.android.geohash12.Geohash12;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;

/**
 * The weather widget's stores, used as the widget uses them: through the content resolver, with the providers
 * that the manifest declares.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherProvidersTest {

    /**
     * City ids used as the weather table's _id. Sorted ascending they run LONDON_GB (2643743),
     * PARIS (2988507), LONDON_CA (6058560), which is the order weatherIds returns them in.
     */
    private static final long LONDON_GB = 2643743, LONDON_CA = 6058560, PARIS = 2988507;

    /**
     * Robolectric's application; every resolver call goes through it, so the providers reached are
     * the ones the manifest declares.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void weatherTextIsStoredAndReadBackPerCity() {
        // Two writes for the same city: the later text must replace the earlier one, not add a
        // second row.
        WeatherProvider.setWeatherOfDay(app, LONDON_GB, "{\"old\":1}");
        WeatherProvider.setWeatherOfDay(app, LONDON_GB, "{\"new\":2}");
        // The forecast goes to a different city, so LONDON_GB's forecast stays unset and
        // LONDON_CA's current weather is never written.
        WeatherProvider.set5dayForecast(app, LONDON_CA, "{\"list\":[]}");

        assertEquals("{\"new\":2}", WeatherProvider.getWeatherOfDay(app, LONDON_GB));
        assertNull(WeatherProvider.get5dayForecast(app, LONDON_GB));
        assertEquals("{\"list\":[]}", WeatherProvider.get5dayForecast(app, LONDON_CA));
        // A city with no row at all reads back as null.
        assertNull(WeatherProvider.getWeatherOfDay(app, PARIS));
        // one row per city: the second write updated the first one
        assertEquals(List.of(LONDON_GB, LONDON_CA), weatherIds());
    }

    @Test
    public void outdatedWeatherIsPurgedThroughCPOExecutor() {
        // One minute past the expiry age leaves a margin, so the row is still outdated however
        // long the test takes to reach the purge.
        long old = System.currentTimeMillis() - WeatherProvider.WEATHER_DATA_EXPIRATION_TIME - 60_000;
        long now = System.currentTimeMillis();
        // The three cities cover three cases: both stamps old, an old current stamp with a fresh
        // forecast stamp, and an old current stamp with no forecast stamp. The expected result
        // keeps the last two and drops only the first.
        insertWeather(LONDON_GB, old, old);
        insertWeather(LONDON_CA, old, now);
        insertWeather(PARIS, old, null);

        // The test relies on runServices to carry out the purge before the table is read again.
        WeatherProvider.deleteOutdatedWeatherData(app);
        new Host().runServices();

        // In _id order, PARIS (2988507) comes before LONDON_CA (6058560).
        assertEquals(List.of(PARIS, LONDON_CA), weatherIds());
    }

    @Test
    public void upgradeFromVersion1DropsOnlyTheForecast() {
        // Builds a version-1 database by hand at the path the provider opens, before any resolver
        // call, so the provider's first open must upgrade an existing file.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                app.getDatabasePath(new WeatherProvider().getDatabaseFileName()), null);
        db.execSQL("CREATE TABLE weather (_id INTEGER PRIMARY KEY, weather_of_day TEXT,"
                + " weather_of_day_last_update INTEGER, five_day_forecast TEXT, five_day_forecast_last_update INTEGER)");
        // The id is passed as a bound argument. The distinct stamps 5 and 6 show afterwards which
        // last-update column was kept.
        db.execSQL("INSERT INTO weather VALUES (?, 'today', 5, 'forecast', 6)", new Object[]{LONDON_GB});
        // The stored version is what makes the provider take its upgrade path when it next opens
        // the file.
        db.setVersion(1);
        db.close();

        assertEquals("today", WeatherProvider.getWeatherOfDay(app, LONDON_GB));
        assertNull(WeatherProvider.get5dayForecast(app, LONDON_GB));
        try (Cursor c = app.getContentResolver().query(weatherItem(LONDON_GB), null, null, null, null)) {
            c.moveToFirst();
            // Cursor.getLong gives 0 for a SQL null too, so the next check holds whether the
            // upgrade zeroed the forecast stamp or nulled it.
            assertEquals(5, c.getLong(c.getColumnIndex(WeatherProvider.Weather.COLUMN_WEATHER_OF_DAY_LAST_UPDATE)));
            assertEquals(0, c.getLong(c.getColumnIndex(WeatherProvider.Weather.COLUMN_5_DAY_FORECAST_LAST_UPDATE)));
        }
    }

    @Test
    public void nearestCityAndItsTimeZoneComeFromTheBundledDatabase() {
        // The coordinates are near the city but not on it, so the lookup must return the nearest
        // row rather than an exact match.
        OpenWeatherMapCitiesProvider.City city = OpenWeatherMapCitiesProvider.findNearestCity(app, 51.47, -0.45);
        assertEquals(LONDON_GB, city.id);
        assertEquals("London", city.name);
        assertEquals("GB", city.country);
        // Compared within 1e-5 degrees, the precision of the five-decimal stored coordinate.
        assertEquals(51.50853, city.latitude, 1e-5);
        assertEquals(LONDON_CA, OpenWeatherMapCitiesProvider.findNearestCity(app, 43.03, -81.15).id);
        assertEquals(PARIS, OpenWeatherMapCitiesProvider.findNearestCity(app, 48.7, 2.4).id);
        // Points below the smallest and above the largest geohash of the cities.
        assertEquals(3448439, OpenWeatherMapCitiesProvider.findNearestCity(app, -89.9, -179.9).id); // Sao Paulo
        // At either end of the range only one neighbouring geohash exists, so these cases check
        // that the lookup still returns a city there.
        assertEquals(2127202, OpenWeatherMapCitiesProvider.findNearestCity(app, 89.9, 179.9).id); // Anadyr

        // as the widget's item factory reads the city's time zone
        Uri timeZone = SimpleContract.getContentItemUri(app, OpenWeatherMapCitiesProvider.class,
                OpenWeatherMapCitiesProvider.TimeZones.class, city.tzid);
        // The time zone row is addressed by the city's tzid, and its id column holds the zone
        // name.
        try (Cursor c = app.getContentResolver().query(timeZone, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("Europe/London", c.getString(c.getColumnIndex("id")));
        }
    }

    @Test
    public void suggestionsForANamePrefixAreGroupedAndLimited() {
        // a second London, GB row is suggested once (grouped by country and name)
        ContentValues values = new ContentValues();
        // Repeats LONDON_GB's name and country under another _id, with geohash 0 and tzid 1. Only
        // grouping can keep this to a single suggestion.
        values.put("_id", 1);
        values.put("name", "London");
        values.put("country", "GB");
        values.put("int_geohash", 0);
        values.put("tzid", 1);
        app.getContentResolver().insert(SimpleContract.getContentUri(app, OpenWeatherMapCitiesProvider.class,
                OpenWeatherMapCitiesProvider.Cities.class), values);

        // With no limit, four distinct name-country pairs match "Lon". The extra London GB row
        // adds none.
        assertEquals(List.of("London CA", "London GB", "Longyearbyen SJ", "Long Beach US"), suggest("Lon", null));
        // A limit of 2 keeps the first two entries of that same list.
        assertEquals(List.of("London CA", "London GB"), suggest("Lon", "2"));
        // A prefix with no match must still give a cursor, because the suggest helper iterates it.
        assertEquals(List.of(), suggest("Xyz", null));

        // With limit 1 the only row left is LONDON_CA, the first suggestion.
        try (Cursor c = app.getContentResolver().query(suggestUri("Lon", "1"), null, null, null, null)) {
            c.moveToFirst();
            assertEquals(LONDON_CA, c.getLong(c.getColumnIndex("_id")));
            // the geohash of its coordinates and its time zone (America/Toronto)
            assertEquals(Geohash12.encodeInt(42.98339, -81.23304) + ",2",
                    c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA)));
        }
    }

    /**
     * Reads every suggestion as "name country", joining SUGGEST_COLUMN_TEXT_1 and
     * SUGGEST_COLUMN_TEXT_2 with a space, e.g. "London GB".
     */
    private List<String> suggest(String prefix, String limit) {
        List<String> result = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(suggestUri(prefix, limit), null, null, null, null)) {
            while (c.moveToNext())
                result.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)) + " "
                        + c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
        }
        return result;
    }

    /**
     * The URI that the search dialog asks for suggestions.
     */
    private Uri suggestUri(String prefix, String limit) {
        // The authority is the one declared for the suggestion provider. The path is
        // SearchManager's suggestion query path followed by the typed prefix.
        Uri.Builder builder = new Uri.Builder().scheme("content")
                .authority(SimpleProvider.getAuthorities(app, OpenWeatherMapCitiesSearchSuggestionProvider.class))
                .appendPath(SearchManager.SUGGEST_URI_PATH_QUERY).appendPath(prefix);
        // With no limit, the query parameter is left out altogether.
        if (limit != null)
            builder.appendQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT, limit);
        return builder.build();
    }

    /**
     * Inserts a raw weather row with chosen stamps. A null forecastTime puts SQL null in the
     * forecast stamp column, not 0.
     */
    private void insertWeather(long cityId, long weatherOfDayTime, Long forecastTime) {
        ContentValues values = new ContentValues();
        values.put("_id", cityId);
        values.put(WeatherProvider.Weather.COLUMN_WEATHER_OF_DAY, "w");
        values.put(WeatherProvider.Weather.COLUMN_WEATHER_OF_DAY_LAST_UPDATE, weatherOfDayTime);
        values.put(WeatherProvider.Weather.COLUMN_5_DAY_FORECAST_LAST_UPDATE, forecastTime);
        app.getContentResolver().insert(
                SimpleContract.getContentUri(app, WeatherProvider.class, WeatherProvider.Weather.class), values);
    }

    private Uri weatherItem(long cityId) {
        return SimpleContract.getContentItemUri(app, WeatherProvider.class, WeatherProvider.Weather.class, cityId);
    }

    /**
     * Lists the ids of all weather rows sorted by _id, so tests can compare against fixed
     * ascending lists.
     */
    private List<Long> weatherIds() {
        List<Long> result = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(
                SimpleContract.getContentUri(app, WeatherProvider.class, WeatherProvider.Weather.class),
                new String[]{"_id"}, null, null, "_id")) {
            while (c.moveToNext())
                result.add(c.getLong(0));
        }
        return result;
    }
}
