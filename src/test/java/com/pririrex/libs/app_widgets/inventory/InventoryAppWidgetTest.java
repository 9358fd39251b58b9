/*
 * Exercises the inventory widget, the settings screen that fills its four slots, the manager
 * screen that lists placed widgets, and the content provider rows that store each slot. setUp
 * installs one package with two launcher activities, CAMERA and VIDEO. configure picks these
 * activities into slots through the picker fragment, and ok confirms and runs services. The checks
 * then read the same state three ways: filled renders which slots show an icon, rows queries the
 * provider for item_order to class, and startedBySlot clicks a slot and reads the started intent.
 * idle advances the main looper so that fragments, loaders and icon loading can post their work.
 */
package com.pririrex.libs.app_widgets.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.pririrex.libs.app_widgets.inventory.activities.InventoryAppWidgetManagerActivity;
import com.pririrex.libs.app_widgets.inventory.activities.InventoryAppWidgetSettingsActivity;
import com.pririrex.libs.app_widgets.inventory.providers.InventoryAppWidgetActivitiesProvider;
import com.pririrex.libs.app_widgets.inventory.receivers.InventoryAppWidgetProvider;
import com.pririrex.libs.commons.fragments.FragmentActivityPicker;
import com.pririrex.materialthings.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;

import bratania.android.simpleprovider.SimpleContract;

/**
 * The inventory widgets and their manager screen, from the home screen, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
// Generated icons are real PNG files, which only native graphics decode.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InventoryAppWidgetTest {

    /**
     * Has an entry in res/raw/appfilter.xml, unlike VIDEO, so the two icons reach the widget by
     * different paths.
     */
    private static final ComponentName CAMERA = new ComponentName("com.example.camera", "com.example.camera.CameraActivity");
    // res/raw/appfilter.xml lists no icon for it, so its icon is a generated file.
    private static final ComponentName VIDEO = new ComponentName("com.example.camera", "com.example.camera.VideoActivity");
    /**
     * Image views in slot order, where the array index is the slot number and matches item_order
     * in the rows; for example, slot 2 is stored as item_order 2.
     */
    private static final int[] SLOTS = {R.id.iaw_f26c9f3d__slot_0, R.id.iaw_f26c9f3d__slot_1,
            R.id.iaw_f26c9f3d__slot_2, R.id.iaw_f26c9f3d__slot_3};
    /**
     * The clickable area of each slot, opening the picker on the settings screen and starting the
     * activity on the widget.
     */
    private static final int[] CONTAINERS = {R.id.iaw_f26c9f3d__slot_container_0, R.id.iaw_f26c9f3d__slot_container_1,
            R.id.iaw_f26c9f3d__slot_container_2, R.id.iaw_f26c9f3d__slot_container_3};

    private final Host host = new Host();

    @Before
    public void setUp() {
        ShadowPackageManager packageManager = shadowOf(host.app.getPackageManager());
        ApplicationInfo applicationInfo = new ApplicationInfo();
        applicationInfo.packageName = CAMERA.getPackageName();
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = CAMERA.getPackageName();
        packageInfo.applicationInfo = applicationInfo;
        // The package needs its own PackageInfo and ApplicationInfo so that the activities below
        // resolve with an application.
        packageManager.installPackage(packageInfo);
        for (ComponentName activity : new ComponentName[]{CAMERA, VIDEO}) {
            ActivityInfo activityInfo = new ActivityInfo();
            activityInfo.packageName = activity.getPackageName();
            activityInfo.name = activity.getClassName();
            // The label is the short class name, for example ".CameraActivity" for CAMERA.
            activityInfo.nonLocalizedLabel = activity.getShortClassName();
            activityInfo.applicationInfo = applicationInfo;
            packageManager.addOrUpdateActivity(activityInfo);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            // The MAIN and LAUNCHER filter is what makes each activity show up among launchable
            // activities, and so in the picker list.
            packageManager.addIntentFilterForActivity(activity, filter);
        }
    }

    private static void idle() {
        // Runs everything due within the next 100 ms of looper time, including short delayed
        // posts, and not only what is already queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private int place() {
        return host.place(host.provider(InventoryAppWidgetProvider.class));
    }

    /**
     * Opens the widget's configure screen and picks the activities into the slots (null: leaves the slot).
     */
    private Activity configure(int appWidgetId, ComponentName... activities) {
        Activity settings = host.configure(appWidgetId);
        for (int slot = 0; slot < activities.length; slot++) {
            // A null entry leaves whatever the slot already stored, which
            // slotsKeepTheirOrderAndOkReplacesTheRows relies on when it reopens the screen.
            if (activities[slot] == null) continue;
            settings.findViewById(CONTAINERS[slot]).performClick();
            // The picker is added as a fragment, so the looper must run before its list exists.
            idle();
            ListView list = (ListView) ((FragmentActivity) settings).getSupportFragmentManager()
                    .findFragmentByTag(FragmentActivityPicker.class.getName()).getView();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Matches on the class name only, which is unique here because both activities
                // share one package; without a match nothing is clicked and the slot keeps its
                // value.
                if (((ResolveInfo) list.getAdapter().getItem(i)).activityInfo.name.equals(activities[slot].getClassName()))
                    list.performItemClick(null, i, i);
            }
            idle();
        }
        return settings;
    }

    private void ok(Activity settings) {
        settings.findViewById(R.id.iaw_f26c9f3d__button__ok).performClick();
        // Runs the update that OK started before the widget or the rows are checked.
        host.runServices();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    /** The slots of a view made from the widget layout that show an icon (an empty one has no size). */
    private static String filled(View view) {
        StringBuilder result = new StringBuilder();
        for (int slot : SLOTS) {
            Drawable icon = ((ImageView) view.findViewById(slot)).getDrawable();
            // Builds one character per slot in SLOTS order; for example, "X-XX" means slots 0, 2
            // and 3 show an icon.
            result.append(icon != null && icon.getIntrinsicWidth() > 0 ? 'X' : '-');
        }
        return result.toString();
    }

    /** item_order → activity class of the widget's rows. */
    private Map<Integer, String> rows(int appWidgetId) {
        // A TreeMap sorts by item_order, so toString gives a fixed text such as "{0=…, 2=…}" that
        // the tests compare against.
        Map<Integer, String> result = new TreeMap<>();
        try (Cursor c = host.app.getContentResolver().query(SimpleContract.getContentUri(host.app,
                        InventoryAppWidgetActivitiesProvider.class, InventoryAppWidgetActivitiesProvider.InventoryAppWidgetActivities.class),
                new String[]{"item_order", "class"}, "app_widget_id=?", new String[]{Integer.toString(appWidgetId)}, null)) {
            while (c.moveToNext())
                result.put(c.getInt(0), c.getString(1));
        }
        return result;
    }

    private ComponentName startedBySlot(int appWidgetId, int slot) {
        host.view(appWidgetId).findViewById(CONTAINERS[slot]).performClick();
        Intent started = shadowOf(host.app).getNextStartedActivity();
        // Null when the click started no activity, as happens for an empty slot.
        return started == null ? null : started.getComponent();
    }

    @Test
    public void managerListsTheWidgetsWithTheirIconsAndOpensTheirSettings() {
        InventoryAppWidgetManagerActivity manager = host.start(new Intent(host.app, InventoryAppWidgetManagerActivity.class));
        RecyclerView recycler = (RecyclerView) manager.findViewById(R.id.iaw_f26c9f3d__recycler);
        View noWidgets = manager.findViewById(R.id.iaw_f26c9f3d__text__no_widgets);
        // With no widget placed, the manager shows the no-widgets text and hides the list.
        assertEquals(View.VISIBLE, noWidgets.getVisibility());
        assertEquals(View.GONE, recycler.getVisibility());
        assertEquals(manager.getString(R.string.iaw_f26c9f3d__text__no_widgets), Host.texts(noWidgets).get(0));

        int first = place();
        int second = place();
        // The first widget gets CAMERA in slot 0 and VIDEO in slot 1, while the second stays
        // unconfigured.
        ok(configure(first, CAMERA, VIDEO));

        // The widget shows the two icons, and a tap on a slot starts its activity.
        assertEquals("XX--", filled(host.view(first)));
        assertEquals("----", filled(host.view(second)));
        assertEquals(VIDEO, startedBySlot(first, 1));
        assertEquals(CAMERA, startedBySlot(first, 0));
        assertNull(startedBySlot(first, 2));

        // Refresh reloads the widget ids: both widgets are listed, the first with its icons.
        shadowOf(manager).clickMenuItem(R.id.iaw_f26c9f3d__action__refresh);
        assertEquals("Refreshed", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, noWidgets.getVisibility());
        assertEquals(View.VISIBLE, recycler.getVisibility());
        View firstRow = null;
        // Polls for up to 10 s of wall-clock time, advancing the looper and laying the list out
        // each round until the first row shows its two icons, because the icons load
        // asynchronously; on a timeout the asserts below fail with the last state.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            idle();
            Host.layOut(recycler, 720, 1280);
            firstRow = recycler.getLayoutManager().findViewByPosition(0);
            if (firstRow != null && filled(firstRow).equals("XX--"))
                break;
        }
        assertEquals(2, recycler.getAdapter().getItemCount());
        assertEquals("XX--", filled(firstRow));
        assertEquals("----", filled(recycler.getLayoutManager().findViewByPosition(1)));

        // A tap on a widget opens its settings screen.
        firstRow.performClick();
        Intent settings = shadowOf(host.app).getNextStartedActivity();
        assertEquals(InventoryAppWidgetSettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The settings intent carries the id of the first widget, so it opens that widget's
        // settings.
        assertEquals(first, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void okAfterAnActivityOfASlotIsGoneKeepsItsSlotWithoutAnIcon() {
        int appWidgetId = place();
        ok(configure(appWidgetId, CAMERA, VIDEO));
        // The camera app drops its video activity, e.g. in an update.
        shadowOf(host.app.getPackageManager()).removeActivity(VIDEO);
        // Reopens the screen and confirms without picking anything.
        ok(configure(appWidgetId));
        // Both rows survive, so a missing activity does not drop its slot.
        assertEquals("{0=" + CAMERA.getClassName() + ", 1=" + VIDEO.getClassName() + "}", rows(appWidgetId).toString());
        // Slot 1 keeps its row but draws no icon.
        assertEquals("X---", filled(host.view(appWidgetId)));
    }

    @Test
    public void aRecreatedManagerKeepsOneLoaderPerWidget() {
        place();
        ActivityController<InventoryAppWidgetManagerActivity> controller = Robolectric.buildActivity(
                InventoryAppWidgetManagerActivity.class, new Intent(host.app, InventoryAppWidgetManagerActivity.class)).setup();
        // Laid out so each widget row binds and starts its loader before the activity is
        // recreated.
        Host.layOut(controller.get().findViewById(R.id.iaw_f26c9f3d__recycler), 720, 1280);
        // e.g. the phone is turned, twice
        for (int i = 0; i < 2; i++) {
            controller.recreate();
            Host.layOut(controller.get().findViewById(R.id.iaw_f26c9f3d__recycler), 720, 1280);
        }
        StringWriter dump = new StringWriter();
        controller.get().getSupportLoaderManager().dump("", null, new PrintWriter(dump), null);
        // Counts the entries of the loader dump by splitting on a newline followed by two spaces
        // and '#'; one entry gives two pieces, so 1 means a single loader for the single placed
        // widget after two recreations.
        assertEquals(1, dump.toString().split("\\n  #", -1).length - 1);
    }

    @Test
    public void slotsKeepTheirOrderAndOkReplacesTheRows() {
        int appWidgetId = place();
        // Slots 0 and 1 are skipped, so only item_order 2 and 3 are stored, keeping the gaps.
        ok(configure(appWidgetId, null, null, VIDEO, CAMERA));
        assertEquals("{2=" + VIDEO.getClassName() + ", 3=" + CAMERA.getClassName() + "}", rows(appWidgetId).toString());
        assertEquals("--XX", filled(host.view(appWidgetId)));
        assertEquals(VIDEO, startedBySlot(appWidgetId, 2));
        // Slot 0 has no row, so clicking it starts nothing.
        assertNull(startedBySlot(appWidgetId, 0));

        // The screen opens with the stored slots; OK keeps them and stores the new pick.
        ok(configure(appWidgetId, CAMERA));
        assertEquals("{0=" + CAMERA.getClassName() + ", 2=" + VIDEO.getClassName() + ", 3=" + CAMERA.getClassName() + "}",
                rows(appWidgetId).toString());
        assertEquals("X-XX", filled(host.view(appWidgetId)));

        // Cancel leaves the rows.
        Activity settings = configure(appWidgetId, VIDEO, VIDEO);
        settings.findViewById(R.id.iaw_f26c9f3d__button__cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        assertEquals(3, rows(appWidgetId).size());
        // Slot 0 still holds CAMERA from the last OK.
        assertEquals(CAMERA.getClassName(), rows(appWidgetId).get(0));
    }

    @Test
    public void rowsAreDeletedWithTheirWidgetOnly() {
        int first = place();
        int second = place();
        ok(configure(first, CAMERA));
        ok(configure(second, VIDEO));
        host.delete(first);
        // Deleting one widget removes only its rows, and the second widget keeps its VIDEO row.
        assertTrue(rows(first).isEmpty());
        assertEquals(VIDEO.getClassName(), rows(second).get(0));
    }
}
