/*
 * Robolectric tests for the digital clock app widget. Each test places a widget through Host,
 * changes it through the configure activity or directly through the LibSettings singleton, runs
 * the updater service and then inspects the ImageViews of the rendered widget. The helpers read
 * those views as bitmaps and compare the text they carry with the current time. The settings split
 * into per-widget values (theme, colours, background, date shown, font) and the time-format index,
 * which is shared by all widgets.
 */
package com.pririrex.libs.app_widgets.digital_clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.pririrex.libs.app_widgets.digital_clock.receivers.DigitalClockAppWidgetProvider;
import com.pririrex.libs.app_widgets.digital_clock.services.DigitalClockAppWidgetsUpdaterService;
import com.pririrex.libs.app_widgets.digital_clock.utils.LibSettings;
import com.pririrex.libs.commons.fragments.ColorPickerDialog;
import com.pririrex.libs.commons.fragments.FragmentActivityPicker;
import com.pririrex.libs.commons.utils.Bitmaps;
import com.pririrex.materialthings.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import bratania.android.res.Font;

/**
 * The digital clock widget, placed and configured from the home screen, and the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DigitalClockAppWidgetTest {

    /**
     * The one settings instance that the tests read and write.
     */
    private static final LibSettings.DigitalClockAppWidgets SETTINGS = LibSettings.DigitalClockAppWidgets.i;
    private static final int RED = 0xFFF44336; // 4th colour of the picker's palette

    private final Host host = new Host();

    /**
     * Places a new widget of this provider and returns its app widget id.
     */
    private int place() {
        return host.place(host.provider(DigitalClockAppWidgetProvider.class));
    }

    /**
     * Advances the main looper by 100 ms so that work posted by spinner selections, clicks and
     * dialogs runs before the next step.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Looks up a view inside the host's inflated copy of the widget.
     */
    private ImageView image(int appWidgetId, int id) {
        return (ImageView) host.view(appWidgetId).findViewById(id);
    }

    /**
     * The widget's text and background images are expected as BitmapDrawables; any other drawable
     * makes this cast throw.
     */
    private static Bitmap bitmap(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** Whether the text in the bitmap has the colour (on its edges only partly opaque). */
    private static boolean hasPixel(Bitmap bitmap, int color) {
        // Fully zero pixels are skipped, and the rest are compared on RGB only, because
        // anti-aliased edges are partly transparent. An edge pixel 0x80F44336 masks to 0xF44336,
        // as RED does, so it matches.
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (bitmap.getPixel(x, y) != 0 && (bitmap.getPixel(x, y) & 0xFFFFFF) == (color & 0xFFFFFF))
                    return true;
        return false;
    }

    /** The text of a view must be the time formatted now (or a moment ago, at a minute's end). */
    private static void assertTime(String pattern, boolean lowerCase, long before, View view) {
        // The widget puts the formatted text into the image's content description, and that is
        // what gets compared.
        String shown = view.getContentDescription().toString();
        String then = new SimpleDateFormat(pattern).format(new Date(before));
        // The view is first compared with the time at the test's start. If a minute rolled over in
        // between (start 10:59:59.9 shows "10:59 AM", render shows "11:00 AM"), it is compared
        // with the time now instead.
        if (!shown.equals(lowerCase ? then.toLowerCase() : then)) {
            String now = new SimpleDateFormat(pattern).format(new Date());
            assertEquals(lowerCase ? now.toLowerCase() : now, shown);
        }
    }

    private void update(int... appWidgetIds) {
        // Asks the updater service to redraw the given widgets, then runs it so the host's views
        // are current.
        DigitalClockAppWidgetsUpdaterService.startToUpdateAppWidgets(host.app, appWidgetIds);
        host.runServices();
    }

    @Test
    public void placeConfigureOk_showsTimeAndDateAsChosen() {
        // Taken before placing, so assertTime can allow for a minute rolling over during the test.
        final long before = System.currentTimeMillis();
        final int appWidgetId = place();
        final AppCompatActivity activity = host.configure(appWidgetId);

        ((Spinner) activity.findViewById(R.id.nw__digital_clock_app_widget__spinner__time_formats)).setSelection(1);
        // Time format 1 is the one shown below as "h:mm a".
        idle();
        // Turns the date line on.
        activity.findViewById(R.id.nw__digital_clock_app_widget__switch__date).performClick();
        // The text-colour swatch opens a ColorPickerDialog, which is then found among the
        // activity's fragments.
        activity.findViewById(R.id.nw__digital_clock_app_widget__image__text_color).performClick();
        idle();
        ColorPickerDialog picker = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof ColorPickerDialog) picker = (ColorPickerDialog) f;
        assertNotNull(picker);
        // The picker opens on the colour the swatch shows: the theme's, as none is stored.
        assertEquals(0xFFFFFFFF, picker.getIntValue(0));
        // The palette grid lives in the picker's own layout, whose ids come from the commons
        // library.
        GridView colors = (GridView) picker.getView().findViewById(com.pririrex.libs.commons.R.id.nw_commons__grid__colors);
        // Position 3 is RED, as its constant notes; positive then confirms it.
        colors.performItemClick(null, 3, 3);
        ((AlertDialog) picker.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // OK stores the choices and finishes. Running the services then renders the widget that is
        // asserted below.
        activity.findViewById(R.id.nw__digital_clock_app_widget__button__ok).performClick();
        host.runServices();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        final ImageView time = image(appWidgetId, R.id.nw__digital_clock_app_widget__image__time);
        // Both text lines must be drawn in the picked RED, and the date line must be visible in
        // its default format.
        assertTime("h:mm a", false, before, time);
        assertTrue(hasPixel(bitmap(time), RED));
        final ImageView date = image(appWidgetId, R.id.nw__digital_clock_app_widget__image__date);
        assertEquals(View.VISIBLE, date.getVisibility());
        assertTime("EEE, d MMM", false, before, date);
        assertTrue(hasPixel(bitmap(date), RED));

        // A tap opens the date settings; the settings button opens the configure screen of this widget.
        host.view(appWidgetId).findViewById(R.id.nw__digital_clock_app_widget__content).performClick();
        // Tapping the content with no shortcut chosen starts the date settings.
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());
        host.view(appWidgetId).findViewById(R.id.nw__digital_clock_app_widget__button__settings).performClick();
        Intent settings = shadowOf(host.app).getNextStartedActivity();
        assertEquals(ActivityAppWidgetSettings.class.getName(), settings.getComponent().getClassName());
        // The default of 0 makes this fail if the extra is missing.
        assertEquals(appWidgetId, settings.getIntExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void themeAndAppShortcut_chosenOnTheScreen() {
        // A fake launcher activity is registered so that the activity picker lists it.
        final ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(notes);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(notes, launcher);
        final int appWidgetId = place();
        final AppCompatActivity activity = host.configure(appWidgetId);

        ((Spinner) activity.findViewById(R.id.nw__digital_clock_app_widget__spinner__themes)).setSelection(1);
        // Theme 1 is the Cards theme, which shows the backgrounds spinner.
        idle();
        // Cards has a list of backgrounds, and the screen keeps one shortcut menu.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nw__digital_clock_app_widget__spinner__backgrounds)
                .getVisibility());
        final Toolbar shortcut = (Toolbar) activity.findViewById(R.id.nw__digital_clock_app_widget__toolbar__shortcut);
        // The toolbar holds exactly two menu items, not one set per theme switch.
        assertEquals(2, shortcut.getMenu().size());
        // The pick-activity action opens a FragmentActivityPicker; its list is searched for the
        // fake package and that row is clicked.
        shortcut.getMenu().performIdentifierAction(R.id.nw__digital_clock_app_widget__action__pick_activity, 0);
        idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof FragmentActivityPicker) {
                ListView activities = (ListView) f.getView();
                for (int i = 0; i < activities.getCount(); i++)
                    if (notes.getPackageName().equals(((ResolveInfo) activities.getItemAtPosition(i)).activityInfo.packageName))
                        activities.performItemClick(null, i, i);
            }
        idle();
        activity.findViewById(R.id.nw__digital_clock_app_widget__button__ok).performClick();
        host.runServices();

        // After OK, the chosen theme is stored for this widget, and a tap on the content starts
        // the picked activity.
        assertEquals(1, SETTINGS.getThemeIndex(host.app, appWidgetId));
        host.view(appWidgetId).findViewById(R.id.nw__digital_clock_app_widget__content).performClick();
        assertEquals(notes, shadowOf(host.app).getNextStartedActivity().getComponent());
    }

    @Test
    public void cancel_addsNothing() {
        // Changes are made on the screen and then cancelled.
        final int appWidgetId = place();
        final Activity activity = host.configure(appWidgetId);
        activity.findViewById(R.id.nw__digital_clock_app_widget__switch__date).performClick();
        ((Spinner) activity.findViewById(R.id.nw__digital_clock_app_widget__spinner__time_formats)).setSelection(2);
        idle();
        activity.findViewById(R.id.nw__digital_clock_app_widget__button__cancel).performClick();
        host.runServices();

        // Cancelling finishes with RESULT_CANCELED and stores nothing: the date stays off and the
        // shared format stays 0. The rendered widget has no date line.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(SETTINGS.isDateShown(host.app, appWidgetId));
        assertEquals(0, SETTINGS.getTimeFormatIndex(host.app));
        assertEquals(View.GONE, image(appWidgetId, R.id.nw__digital_clock_app_widget__image__date).getVisibility());
    }

    @Test
    public void settingsAreKeptPerWidget_andDeletedWithIt_sharedFormatsStay() {
        // Two widgets get their own date and colour values, and one shared time format.
        final int first = place(), second = place();
        SETTINGS.setDateShown(host.app, first, true);
        SETTINGS.setTextColor(host.app, first, RED);
        SETTINGS.setTextColor(host.app, second, 0xFF00FF00);
        SETTINGS.setTimeFormatIndex(host.app, 2);

        // Deleting the first widget clears its values back to the defaults (false and 0). The
        // second widget's colour and the shared format index are kept.
        host.delete(first);

        assertFalse(SETTINGS.isDateShown(host.app, first));
        assertEquals(0, SETTINGS.getTextColor(host.app, first));
        assertEquals(0xFF00FF00, SETTINGS.getTextColor(host.app, second));
        assertEquals(2, SETTINGS.getTimeFormatIndex(host.app));
    }

    @Test
    public void formatIndicesAreShared_andFallBackToTheFirstFormat() {
        final long before = System.currentTimeMillis();
        final int first = place(), second = place();
        // Format 2 is chosen while configuring only the first widget.
        final Activity activity = host.configure(first);
        ((Spinner) activity.findViewById(R.id.nw__digital_clock_app_widget__spinner__time_formats)).setSelection(2);
        idle();
        activity.findViewById(R.id.nw__digital_clock_app_widget__button__ok).performClick();
        host.runServices();
        // A new format redraws every clock.
        assertTime("h:mm a", true, before, image(second, R.id.nw__digital_clock_app_widget__image__time));

        // Out-of-range indices: format 99 falls back to the first format, "HH:mm", and font -1
        // still lets the time render.
        SETTINGS.setTimeFormatIndex(host.app, 99);
        SETTINGS.setFontIndex(host.app, second, -1);
        update(second);
        assertTime("HH:mm", false, before, image(second, R.id.nw__digital_clock_app_widget__image__time));
    }

    @Test
    public void dateFormats_applyTheirTextStyles() {
        // Each date format of theme 0 renders its sample date with its own case and pattern.
        final LibSettings.AppWidgets.Theme theme = LibSettings.AppWidgets.getThemes(host.app)[0];
        assertEquals("Thu, 31 Dec", theme.dateFormats[0].getSample());
        assertEquals("THURSDAY, DECEMBER 31", theme.dateFormats[1].getSample());
        assertEquals("thu 31.12.2099", theme.dateFormats[2].getSample());
    }

    /** The lines of text are trimmed to their drawn pixels; an empty text still gets a bitmap. */
    @Test
    public void bitmaps_areTrimmedToTheirPixels_andAnEmptyTextDrawsOne() {
        // A 10×10 transparent bitmap with one black pixel trims to 1×1.
        final Bitmap dot = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        dot.setPixel(4, 4, Color.BLACK);
        final Bitmap trimmed = Bitmaps.trim(dot);
        assertEquals(1, trimmed.getWidth());
        assertEquals(1, trimmed.getHeight());
        // A font with all paddings 0 still gives a bitmap 1 pixel wide for an empty string.
        final Font<Object> unpadded = new Font<>("unpadded", null, Font.STYLE_NORMAL, 0, 0, 0, 0, 0, 0);
        assertEquals(1, Bitmaps.drawText("", unpadded, new Paint(), false).getWidth());
    }

    @Test
    public void background_isTheThemeColourInItsShape_orTheChosenBackground() {
        final int appWidgetId = place();
        // Night: a colour, over a shadow at the bottom.
        SETTINGS.setBackgroundColor(host.app, appWidgetId, 0xFF00FF00);
        update(appWidgetId);
        Bitmap background = bitmap(image(appWidgetId, R.id.nw__digital_clock_app_widget__image__background));
        assertEquals(0xFF00FF00, background.getPixel(background.getWidth() / 2, background.getHeight() / 2));
        assertEquals(0x66000000, background.getPixel(background.getWidth() / 2, background.getHeight() - 1));

        // Cards: the chosen background of its list; an index past the list gives the first one.
        SETTINGS.setThemeIndex(host.app, appWidgetId, 1);
        // Background index 2 of the Cards list gives a GradientDrawable coloured 0xFF90CAF9, and
        // the time is drawn in the theme's text colour, 0xFF212121.
        SETTINGS.setBackgroundIndex(host.app, appWidgetId, 2);
        update(appWidgetId);
        assertEquals(0xFF90CAF9, ((GradientDrawable) image(appWidgetId,
                R.id.nw__digital_clock_app_widget__image__background).getDrawable()).getColor().getDefaultColor());
        // No text colour stored: the theme's.
        assertTrue(hasPixel(bitmap(image(appWidgetId, R.id.nw__digital_clock_app_widget__image__time)), 0xFF212121));
        // Index 7 lies past the list, so the first background, 0xFFF5F5F5, is used.
        SETTINGS.setBackgroundIndex(host.app, appWidgetId, 7);
        update(appWidgetId);
        assertEquals(0xFFF5F5F5, ((GradientDrawable) image(appWidgetId,
                R.id.nw__digital_clock_app_widget__image__background).getDrawable()).getColor().getDefaultColor());
    }
}
