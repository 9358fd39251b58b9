/*
 * Draws and clears the inventory widgets from two providers: the activities provider and
 * LibSettings. System updates, onUpdateAllAppWidgets() and the settings activity's OK all end in
 * updateAppWidgets(). For each widget it resets every slot of its theme, then fills the slots that
 * have rows, and sends the views with one updateAppWidget() call per widget. onDeleted() queues
 * deletes of the rows and of the per-widget settings of removed widgets as two CPOExecutor
 * batches.
 */
package com.pririrex.libs.app_widgets.inventory.receivers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.pririrex.libs.app_widgets.inventory.providers.InventoryAppWidgetActivitiesProvider;
import com.pririrex.libs.app_widgets.inventory.providers.InventoryAppWidgetActivitiesProvider.InventoryAppWidgetActivities;
import com.pririrex.libs.app_widgets.inventory.providers.LibSettings;
import com.pririrex.libs.app_widgets.inventory.widgets.InventoryAppWidgetTheme;
import com.pririrex.libs.commons.appwidgets.BaseAppWidgetProvider;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.services.CPOExecutor;

import java.io.IOException;
import java.io.InputStream;

/**
 * The provider of the inventory app widget: a row of slots, each showing the icon of its activity, which
 * a tap starts. The slots are filled in {@link
 * com.pririrex.libs.app_widgets.inventory.activities.InventoryAppWidgetSettingsActivity}.
 */
public class InventoryAppWidgetProvider extends BaseAppWidgetProvider {

    @Override
    protected void onUpdateAllAppWidgets(Context context) {
        // Redraws every widget id currently bound to this provider's component.
        updateAppWidgets(context, AppWidgetManager.getInstance(context).getAppWidgetIds(getComponentName(context)));
    }//onUpdateAllAppWidgets()

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        updateAppWidgets(context, appWidgetIds);
    }//onUpdate()

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // The rows and the settings of all given widgets are deleted, one batch per provider.
        CPOExecutor.IntentBuilder activities = CPOExecutor.IntentBuilder.newBatchOperations(context, null,
                SimpleProvider.getAuthorities(context, InventoryAppWidgetActivitiesProvider.class));
        // A second builder, because each batch targets the authorities of a single provider.
        CPOExecutor.IntentBuilder settings = CPOExecutor.IntentBuilder.newBatchOperations(context, null,
                SimpleProvider.getAuthorities(context, LibSettings.class));
        // Each removed widget adds one delete to each batch, so three removed widgets give three
        // operations per batch.
        for (int appWidgetId : appWidgetIds) {
            activities.addOperations(InventoryAppWidgetActivitiesProvider.getCpoToDeleteActivities(context, appWidgetId));
            settings.addOperations(LibSettings.InventoryAppWidgets.getCpoToDeleteSettings(context, appWidgetId));
        }
        activities.start();
        settings.start();
    }//onDeleted()

    /**
     * Shows the widgets: each slot gets the icon of its activity, and a tap on it starts the activity.
     * Empty slots show nothing and do nothing.
     */
    public static void updateAppWidgets(@NonNull Context context, @NonNull int... appWidgetIds) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        for (int appWidgetId : appWidgetIds) {
            // The theme decides the layout and the slot count, so both must come from it before
            // any row is read.
            final InventoryAppWidgetTheme theme = LibSettings.InventoryAppWidgets.getTheme(context, appWidgetId);
            // A fresh RemoteViews for each widget, so nothing from another widget's views carries
            // over.
            final RemoteViews views = new RemoteViews(context.getPackageName(), theme.appWidgetLayoutRes);
            views.setInt(theme.contentViewId, "setBackgroundResource", theme.backgroundRes);
            // Every slot is reset first: resource 0 clears the image and a null PendingIntent
            // removes the tap, so a slot with no row is left blank and inert.
            for (InventoryAppWidgetTheme.Slot slot : theme.slots) {
                views.setInt(slot.containerId, "setBackgroundResource", slot.backgroundRes);
                views.setImageViewResource(slot.slotId, 0);
                views.setOnClickPendingIntent(slot.containerId, null);
            }

            // Columns are read by position: 0 item order, 1 package, 2 class, 3 icon URI.
            final Cursor cursor = context.getContentResolver().query(SimpleContract.getContentUri(context,
                    InventoryAppWidgetActivitiesProvider.class, InventoryAppWidgetActivities.class),
                    new String[]{InventoryAppWidgetActivities.COLUMN_ITEM_ORDER, InventoryAppWidgetActivities.COLUMN_PACKAGE,
                            InventoryAppWidgetActivities.COLUMN_CLASS, InventoryAppWidgetActivities.COLUMN_ICON_URI},
                    InventoryAppWidgetActivities.COLUMN_APP_WIDGET_ID + "=?",
                    new String[]{Integer.toString(appWidgetId)}, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        final int itemOrder = cursor.getInt(0);
                        // Rows outside the theme's slots are not shown.
                        if (itemOrder < 0 || itemOrder >= theme.slots.length) continue;
                        final InventoryAppWidgetTheme.Slot slot = theme.slots[itemOrder];
                        // The icon goes as a picture: the home screen may not read the app's icon URIs.
                        if (!TextUtils.isEmpty(cursor.getString(3))) {
                            // A failed read leaves the slot without an icon, but the tap below is
                            // still set.
                            try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(cursor.getString(3)))) {
                                views.setImageViewBitmap(slot.slotId, BitmapFactory.decodeStream(in));
                            } catch (IOException | SecurityException e) {
                                e.printStackTrace();
                            }
                        }
                        // A launcher-style intent for the stored component; NEW_TASK is set
                        // because the intent is started from outside an activity.
                        final Intent intent = new Intent(Intent.ACTION_MAIN)
                                .addCategory(Intent.CATEGORY_LAUNCHER)
                                .setComponent(new ComponentName(cursor.getString(1), cursor.getString(2)))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        // Request code 0 for every slot. The components differ, so slots with
                        // different activities get distinct PendingIntents, and two slots with the
                        // same activity share one.
                        views.setOnClickPendingIntent(slot.containerId,
                                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                    }
                } finally {
                    cursor.close();
                }
            }

            // Sent once per widget, after all slots are set, and it replaces the widget's whole
            // view.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }//updateAppWidgets()

}//class InventoryAppWidgetProvider
