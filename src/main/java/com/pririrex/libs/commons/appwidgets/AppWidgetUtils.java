package com.pririrex.libs.commons.appwidgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Utilities for app widgets.
 *
 */
public class AppWidgetUtils {

    /**
     * Static helpers only; no instances.
     */
    private AppWidgetUtils() {}

    /**
     * Gets IDs of all app widgets of given providers.
     *
     * @param context         the context.
     * @param providerClasses the app widget provider classes.
     * @return a new, modifiable list of the app widget IDs, in the order of given providers.
     */
    @NonNull
    public static List<Integer> getAppWidgetIds(@NonNull Context context, @NonNull Class<?>... providerClasses) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        List<Integer> result = new ArrayList<>();
        for (Class<?> providerClass : providerClasses) {
            for (int appWidgetId : appWidgetManager.getAppWidgetIds(new ComponentName(context, providerClass)))
                result.add(appWidgetId);
        }

        return result;
    }//getAppWidgetIds()

    /**
     * @see #getAppWidgetIds(Context, Class[])
     */
    @NonNull
    public static int[] getAppWidgetIdsAsArray(@NonNull Context context, @NonNull Class<?>... providerClasses) {
        List<Integer> appWidgetIds = getAppWidgetIds(context, providerClasses);
        int[] result = new int[appWidgetIds.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = appWidgetIds.get(i);

        return result;
    }//getAppWidgetIdsAsArray()

}//class AppWidgetUtils
