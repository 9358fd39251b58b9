package com.pririrex.libs.app_widgets.weather.services;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.pririrex.libs.app_widgets.weather.R;
import com.pririrex.libs.app_widgets.weather.activities.ActivityAppWidgetSettings;
import com.pririrex.libs.app_widgets.weather.providers.OpenWeatherMapCitiesProvider;
import com.pririrex.libs.app_widgets.weather.providers.WeatherProvider;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;
import com.pririrex.libs.commons.utils.Networks;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.wake_lock_service.WakeLockService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Updates weather app widgets. For each widget, in the order given, it finds the city (by location
 * when the widget auto-finds it), fetches the current weather and the 5-day forecast from
 * OpenWeatherMap no more often than {@link LibSettings.OpenWeatherMap#MIN_PERIOD_CURRENT_WEATHER_UPDATE}
 * and {@link LibSettings.OpenWeatherMap#MIN_PERIOD_5_DAY_FORECAST_UPDATE}, stores them in {@link
 * WeatherProvider} and gives the widget its views: a list whose rows {@link
 * WeatherAppWidgetItemsUpdaterService} draws. Then it purges outdated weather data.
 */
public class WeatherAppWidgetsUpdaterService extends WakeLockService {

    private static final String CLASSNAME = WeatherAppWidgetsUpdaterService.class.getName();

    public static final String ACTION_UPDATE_APP_WIDGETS = CLASSNAME + ".UPDATE_APP_WIDGETS";

    public static final String EXTRA_APP_WIDGET_IDS = CLASSNAME + ".APP_WIDGET_IDS";

    /**
     * Boolean: shows the widgets' progress bar while they are updated. {@code false} by default.
     */
    public static final String EXTRA_SHOW_UPDATE_PROGRESS = CLASSNAME + ".SHOW_UPDATE_PROGRESS";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is left to the base class.
        if (intent == null) return super.onStartCommand(intent, flags, startId);
        if (ACTION_UPDATE_APP_WIDGETS.equals(intent.getAction())) {
            executeCommand(new AppWidgetsUpdater(intent));
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates the widgets of one command intent, on the worker thread.
     */
    private class AppWidgetsUpdater implements Runnable {

        private final Intent mIntent;
        private final AppWidgetManager mAppWidgetManager;

        public AppWidgetsUpdater(Intent intent) {
            mIntent = intent;
            mAppWidgetManager = AppWidgetManager.getInstance(getContext());
        }

        @Override
        public void run() {
            try {
                final ArrayList<Integer> appWidgetIds = mIntent.getIntegerArrayListExtra(EXTRA_APP_WIDGET_IDS);
                // With no ids there is nothing to update. The finally block still sends the post
                // pending intents.
                if (appWidgetIds == null || appWidgetIds.isEmpty()) return;

                if (mIntent.getBooleanExtra(EXTRA_SHOW_UPDATE_PROGRESS, false)) {
                    final RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.nw__weather_app_widget__app_widget);
                    remoteViews.setViewVisibility(R.id.nw__weather_app_widget__progress_bar, View.VISIBLE);
                    for (int appWidgetId : appWidgetIds)
                        mAppWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews);
                }

                // Widgets that share a city share its weather row, so each city is fetched once.
                final Set<Long> updatedCityIds = new HashSet<>();
                for (int appWidgetId : appWidgetIds) {
                    if (Thread.currentThread().isInterrupted())
                        break;
                    final AppWidgetProviderInfo appWidgetProviderInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
                    // A null provider info means the id no longer has a widget, so it is skipped.
                    if (appWidgetProviderInfo == null) continue;

                    try {
                        final long cityId = findCity(appWidgetId);
                        if (cityId != -1 && updatedCityIds.add(cityId))
                            updateWeather(cityId);
                    } finally {
                        // The widget gets its views (and loses its progress bar) even when the
                        // update failed; its rows then show what is stored, or N/A.
                        updateAppWidget(appWidgetId, appWidgetProviderInfo);
                    }
                }

                WeatherProvider.deleteOutdatedWeatherData(getContext());
            } finally {
                // Post pending intents are sent only if the thread was not interrupted.
                if (!Thread.currentThread().isInterrupted())
                    sendPostPendingIntents(mIntent);
            }
        }

        /**
         * With auto-find on and a location fix, the nearest city becomes the widget's city.
         *
         * @return the widget's city ID, or -1 if it has none.
         */
        private long findCity(int appWidgetId) {
            long cityId = LibSettings.AppWidgets.getCityId(getContext(), appWidgetId);
            if (LibSettings.AppWidgets.isUsingAutoFindCity(getContext(), appWidgetId)) {
                final Location location = getLastKnownLocation();
                if (location != null) {
                    final OpenWeatherMapCitiesProvider.City city =
                            OpenWeatherMapCitiesProvider.findNearestCity(getContext(), location);
                    // Stored before the rows are rebuilt, since the rows read the city from the
                    // settings.
                    if (city != null && city.id != cityId) {
                        cityId = city.id;
                        LibSettings.AppWidgets.setCityId(getContext(), appWidgetId, cityId);
                    }
                }
            }
            return cityId;
        }

        /**
         * @return the newest fix of the enabled providers, or {@code null} without one or without a
         *         location permission.
         */
        @Nullable
        private Location getLastKnownLocation() {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                return null;

            final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location result = null;
            for (String provider : locationManager.getProviders(true)) {
                try {
                    final Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null && (result == null || location.getTime() > result.getTime()))
                        result = location;
                } catch (SecurityException e) {
                    // A provider that needs the other permission is skipped.
                    Log.w(CLASSNAME, e);
                }
            }
            return result;
        }

        /**
         * Fetches and stores the current weather and the 5-day forecast of the city, each if its
         * stored copy is older than its minimum period. Only successful answers are stored.
         */
        private void updateWeather(long cityId) {
            if (!Networks.isInternetAvailable(getContext())) return;

            final long[] lastUpdates = getLastUpdates(cityId);
            final long now = System.currentTimeMillis();

            if (now - lastUpdates[0] >= LibSettings.OpenWeatherMap.MIN_PERIOD_CURRENT_WEATHER_UPDATE) {
                final String json = download(LibSettings.OpenWeatherMap.buildCurrentWeatherUri(cityId));
                try {
                    final JSONObject weatherOfDay = json != null ? new JSONObject(json) : null;
                    final JSONArray weather = weatherOfDay != null ? weatherOfDay.optJSONArray("weather") : null;
                    if (weather != null) {
                        // The icons are fixed for the time of day in the city, which the rows
                        // draw as they are stored.
                        final Calendar calendar = Calendar.getInstance(getTimeZone(cityId));
                        for (int i = 0; i < weather.length(); i++) {
                            final JSONObject condition = weather.optJSONObject(i);
                            if (condition != null && condition.has("icon"))
                                condition.put("icon", LibSettings.OpenWeatherMap.fixWeatherIcon(
                                        condition.optString("icon"), calendar));
                        }
                        WeatherProvider.setWeatherOfDay(getContext(), cityId, weatherOfDay.toString());
                    }
                } catch (JSONException e) {
                    Log.e(CLASSNAME, e.getMessage(), e);
                }
            }

            if (now - lastUpdates[1] >= LibSettings.OpenWeatherMap.MIN_PERIOD_5_DAY_FORECAST_UPDATE) {
                final String json = download(LibSettings.OpenWeatherMap.build5dayForecastUri(cityId));
                try {
                    if (json != null && new JSONObject(json).optJSONArray("list") != null)
                        WeatherProvider.set5dayForecast(getContext(), cityId, json);
                } catch (JSONException e) {
                    Log.e(CLASSNAME, e.getMessage(), e);
                }
            }
        }

        /**
         * @return the times of the last updates of the current weather and of the forecast, 0 for
         *         none.
         */
        @NonNull
        private long[] getLastUpdates(long cityId) {
            final long[] result = new long[]{0, 0};
            final Cursor cursor = getContentResolver().query(
                    SimpleContract.getContentItemUri(getContext(), WeatherProvider.class, WeatherProvider.Weather.class,
                                                     cityId),
                    new String[]{WeatherProvider.Weather.COLUMN_WEATHER_OF_DAY_LAST_UPDATE,
                            WeatherProvider.Weather.COLUMN_5_DAY_FORECAST_LAST_UPDATE},
                    null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        result[0] = cursor.getLong(0);
                        result[1] = cursor.getLong(1);
                    }
                } finally {
                    cursor.close();
                }
            }
            return result;
        }

        /**
         * @return the city's time zone, or the default one if the city has none.
         */
        @NonNull
        private TimeZone getTimeZone(long cityId) {
            long tzid = -1;
            Cursor cursor = getContentResolver().query(
                    SimpleContract.getContentItemUri(getContext(), OpenWeatherMapCitiesProvider.class,
                                                     OpenWeatherMapCitiesProvider.Cities.class, cityId),
                    null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst())
                        tzid = OpenWeatherMapCitiesProvider.cursorToCity(cursor).tzid;
                } finally {
                    cursor.close();
                }
            }
            if (tzid == -1) return TimeZone.getDefault();

            String timeZoneId = null;
            cursor = getContentResolver().query(
                    SimpleContract.getContentItemUri(getContext(), OpenWeatherMapCitiesProvider.class,
                                                     OpenWeatherMapCitiesProvider.TimeZones.class, tzid),
                    null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst())
                        timeZoneId = cursor.getString(cursor.getColumnIndex(
                                OpenWeatherMapCitiesProvider.TimeZones.COLUMN_ID));
                } finally {
                    cursor.close();
                }
            }
            return timeZoneId != null ? TimeZone.getTimeZone(timeZoneId) : TimeZone.getDefault();
        }

        /**
         * @return the body of a successful (200) answer, or {@code null}.
         */
        @Nullable
        private String download(@NonNull Uri uri) {
            try {
                final HttpURLConnection connection = Networks.openHttpConnection(uri.toString());
                try {
                    connection.setRequestProperty(Networks.HEADER_USER_AGENT,
                                                  Networks.USER_AGENT_MOZILLA_FIREFOX_FEDORA_23_64BIT);
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Log.w(CLASSNAME, "HTTP " + connection.getResponseCode() + ": " + uri.getPath());
                        return null;
                    }
                    final InputStream inputStream = connection.getInputStream();
                    try {
                        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        final byte[] buffer = new byte[Networks.NETWORK_IO_BUFFER_SIZE];
                        int count;
                        while ((count = inputStream.read(buffer)) >= 0)
                            outputStream.write(buffer, 0, count);
                        return outputStream.toString("UTF-8");
                    } finally {
                        inputStream.close();
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                Log.e(CLASSNAME, e.getMessage(), e);
                return null;
            }
        }

        /**
         * Gives the widget its views: the list backed by {@link WeatherAppWidgetItemsUpdaterService},
         * a tap template that opens the widget's settings, and no progress bar. Then the list is
         * told that its data changed, so its rows are rebuilt.
         */
        private void updateAppWidget(final int appWidgetId, @NonNull AppWidgetProviderInfo appWidgetProviderInfo) {
            final RemoteViews remoteViews = new RemoteViews(getPackageName(), appWidgetProviderInfo.initialLayout);

            final Intent adapterIntent = new Intent(getContext(), WeatherAppWidgetItemsUpdaterService.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            //  Unique data per app widget ID, so that each widget gets its own views factory
            adapterIntent.setData(Uri.parse(adapterIntent.toUri(Intent.URI_INTENT_SCHEME)));
            remoteViews.setRemoteAdapter(R.id.nw__weather_app_widget__list, adapterIntent);

            // The rows fill in the widget ID when they open the settings on tap.
            final Intent settingsIntent = ActivityAppWidgetSettings.newIntentToUpdateAppWidget(getContext(), appWidgetId)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            remoteViews.setPendingIntentTemplate(R.id.nw__weather_app_widget__list,
                                                 PendingIntent.getActivity(getContext(), appWidgetId, settingsIntent,
                                                                           PendingIntent.FLAG_UPDATE_CURRENT));

            remoteViews.setViewVisibility(R.id.nw__weather_app_widget__progress_bar, View.GONE);
            // Handed over on the main thread: a host in this process (as in tests) applies the
            // views at once, and the list's adapter needs a looper.
            postToUiThread(new Runnable() {
                @Override
                public void run() {
                    mAppWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                    mAppWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.nw__weather_app_widget__list);
                }
            });
        }
    }//class AppWidgetsUpdater

    /**
     * Builds the intents that start this service.
     */
    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        /**
         * @param appWidgetIds the widgets to update, in this order.
         */
        @NonNull
        public static IntentBuilder newAppWidgetsUpdater(@NonNull Context context, @Nullable int... appWidgetIds) {
            final ArrayList<Integer> list = new ArrayList<>();
            if (appWidgetIds != null)
                for (int appWidgetId : appWidgetIds)
                    list.add(appWidgetId);
            final IntentBuilder result = new IntentBuilder(context, ACTION_UPDATE_APP_WIDGETS);
            result.getIntent().putIntegerArrayListExtra(EXTRA_APP_WIDGET_IDS, list);
            return result;
        }

        public IntentBuilder(@NonNull Context context, @NonNull String action) {
            super(context, WeatherAppWidgetsUpdaterService.class, action, null);
        }

        /**
         * @param showUpdateProgress {@code true} to show the widgets' progress bar while they are
         *                           updated.
         */
        @NonNull
        public IntentBuilder setShowUpdateProgress(boolean showUpdateProgress) {
            getIntent().putExtra(EXTRA_SHOW_UPDATE_PROGRESS, showUpdateProgress);
            return this;
        }
    }//class IntentBuilder
}
