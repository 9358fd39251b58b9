/*
 * Drives the flashlight widget end to end under Robolectric, with the shadow camera manager
 * standing in as the torch. setUp registers camera "0" with a flash and marks the flash feature
 * present. Each test then places a widget through the shared Host, configures it, taps it, and
 * reads both the torch mode of the camera and the drawable resource the widget shows. Tests that
 * need no flash change the camera or the feature flag before placing the widget.
 * configureWithCameraGranted walks the explanation dialog and the permission grant. tap clicks the
 * widget image and then runs the services that the click started.
 */
package com.pririrex.libs.app_widgets.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;

import com.pririrex.libs.app_widgets.flashlight.receivers.FlashlightAppWidgetProvider;
import com.pririrex.libs.app_widgets.flashlight.services.FlashlightSwitcherService;
import com.pririrex.libs.app_widgets.flashlight.utils.AppWidgetTheme;
import com.pririrex.libs.app_widgets.flashlight.utils.LibSettings;
import com.pririrex.materialthings.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * The flashlight widget, placed and used from the home screen, with Robolectric's camera manager as
 * the torch.
 */
@RunWith(RobolectricTestRunner.class)
public class FlashlightWidgetTest {

    /**
     * JUnit 4 makes a new test instance for every test method, so each test gets its own Host,
     * with its app context, placed widgets and pending services.
     */
    private final Host host = new Host();
    /**
     * Kept so the tests can read the shadow torch mode of camera "0", or remove that camera and
     * add another.
     */
    private CameraManager mCameraManager;

    @Before
    public void setUp() {
        // A phone with one back camera that has a flash.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Without FLASH_INFO_AVAILABLE set to true, the camera counts as flashless, which is how
        // withoutAFlashCameraATapLightsNothingAndTheServiceStops builds its phone.
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        mCameraManager = (CameraManager) host.app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(mCameraManager).addCamera("0", characteristics);
        // The system feature is separate from the camera characteristic, so
        // withoutFlashTheInfoTextShowsAndNoResultIsSet can clear it alone to reach the info-text
        // path.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    @Test
    public void placeConfigureTapAndScreenOff() {
        int appWidgetId = host.place(host.provider(FlashlightAppWidgetProvider.class));
        ActivityAppWidgetSettings activity = configureWithCameraGranted(appWidgetId);

        // The themes show; the second one is picked.
        RecyclerView recycler = activity.findViewById(R.id.nw__flashlight_appwidget__recycler);
        // A RecyclerView creates no view holders until it is laid out, so without this
        // findViewHolderForAdapterPosition(1) would return null.
        Host.layOut(recycler, 720, 1280);
        assertEquals(2, recycler.getAdapter().getItemCount());
        recycler.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.nw__flashlight_appwidget__image_container).performClick();
        // Lets the update started by the pick finish before the widget is read.
        host.runServices();
        assertTrue(activity.isFinishing());
        // RESULT_OK tells the home screen that configuration succeeded and the widget stays.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        int iceOff = R.drawable.nw__flashlight_appwidget__ice__flash_off;
        // The second theme (index 1) shows this drawable while the torch is off, and every later
        // check compares against it.
        assertEquals(iceOff, widgetImage(appWidgetId));

        // A tap switches the torch on, another one off.
        tap(appWidgetId);
        assertTrue(shadowOf(mCameraManager).getTorchMode("0"));
        assertEquals(R.drawable.nw__flashlight_appwidget__ice__flash_on, widgetImage(appWidgetId));
        tap(appWidgetId);
        assertFalse(shadowOf(mCameraManager).getTorchMode("0"));
        assertEquals(iceOff, widgetImage(appWidgetId));

        // With the torch on, the screen goes off: the service stops, and the torch with it.
        tap(appWidgetId);
        assertTrue(shadowOf(mCameraManager).getTorchMode("0"));
        // The broadcast only queues work, so the following runServices is what lets the service
        // stop and switch the torch off.
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.runServices();
        assertFalse(shadowOf(mCameraManager).getTorchMode("0"));
        assertEquals(iceOff, widgetImage(appWidgetId));
    }

    @Test
    public void themeIndexFallsBackToTheFirstTheme() {
        AppWidgetTheme[] themes = AppWidgetTheme.getThemes(host.app);
        // Index 7 lies past the two themes, so reading it back must fall back rather than fail.
        LibSettings.AppWidgets.setThemeIndex(host.app, 6, 7);
        // assertSame also requires getThemes and getTheme to hand out the same instances, not
        // equal copies.
        assertSame(themes[0], LibSettings.AppWidgets.getTheme(host.app, 6));
        // Widget 50 has nothing stored, and it gets the first theme as well.
        assertSame(themes[0], LibSettings.AppWidgets.getTheme(host.app, 50));
    }

    @Test
    public void settingsAreDeletedWithTheWidget() {
        int first = host.place(host.provider(FlashlightAppWidgetProvider.class));
        int second = host.place(host.provider(FlashlightAppWidgetProvider.class));
        LibSettings.AppWidgets.setThemeIndex(host.app, first, 1);
        LibSettings.AppWidgets.setThemeIndex(host.app, second, 1);

        host.delete(first);
        // After deletion the stored index is gone, so the read returns the default 0 rather than
        // the 1 that was set.
        assertEquals(0, LibSettings.AppWidgets.getThemeIndex(host.app, first));
        assertEquals(1, LibSettings.AppWidgets.getThemeIndex(host.app, second));
    }

    @Test
    public void withoutFlashTheInfoTextShowsAndNoResultIsSet() {
        // Cleared before placing, so the configure screen sees no flash from the start.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        int appWidgetId = host.place(host.provider(FlashlightAppWidgetProvider.class));
        ActivityAppWidgetSettings activity = configureWithCameraGranted(appWidgetId);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.nw__flashlight_appwidget__text__info).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.nw__flashlight_appwidget__recycler).getVisibility());
        // The screen stays open on the info text, and the result stays RESULT_CANCELED, so the
        // home screen would not keep the widget.
        assertFalse(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void withoutAFlashCameraATapLightsNothingAndTheServiceStops() {
        // The phone reports a flash, but its only camera has none.
        shadowOf(mCameraManager).removeCamera("0");
        // Camera "1" has no FLASH_INFO_AVAILABLE, so no camera can light even though the feature
        // flag is set.
        shadowOf(mCameraManager).addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics());
        int appWidgetId = host.place(host.provider(FlashlightAppWidgetProvider.class));
        int off = widgetImage(appWidgetId);
        tap(appWidgetId);
        // The check 5 s after the tap stops the service, which turns no torch off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        host.runServices();
        // The image must still be the off drawable read before the tap.
        assertEquals(off, widgetImage(appWidgetId));
    }

    @Test
    public void aSwitcherThatWasNeverUsedUpdatesNoWidgetWhenDestroyed() {
        // Updaters bind the switcher, which creates it; its destruction must not start another update,
        // which would bind it again, endlessly.
        host.place(host.provider(FlashlightAppWidgetProvider.class));
        // Creates and destroys the service without binding or using it, so it switches nothing.
        Robolectric.buildService(FlashlightSwitcherService.class).create().destroy();
        // No started service means the destruction triggered no widget update.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    /**
     * Opens the configure activity of the widget; it explains and asks for the camera, which the user grants.
     */
    private ActivityAppWidgetSettings configureWithCameraGranted(int appWidgetId) {
        ActivityAppWidgetSettings activity = host.configure(appWidgetId);
        // The latest dialog is the explanation, and its positive button leads to the permission
        // request.
        AlertDialog details = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        details.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's posted work run, so the permission request is recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Granted on the app first, so a permission check made inside the callback also sees it
        // granted.
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        // The callback is called by hand with the recorded request code, because the test itself
        // stands in for the user's answer.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        return activity;
    }

    private ImageView widgetImageView(int appWidgetId) {
        View widget = host.view(appWidgetId);
        // Every read asserts that the progress bar is gone, so a widget still loading fails here
        // rather than showing a stale image.
        assertEquals(View.GONE, widget.findViewById(R.id.nw__flashlight_appwidget__progress_bar).getVisibility());
        return widget.findViewById(R.id.nw__flashlight_appwidget__image);
    }

    private int widgetImage(int appWidgetId) {
        ImageView image = widgetImageView(appWidgetId);
        assertEquals(View.VISIBLE, image.getVisibility());
        // Compares the widgets by the resource id the drawable was loaded from, not by its pixels.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /**
     * Taps the widget: the home screen sends its click intent.
     */
    private void tap(int appWidgetId) {
        widgetImageView(appWidgetId).performClick();
        // The click only sends an intent, so the services it started must run before the torch or
        // the image changes.
        host.runServices();
    }

}
