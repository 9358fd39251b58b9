package com.pririrex.libs.commons.fragments;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;

import bratania.android.fad7.Fad7;

/**
 * Base fragment of app widget settings. The app widget ID is given in its arguments, under
 * {@link #EXTRA_APP_WIDGET_ID}.
 *
 */
public abstract class BaseAppWidgetSettingsFragment extends Fad7 {

    private static final String CLASSNAME = BaseAppWidgetSettingsFragment.class.getName();

    /**
     * Argument: the app widget ID (int).
     */
    public static final String EXTRA_APP_WIDGET_ID = CLASSNAME + ".APP_WIDGET_ID";

    /**
     * Gets the app widget ID.
     *
     * @return the app widget ID, or {@link AppWidgetManager#INVALID_APPWIDGET_ID}.
     */
    protected int getAppWidgetId() {
        final Bundle args = getArguments();
        return args != null ? args.getInt(EXTRA_APP_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                : AppWidgetManager.INVALID_APPWIDGET_ID;
    }//getAppWidgetId()

}//class BaseAppWidgetSettingsFragment
