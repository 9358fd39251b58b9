package com.pririrex.libs.commons.appwidgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.annotation.NonNull;

/**
 * Base app widget provider, which can update all of its app widgets periodically.
 *
 */
public abstract class BaseAppWidgetProvider extends AppWidgetProvider {

    private static final String CLASSNAME = BaseAppWidgetProvider.class.getName();

    /**
     * Action of the alarm set by {@link #scheduleToUpdateAllAppWidgets(Context, long)}.
     */
    private static final String ACTION_UPDATE_ALL_APP_WIDGETS = CLASSNAME + ".UPDATE_ALL_APP_WIDGETS";

    /**
     * Called when the alarm set by {@link #scheduleToUpdateAllAppWidgets(Context, long)} goes off.
     *
     * @param context the context.
     */
    protected abstract void onUpdateAllAppWidgets(Context context);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_UPDATE_ALL_APP_WIDGETS.equals(intent.getAction()))
            onUpdateAllAppWidgets(context);
        else
            super.onReceive(context, intent);
    }//onReceive()

    /**
     * Gets the component name of this provider.
     *
     * @param context the context.
     * @return the component name.
     */
    @NonNull
    protected ComponentName getComponentName(@NonNull Context context) {
        return new ComponentName(context, getClass());
    }//getComponentName()

    /**
     * Schedules a repeating alarm, which calls {@link #onUpdateAllAppWidgets(Context)}. It replaces
     * the previous one of this provider. The alarm does not wake the device up.
     *
     * @param context        the context.
     * @param intervalMillis the interval, in milliseconds. The alarms go off on its multiples of the wall
     *                       clock (e.g. at each new minute), the first one within an interval.
     */
    protected void scheduleToUpdateAllAppWidgets(@NonNull Context context, long intervalMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + intervalMillis - System.currentTimeMillis() % intervalMillis,
                intervalMillis, newPendingIntentToUpdateAllAppWidgets(context));
    }//scheduleToUpdateAllAppWidgets()

    /**
     * Cancels the alarm set by {@link #scheduleToUpdateAllAppWidgets(Context, long)}.
     *
     * @param context the context.
     */
    protected void cancelScheduleToUpdateAllAppWidgets(@NonNull Context context) {
        PendingIntent pendingIntent = newPendingIntentToUpdateAllAppWidgets(context);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
        pendingIntent.cancel();
    }//cancelScheduleToUpdateAllAppWidgets()

    /**
     * The same pending intent is created for the same provider class, so that the alarm can be
     * replaced and cancelled.
     */
    @NonNull
    private PendingIntent newPendingIntentToUpdateAllAppWidgets(@NonNull Context context) {
        return PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_UPDATE_ALL_APP_WIDGETS).setComponent(getComponentName(context)),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }//newPendingIntentToUpdateAllAppWidgets()

}//class BaseAppWidgetProvider
