/*
 * Keeps weather home-screen widgets refreshed and removes stored settings for widgets that are
 * deleted. Refresh requests, from the system's update broadcast or from a timed schedule, pass the
 * affected widget ids to WeatherAppWidgetsUpdaterService. The schedule starts when the first
 * widget is enabled and is cancelled when the last is disabled.
 */
package com.pririrex.libs.app_widgets.weather.receivers;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.pririrex.libs.app_widgets.weather.services.WeatherAppWidgetsUpdaterService;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;
import com.pririrex.libs.commons.appwidgets.BaseAppWidgetProvider;

import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.services.CPOExecutor;

public class WeatherAppWidgetProvider extends BaseAppWidgetProvider {

    /**
     * In milliseconds: 30 × 60 × 1000 = 1,800,000.
     */
    private static final long APP_WIDGETS_UPDATE_INTERVAL = 30 * 60 * 1000L;//every 30 minutes

    public static void deleteAppWidgetSettings(Context context, int... appWidgetIds) {
        String authority = SimpleProvider.getAuthorities(context, LibSettings.class);
        // Every widget's delete operations go into this one builder, so they run as a single batch
        // against the settings authority.
        CPOExecutor.IntentBuilder builder = CPOExecutor.IntentBuilder.newBatchOperations(context, null, authority);
        for (int appWidgetId :
                appWidgetIds) {
            builder.addOperations(LibSettings.AppWidgets.getCpoToDeleteSettings(context, appWidgetId));
        }
        builder.start();
    }

    @Override
    protected void onUpdateAllAppWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Scheduled refreshes carry no ids, so the current set is read from the manager; with no
        // widgets placed this is an empty array.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(getComponentName(context));
        WeatherAppWidgetsUpdaterService.IntentBuilder.newAppWidgetsUpdater(context, appWidgetIds).start();
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        scheduleToUpdateAllAppWidgets(context, APP_WIDGETS_UPDATE_INTERVAL);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        WeatherAppWidgetsUpdaterService.IntentBuilder.newAppWidgetsUpdater(context, appWidgetIds).start();
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Without this, settings rows for removed widgets would stay in the provider.
        deleteAppWidgetSettings(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        cancelScheduleToUpdateAllAppWidgets(context);
    }
}
