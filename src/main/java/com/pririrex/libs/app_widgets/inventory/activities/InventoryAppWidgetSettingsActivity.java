/*
 * Lets the user fill the slots of one inventory widget. onCreate() inflates the widget's themed
 * layout into a stub and loads the stored rows into mActivities. It also gives each slot container
 * a FragmentActivityPicker whose task id is the slot index. Picks come back through
 * getMessenger(), and the handler writes the component into mActivities and redraws the icons with
 * updateSlots(). Nothing reaches the provider until OK: commitActivities() replaces the widget's
 * rows in one batch, and only then does InventoryAppWidgetProvider.updateAppWidgets() redraw the
 * widget from those rows. mActivities and mImageViews always have the theme's slot count as their
 * length, and every index check relies on that.
 */
package com.pririrex.libs.app_widgets.inventory.activities;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;

import com.pririrex.libs.app_db.providers.LauncherActivityProvider;
import com.pririrex.libs.app_widgets.inventory.R;
import com.pririrex.libs.app_widgets.inventory.providers.InventoryAppWidgetActivitiesProvider;
import com.pririrex.libs.app_widgets.inventory.providers.InventoryAppWidgetActivitiesProvider.InventoryAppWidgetActivities;
import com.pririrex.libs.app_widgets.inventory.providers.LibSettings;
import com.pririrex.libs.app_widgets.inventory.receivers.InventoryAppWidgetProvider;
import com.pririrex.libs.app_widgets.inventory.widgets.InventoryAppWidgetTheme;
import com.pririrex.libs.commons.activities.BaseActivityAppWidgetSettings;
import com.pririrex.libs.commons.fragments.FragmentActivityPicker;
import com.pririrex.piptec.providers.DefaultIconPackLauncherActivityProvider;

import java.util.ArrayList;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.MessengerProvider;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;

/**
 * The configure screen of an inventory app widget: it shows the widget's slots, and a tap on a slot picks
 * its activity. OK stores the activities and updates the widget; Cancel leaves it as it is.
 */
public class InventoryAppWidgetSettingsActivity extends BaseActivityAppWidgetSettings implements MessengerProvider<Fad7> {
    /**
     * The fully qualified class name serves as the authority of DUMMY_URI.
     */
    private static final String CLASSNAME = InventoryAppWidgetSettingsActivity.class.getName();
    /**
     * Base of each configure intent's data URI. The widget ID in the path keeps intents for different
     * widgets unequal under Intent.filterEquals().
     */
    private static final Uri DUMMY_URI = new Uri.Builder().authority(CLASSNAME).build();

    /**
     * The picked activities, by slot; {@code null} for an empty slot.
     */
    private ComponentName[] mActivities;
    /**
     * Image views of the slots, in the same order and of the same length as mActivities, found by
     * each slot's slotId in onCreate().
     */
    private ImageView[] mImageViews;

    private final View.OnClickListener mButtonsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only OK and Cancel get this listener, so no other id reaches this method.
            if (v.getId() == R.id.iaw_f26c9f3d__button__ok) {
                // The rows are written first because updateAppWidgets() reads the slots back from
                // the provider, not from mActivities.
                commitActivities();
                InventoryAppWidgetProvider.updateAppWidgets(InventoryAppWidgetSettingsActivity.this, getAppWidgetId());
                finishWithResultOk();
            } else if (v.getId() == R.id.iaw_f26c9f3d__button__cancel) {
                finishWithResultCancelled();
            }
        }//onClick()
    };//mButtonsOnClickListener

    /**
     * Results of the activity picker. Its task id is the slot's index.
     */
    @SuppressWarnings("HandlerLeak")
    private final Messenger mMessenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final Fad7 fad7 = (Fad7) msg.obj;
            // The task id is the slot index given to the picker in onCreate(), and ids outside
            // 0..length-1 are ignored so a stray result cannot overrun the array; with three
            // slots, task id 2 fills the last slot and 3 is dropped.
            if (msg.what == FragmentActivityPicker.MSG_ACTIVITY_PICKED && fad7.getTaskId() >= 0 && fad7.getTaskId() < mActivities.length) {
                mActivities[fad7.getTaskId()] = fad7.getArguments()
                        .getParcelable(FragmentActivityPicker.EXTRA_ACTIVITY_COMPONENT_NAME);
                // Redraws every slot's icon, not just the changed one.
                updateSlots();
            }
        }//handleMessage()
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.assignIntentBuilder()
                .setLayoutId(R.layout.iaw_f26c9f3d__activity__inventory_app_widget_settings);
        super.onCreate(savedInstanceState);

        // super.onCreate() may already have finished the activity.
        if (isFinishing()) return;

        setTitle(R.string.iaw_f26c9f3d__app_widget_label);

        //** Show the widget's layout, with the stored activities in its slots. */
        final InventoryAppWidgetTheme theme = LibSettings.InventoryAppWidgets.getTheme(this, getAppWidgetId());
        // The stub is replaced by the theme's own widget layout, so the preview has the same
        // views, ids and backgrounds that updateAppWidgets() sets on the home screen.
        final ViewStub viewStub = findViewById(R.id.iaw_f26c9f3d__stub);
        viewStub.setLayoutResource(theme.appWidgetLayoutRes);
        viewStub.inflate();
        // Looked up only after inflate(), since contentViewId belongs to the inflated widget
        // layout.
        findViewById(theme.contentViewId).setBackgroundResource(theme.backgroundRes);
        // Both arrays take the current theme's slot count, so a stored row whose item order lies
        // past those slots is not loaded.
        mActivities = loadActivities(theme.slots.length);
        mImageViews = new ImageView[theme.slots.length];
        for (int i = 0; i < theme.slots.length; i++) {
            mImageViews[i] = findViewById(theme.slots[i].slotId);
            final View container = findViewById(theme.slots[i].containerId);
            container.setBackgroundResource(theme.slots[i].backgroundRes);
            // A final copy of i, so each listener keeps its own slot index.
            final int slot = i;
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The slot index becomes the picker's task id, which tells mMessenger's
                    // handler which slot a result is for.
                    new FragmentActivityPicker(InventoryAppWidgetSettingsActivity.this, slot)
                            .show(getSupportFragmentManager());
                }
            });
        }
        // Shows the stored icons before anything is picked.
        updateSlots();

        //** Register click listeners. */
        for (int id : new int[]{R.id.iaw_f26c9f3d__button__cancel, R.id.iaw_f26c9f3d__button__ok})
            findViewById(id).setOnClickListener(mButtonsOnClickListener);
    }//onCreate()

    @Override
    public Messenger getMessenger(Fad7 sender) {
        // The same messenger serves every picker; the task id, not the sender, tells the results
        // apart.
        return mMessenger;
    }

    /**
     * @return the stored activities of the widget, by slot.
     */
    @NonNull
    private ComponentName[] loadActivities(int slotCount) {
        // Slots without a row stay null.
        final ComponentName[] result = new ComponentName[slotCount];
        // Columns are read by position: 0 item order, 1 package, 2 class.
        final Cursor cursor = getContentResolver().query(SimpleContract.getContentUri(this,
                InventoryAppWidgetActivitiesProvider.class, InventoryAppWidgetActivities.class),
                new String[]{InventoryAppWidgetActivities.COLUMN_ITEM_ORDER, InventoryAppWidgetActivities.COLUMN_PACKAGE,
                        InventoryAppWidgetActivities.COLUMN_CLASS},
                InventoryAppWidgetActivities.COLUMN_APP_WIDGET_ID + "=?",
                new String[]{Integer.toString(getAppWidgetId())}, null);
        // A null cursor leaves every slot empty.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Rows out of range for this theme are skipped; if two rows share an item
                    // order, the later one in the cursor wins.
                    if (cursor.getInt(0) >= 0 && cursor.getInt(0) < slotCount)
                        result[cursor.getInt(0)] = new ComponentName(cursor.getString(1), cursor.getString(2));
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }//loadActivities()

    /**
     * Shows the icon of each slot's activity.
     */
    private void updateSlots() {
        for (int i = 0; i < mImageViews.length; i++) {
            // A null drawable clears the view, so an empty slot shows nothing.
            Drawable icon = null;
            if (mActivities[i] != null) {
                try {
                    // An activity that is no longer installed throws NameNotFoundException; its
                    // slot then shows no icon but keeps its component, which is still saved on OK.
                    icon = getPackageManager().getActivityIcon(mActivities[i]);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            mImageViews[i].setImageDrawable(icon);
        }
    }//updateSlots()

    /**
     * Replaces the widget's rows with the picked activities, each with its icon from the app's launcher
     * activity provider.
     */
    private void commitActivities() {
        final int appWidgetId = getAppWidgetId();
        final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // The delete goes first in the batch, so the inserts below become the widget's only rows;
        // a slot emptied by the user simply gets no insert.
        operations.add(InventoryAppWidgetActivitiesProvider.getCpoToDeleteActivities(this, appWidgetId));
        for (int i = 0; i < mActivities.length; i++) {
            if (mActivities[i] == null) continue;
            // The URI may be null; the row then stores a null icon URI, and updateAppWidgets()
            // leaves that slot without an icon while keeping it tappable.
            final Uri iconUri = LauncherActivityProvider.generateActivityIcon(this,
                    DefaultIconPackLauncherActivityProvider.class, mActivities[i].getPackageName(),
                    mActivities[i].getClassName(), null);
            // item_order is the slot index i, which loadActivities() and updateAppWidgets() map
            // back to the theme's slot.
            operations.add(ContentProviderOperation.newInsert(SimpleContract.getContentUri(this,
                    InventoryAppWidgetActivitiesProvider.class, InventoryAppWidgetActivities.class))
                    .withValue(InventoryAppWidgetActivities.COLUMN_APP_WIDGET_ID, appWidgetId)
                    .withValue(InventoryAppWidgetActivities.COLUMN_ITEM_ORDER, i)
                    .withValue(InventoryAppWidgetActivities.COLUMN_PACKAGE, mActivities[i].getPackageName())
                    .withValue(InventoryAppWidgetActivities.COLUMN_CLASS, mActivities[i].getClassName())
                    .withValue(InventoryAppWidgetActivities.COLUMN_ICON_URI, iconUri == null ? null : iconUri.toString())
                    .build());
        }
        // Failures are only logged, and the OK path goes on to redraw the widget from whatever
        // rows the provider then holds.
        try {
            getContentResolver().applyBatch(
                    SimpleProvider.getAuthorities(this, InventoryAppWidgetActivitiesProvider.class), operations);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//commitActivities()

    /**
     * Builds the configure intent for one widget. Only newAppWidgetUpdater() creates instances.
     */
    public static class IntentBuilder extends BaseActivityAppWidgetSettings.IntentBuilder {
        /**
         * Creates a builder for the intent which opens the settings of given app widget.
         *
         * @param context
         * @param appWidgetId
         * @return builder to build the intent
         */
        @NonNull
        public static IntentBuilder newAppWidgetUpdater(@NonNull final Context context, final int appWidgetId) {
            // The anonymous subclass captures appWidgetId, so build() can put it in both the extra
            // and the data path.
            return new IntentBuilder(context) {
                @NonNull
                @Override
                public Intent build() {
                    // For widget 7 the data path ends in the configure action followed by 7, so
                    // widget 8 gets a different URI.
                    return super.build()
                            .setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                            .setData(DUMMY_URI.buildUpon()
                                    .appendPath(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                                    .appendPath(Integer.toString(appWidgetId))
                                    .build());
                }//build()
            };
        }//newAppWidgetUpdater()

        /**
         * Private, so instances come only from newAppWidgetUpdater().
         */
        private IntentBuilder(@NonNull Context context) {
            super(context, InventoryAppWidgetSettingsActivity.class);
        }//constructor()
    }//IntentBuilder
}//class InventoryAppWidgetSettingsActivity
