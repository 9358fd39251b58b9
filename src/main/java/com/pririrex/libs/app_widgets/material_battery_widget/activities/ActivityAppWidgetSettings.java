/*
 * Hosts the settings screen for one app widget and applies the user's choice. onCreate gives the
 * base activity a layout and the settings fragment, passing the fragment the widget ID, and only
 * then calls super.onCreate. If the activity is still running, it titles the window with the
 * provider's label, applies that provider's theme style and wires the OK and Cancel buttons. OK
 * commits the fragment's settings for that widget ID, asks the updater service to force-redraw
 * just that widget and finishes with an OK result, while Cancel finishes cancelled. IntentBuilder
 * produces the configure intent that opens this activity for a given widget.
 */
package com.pririrex.libs.app_widgets.material_battery_widget.activities;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.pririrex.libs.app_widgets.material_battery_widget.R;
import com.pririrex.libs.app_widgets.material_battery_widget.fragments.AppWidgetSettingsFragment;
import com.pririrex.libs.app_widgets.material_battery_widget.services.MaterialBatteryAppWidgetsUpdaterService;
import com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetTheme;
import com.pririrex.libs.commons.activities.BaseActivityAppWidgetSettings;
import com.pririrex.libs.commons.fragments.BaseAppWidgetSettingsFragment;

public class ActivityAppWidgetSettings extends BaseActivityAppWidgetSettings {
    private static final String CLASSNAME = ActivityAppWidgetSettings.class.getName();
    /**
     * Base for the per-widget data URIs; its authority is this class's name and it has no scheme
     * or path of its own.
     */
    private static final Uri DUMMY_URI = new Uri.Builder().authority(CLASSNAME).build();

    /**
     * One listener serves both buttons and tells them apart by view ID; the widget ID is read
     * again on every click.
     */
    private final View.OnClickListener mButtonsOnClickListener = new View.OnClickListener () {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            int appWidgetId = getAppWidgetId();

            if (id == R.id.mbw_31f102d8__button__ok) {
                // Settings are committed before the updater service is started, and the forced
                // update is limited to this one widget ID.
                AppWidgetSettingsFragment.commitSettings(ActivityAppWidgetSettings.this, appWidgetId);

                //** Update the app widget immediately, with force update enabled. */
                MaterialBatteryAppWidgetsUpdaterService.IntentBuilder
                        .newAppWidgetsUpdater(ActivityAppWidgetSettings.this)
                        .setAppWidgetIds(appWidgetId)
                        .setForceUpdate(true)
                        .start();

                // A click on any view other than the two buttons matches neither branch and does
                // nothing.
                finishWithResultOk();
            } else if (id == R.id.mbw_31f102d8__button__cancel) {
                finishWithResultCancelled();
            }
        }//onClick()
    };//mButtonsOnClickListener

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragment learns which widget it edits only from this argument.
        Bundle args = new Bundle();
        args.putInt(BaseAppWidgetSettingsFragment.EXTRA_APP_WIDGET_ID, getAppWidgetId());
        // Layout and fragment are registered on the base class before super.onCreate runs.
        super.assignIntentBuilder()
            .setLayoutId(R.layout.mbw_31f102d8__activity__app_widget_settings)
            .setFragment(AppWidgetSettingsFragment.class, args);
        super.onCreate(savedInstanceState);

        // super.onCreate may already have finished the activity; in that case no title, theme or
        // listeners are set.
        if (!isFinishing()) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            // This is null for an ID the manager does not know; the title is then left unchanged
            // and AppWidgetTheme falls back to the circle provider's theme.
            AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(getAppWidgetId());

            //** Set the title. */
            if (appWidgetInfo != null) {
                // From API 21 the label is loaded through the package manager; older releases read
                // the label field directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) setTitle(appWidgetInfo.loadLabel(getPackageManager()));
                else setTitle(appWidgetInfo.label);
            }

            //** Set theme. */
            getTheme().applyStyle(AppWidgetTheme.getInstance(this, appWidgetInfo).themeStyle, true);

            //** Register click listeners. */
            for (int id : new int[] {R.id.mbw_31f102d8__button__cancel, R.id.mbw_31f102d8__button__ok})
                findViewById(id).setOnClickListener(mButtonsOnClickListener);
        }
    }//onCreate()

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
            // An anonymous subclass lets build() close over appWidgetId.
            return new IntentBuilder(context) {
                @NonNull
                @Override
                public Intent build() {
                    // Intents that differ only in extras compare as equal, so the widget ID also
                    // goes into the data URI; for widget 7 the path is the configure action
                    // followed by 7, which gives each widget its own distinct intent.
                    return super.build()
                            .setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                            .setData(DUMMY_URI.buildUpon()
                                            .appendPath(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                                            .appendPath(Integer.toString(appWidgetId))
                                            .build()
                            );
                }//build()
            };
        }//newAppWidgetUpdater()

        /**
         * Being private, this constructor is reachable only through newAppWidgetUpdater, and the
         * target activity is always this class.
         */
        private IntentBuilder(@NonNull Context context) {
            super(context, ActivityAppWidgetSettings.class);
        }//constructor()
    }//IntentBuilder
}//ActivityAppWidgetSettings
