package com.pririrex.libs.commons.activities;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import bratania.android.fad7.ActivityWithFragments;

/**
 * Base activity to configure an app widget. It is started by the app widget host, with the app widget
 * ID in {@link AppWidgetManager#EXTRA_APPWIDGET_ID}. Its result is {@link Activity#RESULT_CANCELED} until
 * it finishes with {@link #finishWithResultOk()}, and it finishes in {@link #onCreate(Bundle)} if the
 * app widget ID is invalid.
 *
 */
public abstract class BaseActivityAppWidgetSettings extends ActivityWithFragments {

    /**
     * Builds the intent of an app widget settings activity.
     */
    public static class IntentBuilder extends ActivityWithFragments.IntentBuilder {

        /**
         * @param context       the context.
         * @param activityClass the activity, a {@link BaseActivityAppWidgetSettings}.
         */
        public IntentBuilder(@NonNull Context context, @NonNull Class<? extends Activity> activityClass) {
            super(context, activityClass);
        }//constructor()

    }//class IntentBuilder

    /**
     * Gets the ID of the app widget being configured. It can be called before
     * {@link #onCreate(Bundle)}.
     *
     * @return the app widget ID, or {@link AppWidgetManager#INVALID_APPWIDGET_ID}.
     */
    public int getAppWidgetId() {
        return getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }//getAppWidgetId()

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the user backs out, the app widget host must not add the app widget.
        setResult(RESULT_CANCELED, newResultData());
        if (getAppWidgetId() == AppWidgetManager.INVALID_APPWIDGET_ID)
            finish();
    }//onCreate()

    /**
     * Finishes with {@link Activity#RESULT_OK}, so the app widget host keeps the app widget.
     */
    public void finishWithResultOk() {
        setResult(RESULT_OK, newResultData());
        finish();
    }//finishWithResultOk()

    /**
     * Finishes with {@link Activity#RESULT_CANCELED}.
     */
    public void finishWithResultCancelled() {
        setResult(RESULT_CANCELED, newResultData());
        finish();
    }//finishWithResultCancelled()

    /**
     * Creates the result data, which holds the app widget ID.
     */
    @NonNull
    private Intent newResultData() {
        return new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getAppWidgetId());
    }//newResultData()

}//class BaseActivityAppWidgetSettings
