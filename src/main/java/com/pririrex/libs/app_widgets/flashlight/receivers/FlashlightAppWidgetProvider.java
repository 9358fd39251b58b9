/*
 * Passes flashlight widget events to AppWidgetsUpdaterService and removes the settings of deleted
 * widgets. Both update paths start the updater with explicit IDs: onUpdateAllAppWidgets looks up
 * every widget bound to this provider's component, while onUpdate uses the IDs the system hands
 * it. Settings are removed through one CPOExecutor batch against the LibSettings authorities, so
 * deleting several widgets costs one start.
 */
package com.pririrex.libs.app_widgets.flashlight.receivers;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.pririrex.libs.app_widgets.flashlight.services.AppWidgetsUpdaterService;
import com.pririrex.libs.app_widgets.flashlight.utils.LibSettings;
import com.pririrex.libs.commons.appwidgets.BaseAppWidgetProvider;

import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.services.CPOExecutor;

/**
 * The provider for the flashlight app widget. It schedules nothing: {@link
 * com.pririrex.libs.app_widgets.flashlight.services.FlashlightSwitcherService} updates the widgets
 * whenever the light changes.
 */
public class FlashlightAppWidgetProvider extends BaseAppWidgetProvider {

    @Override
    protected void onUpdateAllAppWidgets(Context context) {
        // The manager is needed only to list the widget IDs of this provider's component.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        AppWidgetsUpdaterService.IntentBuilder.newAppWidgetsUpdater(context,
                appWidgetManager.getAppWidgetIds(getComponentName(context))).start();
    }//onUpdateAllAppWidgets()

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Only the given widgets are redrawn; widgets not in appWidgetIds keep their current
        // views.
        AppWidgetsUpdaterService.IntentBuilder.newAppWidgetsUpdater(context, appWidgetIds).start();
    }//onUpdate()

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // The settings of all given widgets are deleted in one batch.
        CPOExecutor.IntentBuilder builder = CPOExecutor.IntentBuilder.newBatchOperations(context, null,
                SimpleProvider.getAuthorities(context, LibSettings.class));
        // Each ID adds its own delete operations, so an empty appWidgetIds starts a batch with
        // nothing in it.
        for (int appWidgetId : appWidgetIds)
            builder.addOperations(LibSettings.AppWidgets.getCpoToDeleteSettings(context, appWidgetId));
        builder.start();
    }//onDeleted()

}//FlashlightAppWidgetProvider
