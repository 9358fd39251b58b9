/*
 * Keeps digital clock widgets drawn and their settings tidy by handing the work to
 * DigitalClockAppWidgetsUpdaterService and a batch executor. Enabling or updating widgets sets a
 * 60-second repeating schedule through the base class, and disabling cancels it. Full redraws pass
 * null IDs, so the service looks up every digital clock widget itself, while onUpdate passes only
 * the IDs it was given.
 */
package com.pririrex.libs.app_widgets.digital_clock.receivers;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.pririrex.libs.app_widgets.digital_clock.services.DigitalClockAppWidgetsUpdaterService;
import com.pririrex.libs.app_widgets.digital_clock.utils.LibSettings;
import com.pririrex.libs.commons.appwidgets.BaseAppWidgetProvider;

import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.services.CPOExecutor;

/**
 * The provider for Digital Clock app widgets.
 */
public class DigitalClockAppWidgetProvider extends BaseAppWidgetProvider {

    /** Update app widgets every minute. */
    private static final long APP_WIDGETS_UPDATE_INTERVAL = 60 * 1000L;

    @Override
    protected void onUpdateAllAppWidgets(Context context) {
        // With null, the service gets no ID extra and redraws all digital clock widgets, including
        // any added since the last tick.
        DigitalClockAppWidgetsUpdaterService.startToUpdateAppWidgets(context, null);
    }//onUpdateAllAppWidgets()

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        scheduleToUpdateAllAppWidgets(context, APP_WIDGETS_UPDATE_INTERVAL);
    }//onEnabled()

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Each update also keeps the minute schedule running, e.g. after a reboot.
        scheduleToUpdateAllAppWidgets(context, APP_WIDGETS_UPDATE_INTERVAL);
        // Only the widgets named by the system are redrawn here; the schedule covers the rest.
        DigitalClockAppWidgetsUpdaterService.startToUpdateAppWidgets(context, appWidgetIds);
    }//onUpdate()

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        // Settings of all given app widgets go in one batch operation.
        CPOExecutor.IntentBuilder builder = CPOExecutor.IntentBuilder.newBatchOperations(context, null,
                SimpleProvider.getAuthorities(context, LibSettings.class));
        // Each ID adds its own delete operations, so an empty array starts an empty batch.
        for (int appWidgetId : appWidgetIds)
            builder.addOperations(LibSettings.DigitalClockAppWidgets.i.getCpoToDeleteSettings(context, appWidgetId));
        builder.start();
    }//onDeleted()

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // Stops the minute schedule set by onEnabled and onUpdate, since no widget is left to
        // redraw.
        cancelScheduleToUpdateAllAppWidgets(context);
    }//onDisabled()

}//class DigitalClockAppWidgetProvider
