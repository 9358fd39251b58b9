/*
 * Configuration screen for a flashlight app widget. It puts its layout and the theme-list fragment
 * on the intent builder before calling super.onCreate. Unless it is already finishing, it then
 * installs a handler that asks for the camera permission and wires the cancel button. With only
 * one theme, approving the permission is enough to end the screen with RESULT_OK; otherwise the
 * fragment's list decides.
 */
package com.pririrex.libs.app_widgets.flashlight;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pririrex.libs.app_widgets.flashlight.fragments.FragmentAppWidgetSettings;
import com.pririrex.libs.app_widgets.flashlight.utils.AppWidgetTheme;
import com.pririrex.libs.commons.activities.BaseActivityAppWidgetSettings;

import bratania.android.fad7.ActivityWithFragments;

/**
 * Activity allowing users to choose a theme for a flashlight app widget. It asks for the camera permission first; if
 * there is only one theme, it finishes right after the permission is approved.
 */
public class ActivityAppWidgetSettings extends BaseActivityAppWidgetSettings {

    public ActivityAppWidgetSettings() {}

    /*
     * WIDGETS
     **********/

    private final View.OnClickListener mButtonsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.nw__flashlight_appwidget__button__cancel) {
                // A canceled result tells the app widget host not to keep the widget being
                // configured.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        assignIntentBuilder()
                .setLayoutId(R.layout.nw__flashlight_appwidget__activity__app_widget_settings)
                .setFragment(FragmentAppWidgetSettings.class, R.id.nw__flashlight_appwidget__fragment, null)
        ;

        super.onCreate(savedInstanceState);
        // If the base class already finished the activity, the permission handler and button
        // listeners are not set up.
        if (isFinishing())
            return;
        setPermissionsHandler(new ActivityWithFragments.PermissionsHandler() {
            @Override
            public String[] getPermissions() {
                return new String[]{
                        Manifest.permission.CAMERA,
                };
            }

            @Override
            public CharSequence getPermissionsDetailsMessage() {
                return getString(R.string.nw__flashlight_appwidget__msg__app_widget__permissions_details);
            }

            @Override
            public CharSequence getUserDenialExplainingMessage() {
                return getString(R.string.nw_commons__msg_sorry_widget_cant_work_without_permissions);
            }

            @Override
            public boolean shouldFinishWhenRequestingPermissionsNotApproved() {
                // Returning true answers yes to whether a refused camera permission should end the
                // activity.
                return true;
            }

            @Override
            public void onPermissionsApproved() {
                AppWidgetTheme[] themes = AppWidgetTheme.getThemes(ActivityAppWidgetSettings.this);
                // With a single theme there is nothing to choose, so the result carries the widget
                // id, which a configuration activity must return for the host to accept the
                // widget; with several themes nothing happens here.
                if (themes.length == 1) {
                    setResult(Activity.RESULT_OK,
                              new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getAppWidgetId()));
                    finish();
                }
            }
        });

        for (int buttonId : new int[]{
                R.id.nw__flashlight_appwidget__button__cancel,
        }) {
            // Each listed id must exist in the layout, since findViewById would return null and
            // setOnClickListener would then throw.
            findViewById(buttonId).setOnClickListener(mButtonsOnClickListener);
        }
    }
}
