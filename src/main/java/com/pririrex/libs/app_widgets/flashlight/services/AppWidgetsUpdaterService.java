/*
 * Redraws flashlight app widgets to match the flash state. An ACTION_UPDATE_APP_WIDGETS intent, as
 * built by IntentBuilder, carries a list of widget ids. onStartCommand wraps it in an
 * AppWidgetsUpdater, whose constructor binds to FlashlightSwitcherService and whose run waits for
 * the connection and a reported FLASH_ON value. Each id that still has provider info then gets
 * fresh RemoteViews with the flash-on or flash-off image of its saved theme and a click intent
 * built for FlashlightSwitcherService. Afterwards the updater unbinds and, unless interrupted,
 * calls sendPostPendingIntents with the intent.
 */
package com.pririrex.libs.app_widgets.flashlight.services;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.pririrex.libs.app_widgets.flashlight.R;
import com.pririrex.libs.app_widgets.flashlight.utils.AppWidgetTheme;
import com.pririrex.libs.app_widgets.flashlight.utils.LibSettings;

import bratania.android.wake_lock_service.IWakeLockService;
import bratania.android.wake_lock_service.IWakeLockServiceEventListener;
import bratania.android.wake_lock_service.WakeLockService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Updates the {@link android.widget.RemoteViews} of app widgets (via {@link
 * AppWidgetManager#updateAppWidget(int, RemoteViews)}) according to the flash state reported by {@link
 * FlashlightSwitcherService}.
 */
public class AppWidgetsUpdaterService extends WakeLockService {

    /**
     * Prefix that keeps the action and extra names specific to this class.
     */
    private static final String CLASSNAME = AppWidgetsUpdaterService.class.getName();

    public static final String ACTION_UPDATE_APP_WIDGETS = CLASSNAME + ".UPDATE_APP_WIDGETS";

    /**
     * Extra holding an ArrayList<Integer> of app widget ids; duplicates are kept, so a repeated id
     * is drawn twice.
     */
    public static final String EXTRA_APP_WIDGET_IDS = CLASSNAME + ".APP_WIDGET_IDS";

    /**
     * {@inheritDoc} In this class this method always returns {@code false}.
     */
    @Override
    protected boolean shouldUseWakeLock() {
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a system restart of the service, and any other action are left to
        // the base class.
        if (intent == null) return super.onStartCommand(intent, flags, startId);
        if (ACTION_UPDATE_APP_WIDGETS.equals(intent.getAction())) {
            executeCommand(new AppWidgetsUpdater(intent));
            // Not sticky: if the process is killed, the system does not restart the service to
            // redeliver this update.
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Binds to {@link FlashlightSwitcherService} to learn whether the flash is on, then updates the given app widgets.
     */
    private class AppWidgetsUpdater implements Runnable, ServiceConnection {

        private final Intent             mIntent;
        private final AppWidgetManager   mAppWidgetManager;
        private       IWakeLockService   mFlashlightSwitcherService;
        /**
         * Null means the flash state is unknown; onServiceDisconnected resets it and the service
         * field to null, so run keeps waiting for a new report.
         */
        private       Boolean            mFlashOn;

        /**
         * Both callbacks re-read FLASH_ON from the bound service. mFlashOn stays null until the
         * first state change or MSG_FLASHLIGHT_STATE_CHANGED arrives.
         */
        private final IWakeLockServiceEventListener mFlashlightSwitcherServiceEventListener
                = new IWakeLockServiceEventListener.Stub() {
            @Override
            public void onStateChanged(int newState) {
                try {
                    mFlashOn = mFlashlightSwitcherService.getBooleanValue("FLASH_ON");
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onMessage(Message msg) {
                switch (msg.what) {
                    // Other message codes are ignored.
                    case FlashlightSwitcherService.MSG_FLASHLIGHT_STATE_CHANGED:
                        try {
                            mFlashOn = mFlashlightSwitcherService
                                    .getBooleanValue("FLASH_ON");
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        };

        public AppWidgetsUpdater(Intent intent) {
            mIntent = intent;
            mAppWidgetManager = AppWidgetManager.getInstance(getContext());
            // Binding starts when the command is created, so the connection may arrive while run
            // is still waiting; run unbinds in its finally block.
            bindService(new Intent(getContext(), FlashlightSwitcherService.class), this, Context.BIND_AUTO_CREATE);
        }

        @Override
        public void run() {
            try {
                ArrayList<Integer> appWidgetIds =
                        mIntent.getIntegerArrayListExtra(AppWidgetsUpdaterService.EXTRA_APP_WIDGET_IDS);

                // A missing or empty list returns at once, yet the finally block still unbinds and
                // sends the post pending intents.
                if (appWidgetIds == null || appWidgetIds.isEmpty()) return;

                // Wait until the flashlight service is connected and has reported the flash state
                long tick = System.currentTimeMillis();
                // The loop polls every 50 ms for at most 30 s (MINUTE_IN_MILLIS / 2 = 30000). On
                // timeout, the update goes ahead with mFlashOn possibly null, which shows the
                // flash-off image. On interrupt, no widget is updated.
                while (mFlashlightSwitcherService == null || mFlashOn == null) {
                    try {
                        Thread.sleep(50);
                        if (Thread.currentThread().isInterrupted())
                            break;

                        //Timeout.
                        if ((System.currentTimeMillis() - tick) >= DateUtils.MINUTE_IN_MILLIS / 2)
                            break;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Sleeping cleared the flag; it is set again, so the checks below see it.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }

                for (int appWidgetId : appWidgetIds) {
                    // An interrupt stops the loop between widgets, so widgets earlier in the list
                    // keep their new views and later ones are skipped.
                    if (Thread.currentThread().isInterrupted())
                        break;
                    AppWidgetProviderInfo appWidgetProviderInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
                    // getAppWidgetInfo gives null for an id no longer bound to a provider, such as
                    // a deleted widget, so that id is skipped.
                    if (appWidgetProviderInfo != null) {
                        // Built fresh from the provider's initial layout, so each update replaces
                        // the widget's views as a whole.
                        RemoteViews remoteViews = new RemoteViews(getPackageName(),
                                                                  appWidgetProviderInfo.initialLayout);

                        updateAppWidget(appWidgetId, remoteViews);
                    }
                }
            } finally {
                try {
                    // unbindService throws IllegalArgumentException for a connection that is not
                    // registered; any failure is only printed so the code after it still runs.
                    unbindService(this);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                // After an interrupt, no post pending intents are sent.
                if (!Thread.currentThread().isInterrupted())
                    sendPostPendingIntents(mIntent);
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mFlashlightSwitcherService = IWakeLockService.Stub.asInterface(service);
            try {
                // Registering the listener is what lets FLASH_ON reports reach mFlashOn; until a
                // state change or message arrives, run keeps waiting.
                mFlashlightSwitcherService.registerEventListener(mFlashlightSwitcherServiceEventListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mFlashlightSwitcherService = null;
            mFlashOn = null;
        }

        private void updateAppWidget(int appWidgetId, @NonNull RemoteViews remoteViews) {
            AppWidgetTheme appWidgetTheme = LibSettings.AppWidgets.getTheme(getContext(), appWidgetId);
            AppWidgetTheme.ThemeData themeData = appWidgetTheme.parseThemeData(getContext());
            // Copied once so the null check and the unboxing use the same value even if a callback
            // replaces the field meanwhile.
            Boolean flashOn = mFlashOn;
            remoteViews.setImageViewResource(R.id.nw__flashlight_appwidget__image,
                                             flashOn != null && flashOn
                                             ? themeData.resAppWidgetBackgroundFlashOn
                                             : themeData.resAppWidgetBackgroundFlashOff);
            remoteViews.setOnClickPendingIntent(R.id.nw__flashlight_appwidget__image,
                                                FlashlightSwitcherService.IntentBuilder
                                                        .newFlashlightSwitcher(getContext())
                                                        .buildPendingIntent());
            // Set on every update because each RemoteViews starts again from the initial layout.
            remoteViews.setViewVisibility(R.id.nw__flashlight_appwidget__progress_bar, View.GONE);
            remoteViews.setViewVisibility(R.id.nw__flashlight_appwidget__image, View.VISIBLE);
            mAppWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    /**
     * Builds the explicit intent for this service; ids accumulate across add calls until a set
     * method clears them.
     */
    public static class IntentBuilder {

        private final Context mContext;
        private final Intent  mResult;

        @NonNull
        public static IntentBuilder newAppWidgetsUpdater(@NonNull Context context, @NonNull int... appWidgetIds) {
            return new IntentBuilder(context, ACTION_UPDATE_APP_WIDGETS).addAppWidgetIds(appWidgetIds);
        }

        public IntentBuilder(@NonNull Context context, @NonNull String action) {
            mContext = context;
            mResult = new Intent(action, null, context, AppWidgetsUpdaterService.class);
        }

        @NonNull
        public Intent build() { return mResult; }

        public void start() { mContext.startService(build()); }

        @NonNull
        public <T extends IntentBuilder> T addAppWidgetIds(@Nullable int... appWidgetIds) {
            // Null or empty varargs leave the intent unchanged.
            if (appWidgetIds != null && appWidgetIds.length != 0) {
                List<Integer> list = new ArrayList<>();
                for (int id : appWidgetIds)
                    list.add(id);
                return addAppWidgetIds(list);
            }
            // The unchecked cast returns this builder as whatever T the caller's assignment
            // infers.
            return (T) this;
        }

        @NonNull
        public <T extends IntentBuilder> T addAppWidgetIds(@NonNull Collection<Integer> appWidgetIds) {
            // Appends to any ids already stored: adding 5 after [4, 9] gives [4, 9, 5], and adding
            // 4 again gives [4, 9, 5, 4].
            ArrayList<Integer> list = mResult.getIntegerArrayListExtra(EXTRA_APP_WIDGET_IDS);
            if (list == null) list = new ArrayList<>();
            list.addAll(appWidgetIds);
            mResult.putIntegerArrayListExtra(EXTRA_APP_WIDGET_IDS, list);
            return (T) this;
        }

        @NonNull
        public <T extends IntentBuilder> T setAppWidgetIds(@Nullable int... appWidgetIds) {
            // Clearing first makes set replace rather than append; passing no ids leaves the
            // intent without the extra, and run then updates nothing.
            mResult.removeExtra(EXTRA_APP_WIDGET_IDS);
            return addAppWidgetIds(appWidgetIds);
        }

        @NonNull
        public <T extends IntentBuilder> T setAppWidgetIds(@NonNull Collection<Integer> appWidgetIds) {
            mResult.removeExtra(EXTRA_APP_WIDGET_IDS);
            return addAppWidgetIds(appWidgetIds);
        }
    }
}
