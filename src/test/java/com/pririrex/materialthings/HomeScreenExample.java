package com.pririrex.materialthings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * The start of the app: Robolectric plays the phone, and this class the home screen. It places one widget of
 * each provider that the manifest declares, opens its configure activity when it has one, and writes what
 * each widget and screen shows (texts on standard output, pictures under target/host/).
 * Run it with {@code mvn -q test -Dtest=HomeScreenExample}; it is not part of the default test set.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenExample {

    @Test
    public void placeEveryWidget() throws Exception {
        Host host = new Host();
        // The phone: a camera with a flash, and a user who grants the permissions that the app asks for.
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(camera).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf((CameraManager) host.app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", camera);
        shadowOf(host.app).grantPermissions(host.app.getPackageManager().getPackageInfo(host.app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        System.out.println("Home screen: " + host.installedProviders().size() + " widget provider(s) in the manifest");
        for (AppWidgetProviderInfo info : host.installedProviders()) {
            String name = info.provider.getShortClassName();
            try {
                int appWidgetId = host.place(info);
                System.out.println("placed " + name + " as widget " + appWidgetId);
                if (info.configure != null) {
                    Activity activity = host.configure(appWidgetId);
                    View screen = activity.getWindow().getDecorView();
                    System.out.println("  configure screen " + info.configure.getShortClassName() + ": "
                            + Host.texts(screen) + " -> "
                            + Host.png(screen, 720, 1280, appWidgetId + "-configure"));
                }
                View widget = host.view(appWidgetId);
                if (widget != null) {
                    System.out.println("  widget shows: " + Host.texts(widget) + " -> "
                            + Host.png(widget, 400, 200, appWidgetId + "-widget"));
                    if (Host.rows(widget) > 0)
                        System.out.println("  its list shows " + Host.rows(widget) + " row(s), drawn into the picture");
                } else {
                    System.out.println("  widget shows nothing yet");
                }
            } catch (Throwable t) {
                System.out.println("  " + name + " failed: " + t);
            }
        }
    }

}
