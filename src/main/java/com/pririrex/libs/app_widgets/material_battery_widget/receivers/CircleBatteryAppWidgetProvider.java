package com.pririrex.libs.app_widgets.material_battery_widget.receivers;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.pririrex.libs.app_widgets.material_battery_widget.services.MaterialBatteryAppWidgetsUpdaterService;
import com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetsSettings;
import com.pririrex.libs.commons.appwidgets.BaseAppWidgetProvider;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;

/**
 * The provider for Circle app widget.
 */
public class CircleBatteryAppWidgetProvider extends BaseAppWidgetProvider {
    /** Update app widgets every minute. */
    private static final long APP_WIDGETS_UPDATE_INTERVAL = 60 * 1000;

    /**
     * Scheduled updates redraw only when the widget data changed.
     */
    @Override
    protected void onUpdateAllAppWidgets(Context context) { updateAllAppWidgets(context, false); }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Low and okay battery broadcasts force a redraw of every widget. Unlocking the device
        // (USER_PRESENT) only schedules the minute updates again.
        if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction())) updateAllAppWidgets(context, true);
        else if (Intent.ACTION_BATTERY_OKAY.equals(intent.getAction())) updateAllAppWidgets(context, true);
        else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()))
            scheduleToUpdateAllAppWidgets(context, APP_WIDGETS_UPDATE_INTERVAL);
        else super.onReceive(context, intent);
    }//onReceive()

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Periodic updates start when the first widget of this provider is placed.
        scheduleToUpdateAllAppWidgets(context, APP_WIDGETS_UPDATE_INTERVAL);
    }//onEnabled()

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each update both keeps the schedule running and forces a redraw of the given IDs.
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        scheduleToUpdateAllAppWidgets(context, APP_WIDGETS_UPDATE_INTERVAL);
        updateAllAppWidgets(context, appWidgetIds, true);
    }//onUpdate()

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // A resize or other options change forces a redraw of that one widget only.
        updateAllAppWidgets(context, new int[] {appWidgetId}, true);
    }//onAppWidgetOptionsChanged()

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        //** Delete settings of all given app widgets in one batch operation. */
        CPOExecutor.IntentBuilder cpoExecutorIntentBuilder = CPOExecutor.IntentBuilder
                .newBatchOperations(context, null, SimpleContract.getContentUri(context,
                        AppWidgetsSettings.class, SimpleSettingsProvider.SimpleSettings.class).getAuthority());
        // All deletions go into one batch for the settings authority. With an empty array the
        // batch is started with no operations.
        for (int appWidgetId: appWidgetIds)
            cpoExecutorIntentBuilder.addOperations(AppWidgetsSettings.getDeleteCpo(context, appWidgetId));
        cpoExecutorIntentBuilder.start();
    }//onDeleted()

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        // Periodic updates stop once the last widget of this provider is removed.
        cancelScheduleToUpdateAllAppWidgets(context);
    }//onDisabled()

    /**
     * Update all app widgets of this provider class.
     *
     * @param context the context
     * @param force   {@code true} to force re-draw the app widget(s), {@code false} use built-in
     *                mechanism, which is re-draw only when the app widget data is changed.
     */
    protected void updateAllAppWidgets(@NonNull final Context context, final boolean force) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // getClass() makes a subclass query its own widget IDs, not those of this class.
        updateAllAppWidgets(context, appWidgetManager.getAppWidgetIds(new ComponentName(context,
                getClass())), force);
    }//updateAllAppWidgets()

    /**
     * Update specified app widget(s). If {@code appWidgetIds == null} or it's empty, this method
     * won't start the service.
     *
     * @param context      the context
     * @param appWidgetIds ID(s) of app widget(s) to update
     * @param force        {@code true} to force re-draw the app widget(s)
     */
    protected void updateAllAppWidgets(@NonNull final Context context,
                                       @NonNull final int[] appWidgetIds,
                                       final boolean force) {
        // Null or empty input returns without starting the updater service.
        if (appWidgetIds == null || appWidgetIds.length == 0) return;

        MaterialBatteryAppWidgetsUpdaterService.IntentBuilder.newAppWidgetsUpdater(context)
                .setAppWidgetIds(appWidgetIds)
                .setForceUpdate(force)
                .start();
    }//updateAllAppWidgets()
}//CircleBatteryAppWidgetProvider
