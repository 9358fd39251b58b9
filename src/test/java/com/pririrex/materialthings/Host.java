package com.pririrex.materialthings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import bratania.android.wake_lock_service.WakeLockService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plays the part of Android and its home screen for the tests and the start example: reads the widget
 * providers from the manifest, binds widget ids to them, sends their broadcasts, opens their configure
 * activities, and runs the services that the app starts or binds, as the system would.
 */
public final class Host {

    private static final String APPWIDGET_PROVIDER = "android.appwidget.provider";
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public final Application app = RuntimeEnvironment.getApplication();
    public final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app);
    private final ShadowAppWidgetManager shadowAppWidgetManager = shadowOf(appWidgetManager);

    private final Map<String, ServiceController<? extends Service>> mRunning = new HashMap<>();
    /** The running services that were started and have not stopped themselves since. */
    private final Set<String> mStarted = new HashSet<>();
    private int mNextAppWidgetId = 1;
    private int mNextStartId = 1;

    public Host() {
        shadowAppWidgetManager.setAllowedToBindAppWidgets(true);
        // The phone's battery state is there before any test sends a broadcast.
        battery(80);
        shadowOf(app).clearBroadcastIntents();
        // Android keeps a connection until the client unbinds; Robolectric would disconnect it at once.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Each test has a new data folder, but the support FileProvider keeps the roots of the last one.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        try {
            for (ServiceInfo service : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_SERVICES).services) {
                ComponentName component = new ComponentName(app.getPackageName(), service.name);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component),
                        component, new ServiceBinder(service.name));
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * What a bind to a service of the app hands over: the binder of the one running instance, which it creates
     * on first use, as Android creates a service that a client binds to.
     */
    private final class ServiceBinder extends Binder {

        private final String mServiceClassName;
        private Service mService;
        private IBinder mBinder;

        ServiceBinder(String serviceClassName) {
            mServiceClassName = serviceClassName;
        }

        private IBinder binder() {
            Intent intent = new Intent().setClassName(app, mServiceClassName);
            Service service = controller(intent).get();
            if (service != mService) {
                mService = service;
                mBinder = service.onBind(intent);
            }
            return mBinder;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return binder().queryLocalInterface(descriptor);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return binder().transact(code, data, reply, flags);
        }
    }

    /**
     * @return the app-widget providers that the manifest declares, read from their provider XML.
     */
    public List<AppWidgetProviderInfo> installedProviders() {
        List<AppWidgetProviderInfo> result = new ArrayList<>();
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
        for (ResolveInfo resolveInfo : app.getPackageManager().queryBroadcastReceivers(update,
                PackageManager.GET_META_DATA)) {
            ActivityInfo receiver = resolveInfo.activityInfo;
            if (receiver.metaData == null || receiver.metaData.getInt(APPWIDGET_PROVIDER) == 0)
                continue;
            AppWidgetProviderInfo info = new AppWidgetProviderInfo();
            info.provider = new ComponentName(receiver.packageName, receiver.name);
            info.providerInfo = receiver;
            try (XmlResourceParser parser = app.getResources().getXml(receiver.metaData.getInt(APPWIDGET_PROVIDER))) {
                while (parser.next() != XmlPullParser.START_TAG) {
                    // the root element
                }
                info.initialLayout = parser.getAttributeResourceValue(ANDROID_NS, "initialLayout", 0);
                TypedArray size = app.getResources().obtainAttributes(parser,
                        new int[]{android.R.attr.minWidth, android.R.attr.minHeight});
                info.minWidth = size.getDimensionPixelSize(0, 0);
                info.minHeight = size.getDimensionPixelSize(1, 0);
                size.recycle();
                String configure = parser.getAttributeValue(ANDROID_NS, "configure");
                if (configure != null)
                    info.configure = new ComponentName(receiver.packageName, configure.startsWith(".")
                            ? receiver.packageName + configure : configure);
            } catch (Exception e) {
                throw new AssertionError("unreadable provider XML of " + receiver.name, e);
            }
            result.add(info);
        }
        return result;
    }

    /**
     * @return the provider info of the given receiver, as {@link #installedProviders()} reads it.
     */
    public AppWidgetProviderInfo provider(Class<?> receiverClass) {
        for (AppWidgetProviderInfo info : installedProviders()) {
            if (info.provider.getClassName().equals(receiverClass.getName()))
                return info;
        }
        throw new AssertionError(receiverClass.getName() + " is no app-widget provider of the manifest");
    }

    /**
     * Places a widget: binds a new id to the provider and sends it the enabled broadcast (before its first
     * widget) and the update broadcast.
     *
     * @return the widget id.
     */
    public int place(AppWidgetProviderInfo info) {
        int appWidgetId = mNextAppWidgetId++;
        boolean first = appWidgetManager.getAppWidgetIds(info.provider).length == 0;
        shadowAppWidgetManager.addInstalledProvider(info);
        shadowAppWidgetManager.bindAppWidgetId(appWidgetId, info.provider);
        if (first)
            broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED), info.provider);
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId}), info.provider);
        return appWidgetId;
    }

    /**
     * Opens the configure activity of a placed widget, as the home screen does.
     */
    public <T extends Activity> T configure(int appWidgetId) {
        AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
        if (info == null || info.configure == null)
            throw new AssertionError("widget " + appWidgetId + " has no configure activity");
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        T activity = start(intent);
        runServices();
        return activity;
    }

    /**
     * Starts an activity from its intent and brings it to the resumed state.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Shows the activity's window, as the window manager does (Robolectric leaves it "app invisible", so
     * views see a window visibility of GONE, e.g. a SearchView then runs no suggestion query).
     */
    public static void showWindow(Activity activity) {
        Object viewRoot = activity.getWindow().getDecorView().getParent();
        ReflectionHelpers.callInstanceMethod(viewRoot, "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Deletes a widget, as the home screen does when the user removes it: sends the deleted broadcast, unbinds
     * the id, and sends the disabled broadcast after the provider's last widget.
     */
    public void delete(int appWidgetId) {
        AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId), info.provider);
        ReflectionHelpers.<Map<Integer, ?>>getField(shadowAppWidgetManager, "widgetInfos").remove(appWidgetId);
        if (appWidgetManager.getAppWidgetIds(info.provider).length == 0)
            broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED), info.provider);
    }

    /**
     * Sets the battery level, as the system does with its sticky battery broadcast.
     */
    public void battery(int percent) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /**
     * Sends a broadcast to one receiver of the app, then runs what it started.
     */
    public void broadcast(Intent intent, ComponentName receiver) {
        // Android hands an explicit broadcast to a new instance of that receiver only; Robolectric's
        // sendBroadcast also hands it to every other receiver whose filter matches the action.
        try {
            ((BroadcastReceiver) Class.forName(receiver.getClassName()).getDeclaredConstructor()
                    .newInstance()).onReceive(app, new Intent(intent).setComponent(receiver));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        runServices();
    }

    /**
     * @return the view that the widget's last RemoteViews made, its lists showing their rows.
     */
    public View view(int appWidgetId) {
        View view = shadowAppWidgetManager.getViewFor(appWidgetId);
        if (view != null)
            showRows(view);
        return view;
    }

    /**
     * Gives each list that the RemoteViews bound to a RemoteViewsService (setRemoteAdapter) the rows of the
     * service's factory, as a home screen does; Robolectric binds no such service.
     */
    private void showRows(View view) {
        Object remoteAdapter = view instanceof AbsListView ? ReflectionHelpers.getField(view, "mRemoteAdapter") : null;
        if (remoteAdapter != null) {
            Intent intent = ReflectionHelpers.callInstanceMethod(remoteAdapter, "getRemoteViewsServiceIntent");
            ServiceController<? extends RemoteViewsService> controller;
            try {
                controller = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(RemoteViewsService.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            RemoteViewsService.RemoteViewsFactory factory = controller.get().onGetViewFactory(intent);
            factory.onCreate();
            factory.onDataSetChanged();
            final List<View> rows = new ArrayList<>();
            for (int position = 0; position < factory.getCount(); position++) {
                RemoteViews row = factory.getViewAt(position);
                // Each row reaches the home screen as a parcel, a copy: a factory may recycle the bitmaps of a row
                // once it makes the next. Robolectric's legacy bitmaps draw nothing and lose their notes in a parcel.
                if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
                    Parcel parcel = Parcel.obtain();
                    row.writeToParcel(parcel, 0);
                    parcel.setDataPosition(0);
                    row = RemoteViews.CREATOR.createFromParcel(parcel);
                    parcel.recycle();
                }
                // As the home screen's adapter does: a row's fill-in intents apply only to collection children.
                row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                rows.add(row.apply(app, (ViewGroup) view));
            }
            factory.onDestroy();
            controller.destroy();
            ((AbsListView) view).setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return rows.size();
                }

                @Override
                public View getItem(int position) {
                    return rows.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    return rows.get(position);
                }
            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                showRows(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * Sends a pending intent (e.g. a widget's click intent), then runs what it started.
     */
    public void send(PendingIntent pendingIntent) {
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        runServices();
    }

    /**
     * Runs the services that the app started or bound, as Android does: each one is created once, takes its
     * start commands (a bind is none), and is destroyed once it is neither started nor bound. Returns when
     * none works any more.
     */
    public void runServices() {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                // Robolectric lists each bind among the started services too, as the plain component intent that
                // the app binds with (its starts all carry an action); Android starts nothing for a bind.
                if (!started.filterEquals(new Intent().setComponent(started.getComponent()))) {
                    ServiceController<? extends Service> controller = controller(started);
                    // Started again after it stopped itself, while bound.
                    ReflectionHelpers.setField(shadowOf(controller.get()), "selfStopped", false);
                    mStarted.add(started.getComponent().getClassName());
                    controller.withIntent(started).startCommand(0, mNextStartId++);
                }
                continue;
            }
            boolean busy = false;
            for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = mRunning.entrySet().iterator();
                 it.hasNext(); ) {
                Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
                // A bound service stays, and answers to its clients, which wait for it themselves.
                if (bound(entry.getKey()))
                    continue;
                Service service = entry.getValue().get();
                if (!mStarted.contains(entry.getKey()) || shadowOf(service).isStoppedBySelf()) {
                    it.remove();
                    mStarted.remove(entry.getKey());
                    entry.getValue().destroy();
                    busy = true;
                    break;
                }
                // A started service works until it stops itself, a wake-lock service only while it runs commands.
                if (!(service instanceof WakeLockService)
                        || ReflectionHelpers.<Integer>getField(service, "mState") == WakeLockService.STATE_WORKING)
                    busy = true;
            }
            if (!busy)
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("services still running: " + mRunning.keySet());
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * @return whether a connection of the app is bound to the service.
     */
    private boolean bound(String serviceClassName) {
        Map<ServiceConnection, Object> connected = ReflectionHelpers.getField(
                Shadow.extract(ShadowInstrumentation.getInstrumentation()), "serviceConnectionDataForServiceConnection");
        // A copy, as an app's worker thread may unbind meanwhile (e.g. an updater when it is done).
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections().toArray(new ServiceConnection[0])) {
            Object data = connected.get(connection);
            if (data != null && ReflectionHelpers.<ComponentName>getField(data, "componentNameForBindService")
                    .getClassName().equals(serviceClassName))
                return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> ServiceController<T> controller(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<T> controller = (ServiceController<T>) mRunning.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<T>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            mRunning.put(name, controller);
        }
        return controller;
    }

    /**
     * @return the texts of the shown text views under the view, and the descriptions of other shown views
     * (e.g. of an image that a widget draws its text into), in layout order.
     */
    public static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE)
            return result;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            result.add(((TextView) view).getText().toString());
        else if (!(view instanceof ViewGroup) && !TextUtils.isEmpty(view.getContentDescription()))
            result.add(view.getContentDescription().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                result.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return result;
    }

    /**
     * @return the number of rows that the lists under the view show.
     */
    public static int rows(View view) {
        int result = view instanceof AbsListView && ((AbsListView) view).getAdapter() != null
                ? ((AbsListView) view).getAdapter().getCount() : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                result += rows(((ViewGroup) view).getChildAt(i));
        }
        return result;
    }

    /** Measures and lays the view out in the given size, as its window would. */
    public static void layOut(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /**
     * Lays the view out in the given size and draws it over a plain wallpaper into target/host/NAME.png.
     */
    public static File png(View view, int width, int height, String name) throws IOException {
        layOut(view, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The wallpaper behind a widget.
        canvas.drawColor(0xFF2E5E8E);
        view.draw(canvas);
        File file = new File("target/host/" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

}
