/*
 * Checks the circle and rectangle battery widgets by reading the bitmaps they render and the
 * per-widget values that AppWidgetsSettings stores. setUp gives each test a fresh Host reporting a
 * 42% charge. widget pulls the bitmap out of a widget's image view, and count tallies pixels of
 * one exact colour within a region given as fractions. pickRed and ok drive the settings screen's
 * colour picker and OK button. The tests compare pixel counts before and after configuring,
 * restoring, a low-battery broadcast, a resize and a scheduled alarm. They also check which stored
 * settings fall back to the widget's theme.
 */
package com.pririrex.libs.app_widgets.material_battery_widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.pririrex.libs.app_widgets.material_battery_widget.activities.ActivityAppWidgetSettings;
import com.pririrex.libs.app_widgets.material_battery_widget.receivers.CircleBatteryAppWidgetProvider;
import com.pririrex.libs.app_widgets.material_battery_widget.receivers.RectangleBatteryAppWidgetProvider;
import com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetTheme;
import com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetsSettings;
import com.pririrex.libs.commons.fragments.ColorPickerDialog;
import com.pririrex.materialthings.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The circle and rectangle battery widgets, placed and configured through the host.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BatteryWidgetTest {

    /**
     * An exact ARGB value; pickRed finds it in the palette by equality and count compares pixels
     * by equality, so red must appear there as this very value.
     */
    private static final int RED = 0xFFF44336;

    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        // Every test starts at 42%, and the deletion and scheduled-update tests expect this value
        // as the stored last percent.
        host.battery(42);
    }

    private Bitmap widget(int appWidgetId) {
        ImageView image = host.view(appWidgetId).findViewById(R.id.mbw_31f102d8__app_widget__image);
        // The cast requires the widget image to hold a BitmapDrawable.
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** Counts the pixels of the colour in the area, given in fractions of the width and height. */
    private static int count(Bitmap bitmap, int color, float left, float top, float right, float bottom) {
        int result = 0;
        // Scans from the truncated start fraction up to, but not including, the end fraction; on a
        // 100×100 bitmap, left .5 and right 1 scan x = 50 to 99. Only exact colour matches count,
        // so blended edge pixels are left out.
        for (int y = (int) (top * bitmap.getHeight()); y < bottom * bitmap.getHeight(); y++)
            for (int x = (int) (left * bitmap.getWidth()); x < right * bitmap.getWidth(); x++)
                if (bitmap.getPixel(x, y) == color) result++;
        return result;
    }

    private static int count(Bitmap bitmap, int color) {
        return count(bitmap, color, 0, 0, 1, 1);
    }

    /** Picks red in the colour picker that a click on the view opened. */
    private void pickRed(ActivityAppWidgetSettings activity, int viewId) {
        activity.findViewById(viewId).performClick();
        // Lets the picker dialog fragment be added before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ColorPickerDialog.class.getName());
        Dialog dialog = picker.getDialog();
        GridView grid = dialog.findViewById(R.id.nw_commons__grid__colors);
        int[] palette = activity.getResources().getIntArray(R.array.mbw_31f102d8__material_colors);
        // Clicks the grid cell whose palette entry equals RED; if no entry does, nothing is
        // selected.
        for (int i = 0; i < palette.length; i++)
            if (palette[i] == RED) grid.performItemClick(null, i, i);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the confirmed colour reach the settings screen before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void ok(ActivityAppWidgetSettings activity) {
        activity.findViewById(R.id.mbw_31f102d8__button__ok).performClick();
        host.runServices();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void placeConfigureAndRedrawBothWidgets() {
        for (Class<?> provider : new Class<?>[]{CircleBatteryAppWidgetProvider.class,
                RectangleBatteryAppWidgetProvider.class}) {
            // Both widget kinds run the same steps, and only the region checks depend on the
            // shape.
            final boolean circle = provider == CircleBatteryAppWidgetProvider.class;
            int appWidgetId = host.place(host.provider(provider));
            // The theme for this widget id supplies the expected colours; the rectangle provider
            // gets the rectangle style, as settingsFallBackToTheTheme checks.
            AppWidgetTheme theme = AppWidgetTheme.getInstance(host.app, appWidgetId);
            // Placed: drawn in the theme, 42% of the charge. The circle's arc runs clockwise from the
            // top, so it stays right of the middle; the rectangle fills from the bottom.
            Bitmap placed = widget(appWidgetId);
            if (circle) {
                // At 42% a clockwise arc from the top stays under half a turn, so the progress
                // colour appears on the right half and never on the left.
                assertTrue(count(placed, theme.progressColor, .5f, 0, 1, 1) > 0);
                assertEquals(0, count(placed, theme.progressColor, 0, 0, .5f, 1));
            } else {
                // The bottom 40% holds progress pixels while the top half holds none, since 42%
                // reaches at most about halfway up.
                assertTrue(count(placed, theme.progressColor, 0, .6f, 1, 1) > 0);
                assertEquals(0, count(placed, theme.progressColor, 0, 0, 1, .5f));
            }
            // The base colour marks the uncharged part, so it must show as well.
            assertTrue(count(placed, theme.baseColor) > 0);
            // With no app shortcut, a tap opens the widget's settings.
            host.view(appWidgetId).findViewById(R.id.mbw_31f102d8__app_widget__root).performClick();
            Intent tapped = shadowOf(host.app).getNextStartedActivity();
            assertEquals(ActivityAppWidgetSettings.class.getName(), tapped.getComponent().getClassName());
            assertEquals(appWidgetId, tapped.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

            // Configure: a larger progress size and red progress colours.
            ActivityAppWidgetSettings activity = host.configure(appWidgetId);
            SeekBar progressSize = activity.findViewById(R.id.mbw_31f102d8__seek_bar__progress_size);
            // The seek bar stores the ratio times 100, truncated; for example, a ratio of 0.25
            // shows as 25.
            assertEquals((int) (theme.progressSizeRatio * 100), progressSize.getProgress());
            // Adding 10 raises the ratio by 0.1, which thickens the progress.
            progressSize.setProgress(progressSize.getProgress() + 10);
            pickRed(activity, R.id.mbw_31f102d8__simple_action__link__progress_colors);
            ok(activity);
            Bitmap configured = widget(appWidgetId);
            assertEquals(0, count(configured, theme.progressColor));
            // The thicker progress drawn in red covers more pixels than the original progress did,
            // and none of the theme's progress colour remains.
            assertTrue(count(configured, RED) > count(placed, theme.progressColor));
            // The red progress must still keep to the same half as before.
            if (circle) assertEquals(0, count(configured, RED, 0, 0, .5f, 1));
            else assertEquals(0, count(configured, RED, 0, 0, 1, .5f));

            // Restore puts the theme's values back.
            activity = host.configure(appWidgetId);
            shadowOf(activity).clickMenuItem(R.id.mbw_31f102d8__action__restore);
            progressSize = activity.findViewById(R.id.mbw_31f102d8__seek_bar__progress_size);
            // Restore resets the seek bar to the theme's ratio before OK stores it.
            assertEquals((int) (theme.progressSizeRatio * 100), progressSize.getProgress());
            ok(activity);
            // Equal counts show that both the size and the colour went back to the theme's values.
            assertEquals(count(placed, theme.progressColor), count(widget(appWidgetId), theme.progressColor));

            // Battery low: redrawn at 10%, less charge.
            host.battery(10);
            // Sent straight to the provider component, so it redraws at the new 10% level.
            host.broadcast(new Intent(Intent.ACTION_BATTERY_LOW), host.provider(provider).provider);
            assertTrue(count(widget(appWidgetId), theme.progressColor) < count(placed, theme.progressColor));
            // Set back to 42% so the resize step below draws at the starting level.
            host.battery(42);

            // Resized: redrawn in the new size.
            Bundle options = new Bundle();
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 200);
            // The height is given in dp, so the bitmap should be 300 dp tall in pixels; for
            // example, at density 1 that is 300 px.
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 300);
            host.appWidgetManager.updateAppWidgetOptions(appWidgetId, options);
            // Updating the options alone draws nothing, so the provider only redraws once the
            // OPTIONS_CHANGED broadcast arrives.
            host.broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options), host.provider(provider).provider);
            float density = host.app.getResources().getDisplayMetrics().density;
            assertEquals(Math.round(300 * density), widget(appWidgetId).getHeight());
        }
    }

    @Test
    public void aPickedColourOutlivesTheScreenBeingRecreated() {
        int appWidgetId = host.place(host.provider(CircleBatteryAppWidgetProvider.class));
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(host.app, ActivityAppWidgetSettings.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        ActivityController<ActivityAppWidgetSettings> controller =
                Robolectric.buildActivity(ActivityAppWidgetSettings.class, configure).setup();
        // The red pick exists only on the open screen, not yet stored, when the activity is
        // recreated.
        pickRed(controller.get(), R.id.mbw_31f102d8__simple_action__link__progress_colors);
        // e.g. the phone is turned
        controller.recreate();
        // The pick must survive the recreation through saved state, so that OK stores red.
        ok(controller.get());
        assertEquals(RED, AppWidgetsSettings.getProgressColorFull(host.app, appWidgetId));
    }

    @Test
    public void settingsFallBackToTheTheme() {
        Context context = host.app;
        int appWidgetId = host.place(host.provider(RectangleBatteryAppWidgetProvider.class));
        AppWidgetTheme rectangle = AppWidgetTheme.getInstance(context, appWidgetId);
        assertEquals(AppWidgetTheme.STYLE_RECTANGLE, rectangle.appWidgetStyle);
        // An ID without a widget gets the circle theme.
        assertEquals(AppWidgetTheme.STYLE_CIRCLE, AppWidgetTheme.getInstance(context, 999).appWidgetStyle);

        assertEquals(rectangle.textSizeRatio, AppWidgetsSettings.getTextSizeRatio(context, appWidgetId), 0);
        assertEquals(rectangle.progressColor, AppWidgetsSettings.getProgressColorFull(context, appWidgetId));
        // The low text colour falls back to the theme's base colour, not to a text colour of its
        // own.
        assertEquals(rectangle.baseColor, AppWidgetsSettings.getTextColorLow(context, appWidgetId));
        // 0 is no ratio and no colour.
        AppWidgetsSettings.setTextSizeRatio(context, appWidgetId, 0);
        AppWidgetsSettings.setProgressColorFull(context, appWidgetId, 0);
        assertEquals(rectangle.textSizeRatio, AppWidgetsSettings.getTextSizeRatio(context, appWidgetId), 0);
        assertEquals(rectangle.progressColor, AppWidgetsSettings.getProgressColorFull(context, appWidgetId));
    }

    @Test
    public void scheduledUpdateRedrawsOnlyWhenTheLevelChanged() {
        int appWidgetId = host.place(host.provider(CircleBatteryAppWidgetProvider.class));
        Bitmap drawn = widget(appWidgetId);
        AlarmManager alarmManager = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        // Fires the alarm the widget scheduled when it was placed, while the level is still 42%.
        host.send(shadowOf(alarmManager).peekNextScheduledAlarm().operation);
        // The same bitmap instance shows that an unchanged level caused no redraw.
        assertSame(drawn, widget(appWidgetId));
        assertEquals(42, AppWidgetsSettings.getLastBatteryPercent(host.app, appWidgetId));

        host.battery(41);
        host.send(shadowOf(alarmManager).peekNextScheduledAlarm().operation);
        // A new bitmap instance shows that the level change caused a redraw, and 41 is stored.
        assertNotSame(drawn, widget(appWidgetId));
        assertEquals(41, AppWidgetsSettings.getLastBatteryPercent(host.app, appWidgetId));
    }

    @Test
    public void settingsAreDeletedPerWidget() {
        Context context = host.app;
        int first = host.place(host.provider(CircleBatteryAppWidgetProvider.class));
        int second = host.place(host.provider(CircleBatteryAppWidgetProvider.class));
        AppWidgetTheme circle = AppWidgetTheme.getInstance(context, first);
        // Both widgets get a red low-border colour, so the deletion below can be told apart per
        // widget.
        for (int appWidgetId : new int[]{first, second})
            AppWidgetsSettings.setBorderColorLow(context, appWidgetId, RED);

        host.delete(first);
        // The deleted widget's border reads back as the theme default.
        assertEquals(circle.borderColor, AppWidgetsSettings.getBorderColorLow(context, first));
        // The deleted widget's last percent reads -1, meaning nothing stored.
        assertEquals(-1, AppWidgetsSettings.getLastBatteryPercent(context, first));
        assertEquals(RED, AppWidgetsSettings.getBorderColorLow(context, second));
        // The second widget keeps red and the 42% recorded when it was placed.
        assertEquals(42, AppWidgetsSettings.getLastBatteryPercent(context, second));
    }
}
