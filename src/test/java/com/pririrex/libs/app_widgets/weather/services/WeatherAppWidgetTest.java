/*
 * Drives the weather widget end to end under Robolectric. Widgets are placed and configured
 * through Host, and the settings activity is clicked through. Updates run by starting the updater
 * service and then running Host's services. Each widget row is read back as the texts a Canvas
 * shadow records. Web requests go to a local process started once for the whole class; its address
 * reaches the app through a system property, set before any test runs and cleared after the last
 * one. Two shadows change platform behaviour for every test: SearchService builds search info from
 * the activity's meta-data, and TextCanvas notes drawn text in bitmap descriptions, which
 * collectDrawn parses.
 */
package com.pririrex.libs.app_widgets.weather.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.Spinner;

import com.pririrex.libs.app_widgets.weather.R;
import com.pririrex.libs.app_widgets.weather.activities.ActivityAppWidgetSettings;
import com.pririrex.libs.app_widgets.weather.providers.WeatherProvider;
import com.pririrex.libs.app_widgets.weather.receivers.WeatherAppWidgetProvider;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings.AppWidgets;
import com.pririrex.materialthings.Host;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import bratania.android.simpleprovider.SimpleContract;

/**
 * The weather widget against the OpenWeatherMap stand-in (stubs/openweathermap), started here on a free port
 * with the command that the README names; the app is pointed at it with the system property
 * {@value LibSettings.OpenWeatherMap#PROPERTY_WEB_SERVICE_URI}. The rows' texts are read from what the row
 * service draws into their bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WeatherAppWidgetTest.SearchService.class, WeatherAppWidgetTest.TextCanvas.class})
public class WeatherAppWidgetTest {

    // UNKNOWN (42) is the id these tests use for a city the web service answers with 404, so a
    // fetch for it stores nothing.
    private static final long LONDON_GB = 2643743, PARIS = 2988507, UNKNOWN = 42;

    // The web service process shared by every test in the class: started in startStandIn and
    // destroyed in stopStandIn.
    private static Process sStandIn;

    // A fresh Host for each test, since JUnit creates a new instance of the class for each test
    // method.
    private final Host host = new Host();

    @BeforeClass
    public static void startStandIn() throws IOException {
        // Runs the single-file Java source with the same JVM that runs the tests. Output and
        // errors share one stream, so one reader sees both.
        sStandIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/openweathermap/OpenWeatherMapStandIn.java", "0").redirectErrorStream(true).start();
        final BufferedReader output = new BufferedReader(new InputStreamReader(sStandIn.getInputStream()));
        // Blocks until the process prints its first line, which must contain the service URI
        // starting at "http". If the process ends without output, readLine gives null and the
        // setup fails.
        final String firstLine = output.readLine();
        System.setProperty(LibSettings.OpenWeatherMap.PROPERTY_WEB_SERVICE_URI,
                firstLine.substring(firstLine.indexOf("http")));
        // Keeps reading the process output so the pipe never fills, which would stall the process
        // while it serves requests.
        final Thread drain = new Thread(() -> {
            try {
                while (output.readLine() != null) {
                    // one line per request
                }
            } catch (IOException e) {
                // the stand-in has gone
            }
        });
        // A daemon thread, so it never keeps the JVM alive once the tests are done.
        drain.setDaemon(true);
        drain.start();
    }

    @AfterClass
    public static void stopStandIn() {
        // Cleared before the process is destroyed, so later test classes don't pick up an address
        // with no service behind it.
        System.clearProperty(LibSettings.OpenWeatherMap.PROPERTY_WEB_SERVICE_URI);
        sStandIn.destroy();
    }

    /** Place, search "Lon", pick London, metric, OK; the rows show London's weather. */
    @Test
    public void placeSearchPickMetricOkShowsTheWeather() throws Exception {
        // Places a widget and opens its configuration activity, as a home screen would.
        final int appWidgetId = host.place(host.provider(WeatherAppWidgetProvider.class));
        final ActivityAppWidgetSettings activity = host.configure(appWidgetId);
        Host.showWindow(activity);

        // OK with no city chosen must only show a toast and leave the activity open.
        activity.findViewById(R.id.nw__weather_app_widget__button__ok).performClick();
        assertEquals("Please choose a city.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        searchAndPick(activity, "Lon", "London", "GB");

        final Spinner units = activity.findViewById(R.id.nw__weather_app_widget__spinner__measurement_systems);
        // The spinner's positions follow the MeasurementSystem enum's order, so the ordinal
        // selects METRIC.
        units.setSelection(AppWidgets.MeasurementSystem.METRIC.ordinal());
        // Idles the main looper so the spinner's selection listener has run before OK is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.nw__weather_app_widget__button__ok).performClick();
        assertTrue(activity.isFinishing());
        // The result must carry this widget's id, which is how the home screen accepts a
        // configuration.
        assertEquals(appWidgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // Runs the services the OK started, so the fetched weather the later checks read is
        // already stored.
        host.runServices();

        assertEquals(LONDON_GB, AppWidgets.getCityId(activity, appWidgetId));
        assertEquals(AppWidgets.MeasurementSystem.METRIC, AppWidgets.getMeasurementSystem(activity));
        // Choosing metric also set the wind speed to kilometres per hour, as this check expects.
        assertEquals(AppWidgets.WindSpeed.KILOMETRES_PER_HOUR, AppWidgets.getWindSpeed(activity));
        final String weather = WeatherProvider.getWeatherOfDay(activity, LONDON_GB);
        assertNotNull(weather);
        // Expected texts are computed from the JSON the service returned, so the test doesn't
        // depend on the service's actual values.
        final org.json.JSONObject main = new org.json.JSONObject(weather).getJSONObject("main");
        final double windSpeed = new org.json.JSONObject(weather).getJSONObject("wind").getDouble("speed");
        final org.json.JSONArray days = new org.json.JSONObject(WeatherProvider.get5dayForecast(activity, LONDON_GB))
                .getJSONArray("list");

        final List<List<String>> rows = rows(appWidgetId);
        // Four rows: header, details, the five days, and sunrise with sunset.
        assertEquals(4, rows.size());
        // header: city, description, temperature and the °C sign
        assertEquals("London", rows.get(0).get(0));
        // Index 1, the description, is skipped. The temperature is Kelvin minus 273.15, formatted
        // with no decimals and with grouping: 290.15 K gives "17". Wind in m/s times 3600/1000
        // gives km/h, e.g. 5 m/s is "18 kmh".
        assertEquals(List.of(String.format("%,.0f", main.getDouble("temp") - 273.15), "[°C]"),
                rows.get(0).subList(2, 4));
        // pressure, humidity, wind
        assertEquals(List.of(String.format("%,.0f hPa", main.getDouble("pressure")),
                String.format("%,.0f%%", main.getDouble("humidity")),
                String.format("%,.0f kmh", windSpeed * 3600 / 1000)), rows.get(1));
        // five days: name and °C each
        assertEquals(rows.get(2).toString(), 10, rows.get(2).size());
        // Each day adds a name and then a temperature, so day d's temperature sits at index 2d+1,
        // e.g. day 2 at index 5.
        for (int day = 0; day < 5; day++)
            assertEquals(String.format("%,.0f °C", days.getJSONObject(day).getJSONObject("temp").getDouble("day") - 273.15),
                    rows.get(2).get(2 * day + 1));
        // sunrise and sunset
        assertEquals(rows.get(3).toString(), 2, rows.get(3).size());
        // The times are matched only by pattern, in 12-hour form with AM or PM, because their
        // values change from day to day.
        for (String time : rows.get(3)) assertTrue(time, time.matches("\\d{1,2}:\\d\\d [AP]M"));

        // "Open these settings on tap" is on: a tap on a row opens this widget's settings; off, it opens nothing
        final Intent opened = tapFirstRow(appWidgetId);
        // The started intent names the settings activity and carries this widget's id, so the
        // settings open for the widget that was tapped.
        assertEquals(ActivityAppWidgetSettings.class.getName(), opened.getComponent().getClassName());
        assertEquals(appWidgetId, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // No update runs between turning the option off and the next tap.
        AppWidgets.setOpenSettingsOnTap(host.app, appWidgetId, false);
        assertNull(tapFirstRow(appWidgetId));

        // Deleting the widget removes its stored city, and getCityId gives -1 for a widget with
        // none.
        host.delete(appWidgetId);
        assertEquals(-1, AppWidgets.getCityId(activity, appWidgetId));
    }

    /** Rules: location granted on the screen while its switch shows off; the city picked by search stays. */
    @Test
    public void cityPickedAfterGrantingLocationOnTheScreenStays() throws Exception {
        // The fix is simulated before the activity opens, so a location is there once permission
        // is granted.
        final Location tokyo = new Location(LocationManager.GPS_PROVIDER);
        tokyo.setLatitude(35.69);
        tokyo.setLongitude(139.69);
        tokyo.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(tokyo);
        final int appWidgetId = host.place(host.provider(WeatherAppWidgetProvider.class));
        final ActivityAppWidgetSettings activity = host.configure(appWidgetId);
        Host.showWindow(activity);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the dialog shown on opening leads to a permission request. The grant is
        // applied and reported back by hand, since Robolectric shows no permission screen.
        shadowOf(Looper.getMainLooper()).idle();
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(host.app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // Granting the permission on this screen must leave automatic city finding switched off.
        assertFalse(((CompoundButton) activity.findViewById(R.id.nw__weather_app_widget__switch__auto_city)).isChecked());

        // The city picked by search afterwards decides what is shown, not the Tokyo fix.
        searchAndPick(activity, "Mad", "Madrid", "ES");
        activity.findViewById(R.id.nw__weather_app_widget__button__ok).performClick();
        host.runServices();
        // The header's first text is the city name.
        assertEquals("Madrid", rows(appWidgetId).get(0).get(0));
    }

    /** Rules: minimum periods, unknown city, purging of week-old data, auto-find by location. */
    @Test
    public void throttlesByMinimumPeriodsSkipsUnknownCityPurgesAndFindsCityByLocation() {
        // Auto-find is turned off and the city set directly, without the activity, so only the
        // updater's rules are tested.
        final int appWidgetId = host.place(host.provider(WeatherAppWidgetProvider.class));
        AppWidgets.setUseAutoFindCity(host.app, appWidgetId, false);
        AppWidgets.setCityId(host.app, appWidgetId, LONDON_GB);
        final long week = WeatherProvider.WEATHER_DATA_EXPIRATION_TIME;
        // PARIS gets data one minute older than the expiry age, so the update's purge has to
        // remove it.
        insertWeather(PARIS, System.currentTimeMillis() - week - 60_000, System.currentTimeMillis() - week - 60_000);
        update(appWidgetId);
        final long[] first = lastUpdates(LONDON_GB);
        // Both stamps set after the first update show that the current weather and the forecast
        // were both fetched.
        assertTrue(first[0] > 0 && first[1] > 0);
        assertNull("week-old weather is purged", WeatherProvider.getWeatherOfDay(host.app, PARIS));

        // within both periods nothing is fetched; past the 10 minutes only the current weather is
        final long current = first[0] - LibSettings.OpenWeatherMap.MIN_PERIOD_CURRENT_WEATHER_UPDATE - 1000;
        // The current stamp is moved back one second past its minimum period, and the forecast
        // stamp only to one minute short of its own. The next update should then fetch the current
        // weather alone.
        final long forecast = first[1] - LibSettings.OpenWeatherMap.MIN_PERIOD_5_DAY_FORECAST_UPDATE + 60_000;
        // An immediate second update falls inside both periods, so the current stamp must stay
        // unchanged.
        update(appWidgetId);
        assertEquals(first[0], lastUpdates(LONDON_GB)[0]);
        setLastUpdates(LONDON_GB, current, forecast);
        update(appWidgetId);
        // After being moved back below first[0], the stamp can only reach first[0] or more again
        // through a new fetch. The check uses >= because the clock may not have moved on.
        assertTrue(lastUpdates(LONDON_GB)[0] >= first[0]);
        assertEquals(forecast, lastUpdates(LONDON_GB)[1]);

        // a city the service does not know (404) stores nothing; the widget still gets its views
        AppWidgets.setCityId(host.app, appWidgetId, UNKNOWN);
        // An update for a city the service doesn't know must still build the widget's views.
        update(appWidgetId);
        assertNull(WeatherProvider.getWeatherOfDay(host.app, UNKNOWN));
        // With no weather stored, the header shows N/A in place of a city name.
        assertEquals("N/A", rows(appWidgetId).get(0).get(0));

        // auto-find: the location fix picks the nearest city
        AppWidgets.setUseAutoFindCity(host.app, appWidgetId, true);
        // Auto-find also needs fine location permission, granted here without any dialog.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        // A point just outside Paris, which the lookup should resolve to PARIS as the nearest
        // city.
        fix.setLatitude(48.80);
        fix.setLongitude(2.13);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        update(appWidgetId);
        // The update both stored the found city for the widget and fetched that city's weather.
        assertEquals(PARIS, AppWidgets.getCityId(host.app, appWidgetId));
        assertNotNull(WeatherProvider.getWeatherOfDay(host.app, PARIS));
    }

    /** Rules: the first widget schedules the periodic refresh, and the removal of the last one cancels it. */
    @Test
    public void refreshIsScheduledWhileWidgetsAreThere() {
        // The shadow lists every alarm currently set, so its size counts the scheduled refreshes.
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        final int first = host.place(host.provider(WeatherAppWidgetProvider.class));
        final int second = host.place(host.provider(WeatherAppWidgetProvider.class));
        // Two widgets still give a single alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        host.delete(first);
        // Removing one of two widgets keeps the alarm; only removing the last one clears it.
        assertEquals(1, alarms.getScheduledAlarms().size());
        host.delete(second);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    /** Rules: the rows convert Kelvin and m/s into the chosen units. */
    @Test
    public void rowsConvertUnits() throws Exception {
        // No update runs in this test: the weather is written directly, so the rows show known
        // values without any fetch.
        final int appWidgetId = host.place(host.provider(WeatherAppWidgetProvider.class));
        AppWidgets.setCityId(host.app, appWidgetId, UNKNOWN);
        // 293.15 K is 20 °C and 68 °F. 5 m/s is about 11.18 mph, shown as 11. In the forecast,
        // 273.15 K is 32 °F.
        WeatherProvider.setWeatherOfDay(host.app, UNKNOWN, "{\"weather\":[{\"icon\":\"01d\",\"description\":\"clear sky\"}],"
                + "\"main\":{\"temp\":293.15,\"pressure\":1012,\"humidity\":81},\"wind\":{\"speed\":5}}");
        WeatherProvider.set5dayForecast(host.app, UNKNOWN, "{\"list\":[{\"dt\":0,\"temp\":{\"day\":273.15},"
                + "\"weather\":[{\"icon\":\"10d\"}]}]}");

        AppWidgets.setMeasurementSystem(host.app, AppWidgets.MeasurementSystem.IMPERIAL);
        AppWidgets.setWindSpeed(host.app, AppWidgets.WindSpeed.MILES_PER_HOUR);
        final List<List<String>> rows = rows(appWidgetId);
        // The description is shown upper-cased, and the Fahrenheit sign is drawn as an icon.
        assertEquals(List.of("N/A", "CLEAR SKY", "68", "[°F]"), rows.get(0));
        // Pressure stays in hPa with a grouping separator, so 1012 becomes "1,012 hPa" in the
        // default locale.
        assertEquals(List.of("1,012 hPa", "81%", "11 mph"), rows.get(1));
        assertEquals("32 °F", rows.get(2).get(1));

        AppWidgets.setWindSpeed(host.app, AppWidgets.WindSpeed.METERS_PER_SECOND);
        // Metres per second shows the stored speed with no conversion.
        assertEquals("5 m/s", rows(appWidgetId).get(1).get(2));
    }

    /** Rules: the home screen keeps a list's factory; after a city with weather, one without shows none. */
    @Test
    public void aCityWithoutWeatherShowsNoneOfThePreviousCitys() {
        final int appWidgetId = host.place(host.provider(WeatherAppWidgetProvider.class));
        AppWidgets.setUseAutoFindCity(host.app, appWidgetId, false);
        AppWidgets.setCityId(host.app, appWidgetId, UNKNOWN);
        WeatherProvider.setWeatherOfDay(host.app, UNKNOWN, "{\"weather\":[{\"icon\":\"01d\",\"description\":\"clear sky\"}],"
                + "\"main\":{\"temp\":293.15}}");
        // The factory is built straight from the row service and kept across the city change, as a
        // home screen keeps it.
        final RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(
                WeatherAppWidgetItemsUpdaterService.class).create().get()
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        factory.onCreate();
        factory.onDataSetChanged();
        final List<String> drawn = new ArrayList<>();
        // apply inflates the RemoteViews into a real view tree, so the drawn texts can be
        // collected.
        collectDrawn(factory.getViewAt(0).apply(host.app, new FrameLayout(host.app)), drawn);
        assertTrue(drawn.contains("CLEAR SKY"));

        // Paris has no weather yet; the updater's data change reaches the same factory.
        AppWidgets.setCityId(host.app, appWidgetId, PARIS);
        // Only onDataSetChanged runs again on the same factory, which is where the previous city's
        // weather could otherwise linger.
        factory.onDataSetChanged();
        drawn.clear();
        collectDrawn(factory.getViewAt(0).apply(host.app, new FrameLayout(host.app)), drawn);
        assertFalse(drawn.contains("CLEAR SKY"));
    }

    //-------------------------------------------------------------------------------------< host >----//

    private void update(int appWidgetId) {
        // Starts the updater for one widget and then runs the services, relying on runServices so
        // the update has finished when this returns.
        WeatherAppWidgetsUpdaterService.IntentBuilder.newAppWidgetsUpdater(host.app, appWidgetId).start();
        host.runServices();
    }

    /**
     * Reads, for each row of the widget's list as the home screen shows it, the texts and icons drawn into its
     * images.
     */
    private List<List<String>> rows(int appWidgetId) {
        final ListView list = host.view(appWidgetId).findViewById(R.id.nw__weather_app_widget__list);
        final List<List<String>> result = new ArrayList<>();
        // Each row is built through the adapter with no view to reuse, so rows can't share drawn
        // content.
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            final List<String> drawn = new ArrayList<>();
            collectDrawn(list.getAdapter().getView(position, null, list), drawn);
            result.add(drawn);
        }
        return result;
    }

    /** Lays the widget out as the home screen shows it, taps its first row and gives the activity started. */
    private Intent tapFirstRow(int appWidgetId) {
        final View widget = host.view(appWidgetId);
        // The list needs a real size before it creates child views; without a layout,
        // getChildAt(0) would be null.
        Host.layOut(widget, 1080, 1920);
        final ListView list = widget.findViewById(R.id.nw__weather_app_widget__list);
        // The click goes through the list's item-click path, the same one a tap on the home screen
        // takes.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the tap started no activity.
        return shadowOf(host.app).getNextStartedActivity();
    }

    // Walks the view tree depth first, in child order. Each bitmap's description lines, filled in
    // by TextCanvas, give the drawn texts plus markers for the Celsius and Fahrenheit icons.
    private static void collectDrawn(View view, List<String> drawn) {
        if (view instanceof ImageView) {
            final Drawable drawable = ((ImageView) view).getDrawable();
            if (drawable instanceof BitmapDrawable) {
                for (String line : shadowOf(((BitmapDrawable) drawable).getBitmap()).getDescription().split("\n")) {
                    // "text:" is five characters long, so substring(5) leaves just the drawn text.
                    if (line.startsWith("text:")) drawn.add(line.substring(5));
                    else if (line.contains("drawable/nw__weather_app_widget__ic__celsius")) drawn.add("[°C]");
                    else if (line.contains("drawable/nw__weather_app_widget__ic__fahrenheit")) drawn.add("[°F]");
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectDrawn(((ViewGroup) view).getChildAt(i), drawn);
        }
    }

    /** Searches the city toolbar for the query and picks the suggestion of the city in the country. */
    private static void searchAndPick(ActivityAppWidgetSettings activity, String query, String city, String country)
            throws InterruptedException {
        final Toolbar toolbar = activity.findViewById(R.id.nw__weather_app_widget__toolbar__city);
        final MenuItem search = toolbar.getMenu().findItem(R.id.nw__weather_app_widget__action__search);
        search.expandActionView();
        final SearchView searchView = (SearchView) search.getActionView();
        // false types the query without submitting it, so only suggestions are asked for.
        searchView.setQuery(query, false);
        final Cursor suggestions = waitForSuggestions(searchView);
        int position = -1;
        // Keeps the last matching position. It stays -1 if no row matches, and then the pick below
        // fails.
        for (suggestions.moveToFirst(); !suggestions.isAfterLast(); suggestions.moveToNext()) {
            if (suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)).equals(city)
                    && suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)).equals(country))
                position = suggestions.getPosition();
        }
        // The pick goes to the search field's item-click listener, as a tap on the drop-down
        // would.
        suggestionsList(searchView).getOnItemClickListener().onItemClick(null, null, position, 0);
        // Once a city is picked, the toolbar title shows it.
        assertEquals(city, toolbar.getTitle());
    }

    // Suggestions arrive asynchronously, so this polls for up to 10 seconds. Each round idles the
    // main looper so a finished query can be delivered, then sleeps 10 ms.
    private static Cursor waitForSuggestions(SearchView searchView) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            final Cursor cursor = searchView.getSuggestionsAdapter() != null
                    ? searchView.getSuggestionsAdapter().getCursor() : null;
            if (cursor != null && cursor.getCount() > 0) return cursor;
            Thread.sleep(10);
        }
        throw new AssertionError("no suggestions");
    }

    // Finds the first AutoCompleteTextView depth first. SearchView's text field is one, and its
    // item-click listener picks suggestions.
    private static AutoCompleteTextView suggestionsList(View view) {
        if (view instanceof AutoCompleteTextView) return (AutoCompleteTextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final AutoCompleteTextView result = suggestionsList(((ViewGroup) view).getChildAt(i));
                if (result != null) return result;
            }
        }
        return null;
    }

    private Uri weatherItem(long cityId) {
        return SimpleContract.getContentItemUri(host.app, WeatherProvider.class, WeatherProvider.Weather.class, cityId);
    }

    // Returns {current-weather stamp, forecast stamp} for a city. The city must have a row, or
    // moveToFirst fails and the reads throw.
    private long[] lastUpdates(long cityId) {
        try (Cursor cursor = host.app.getContentResolver().query(weatherItem(cityId), null, null, null, null)) {
            cursor.moveToFirst();
            return new long[]{
                    cursor.getLong(cursor.getColumnIndex(WeatherProvider.Weather.COLUMN_WEATHER_OF_DAY_LAST_UPDATE)),
                    cursor.getLong(cursor.getColumnIndex(WeatherProvider.Weather.COLUMN_5_DAY_FORECAST_LAST_UPDATE))};
        }
    }

    private void setLastUpdates(long cityId, long current, long forecast) {
        final ContentValues values = new ContentValues();
        values.put(WeatherProvider.Weather.COLUMN_WEATHER_OF_DAY_LAST_UPDATE, current);
        values.put(WeatherProvider.Weather.COLUMN_5_DAY_FORECAST_LAST_UPDATE, forecast);
        // Changes only an existing row for the city, so the city needs a row before this is
        // called.
        host.app.getContentResolver().update(weatherItem(cityId), values, null, null);
    }

    private void insertWeather(long cityId, long current, long forecast) {
        // Writes placeholder weather text first, so a row exists for setLastUpdates to change.
        WeatherProvider.setWeatherOfDay(host.app, cityId, "{}");
        setLastUpdates(cityId, current, forecast);
    }

    /** Android's search service: the searchable info from the activity's "android.app.searchable" meta-data. */
    @Implements(SearchManager.class)
    public static class SearchService {

        /**
         * Reads the searchable XML resource id from the activity's meta-data, then parses it with
         * SearchableInfo's hidden static factory, called by reflection.
         */
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName componentName) throws Exception {
            final Context context = org.robolectric.RuntimeEnvironment.getApplication();
            final int xml = context.getPackageManager().getActivityInfo(componentName, PackageManager.GET_META_DATA)
                    .metaData.getInt("android.app.searchable");
            // The parser is closed when done, even if parsing throws.
            try (XmlResourceParser parser = context.getResources().getXml(xml)) {
                return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                        ClassParameter.from(Context.class, context), ClassParameter.from(XmlPullParser.class, parser),
                        ClassParameter.from(ComponentName.class, componentName));
            }
        }
    }

    /** The screen as the test reads it: each text drawn into a bitmap is noted in the bitmap's description. */
    @Implements(Canvas.class)
    public static class TextCanvas extends ShadowLegacyCanvas {

        @Implementation
        @Override
        protected void drawText(String text, float x, float y, Paint paint) {
            // Keeps the legacy canvas's own recording, then appends a line made of "text:" and the
            // text, which collectDrawn reads back.
            super.drawText(text, x, y, paint);
            appendDescription("\ntext:" + text);
        }
    }
}
