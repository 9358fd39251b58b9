/*
 * Robolectric tests that register fake launcher activities in the shadow package manager, run the
 * launcher-activity updater and icon-pack services, and check what the content providers then
 * return. setUp installs two packages, each with one main/launcher activity, and builds the
 * content URIs that the helpers query. Each helper that starts a service also calls
 * host.runServices(), and the assertions after it read the providers as that run left them. JUnit
 * makes a new instance per test, so the host, the shadow and the installed set start afresh each
 * time.
 */
package com.pririrex.piptec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;

import com.pririrex.libs.app_db.providers.LauncherActivityProvider;
import com.pririrex.libs.app_db.services.LauncherActivitiesUpdaterService;
import com.pririrex.materialthings.Host;
import com.pririrex.piptec.providers.DefaultIconPackLauncherActivityProvider;
import com.pririrex.piptec.providers.IconPacksProvider;
import com.pririrex.piptec.providers.LauncherIconFileProvider;
import com.pririrex.piptec.services.IconPacksService;
import com.pririrex.piptec.util.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import bratania.android.simpleprovider.SimpleContract;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivitiesAndIconPacksTest {

    private static final String CAMERA = "com.example.camera";
    private static final String NOTES = "com.example.notes";

    private Host host;
    private ShadowPackageManager packageManager;
    private Uri launcherActivities;
    private Uri iconPacks;
    /**
     * Names of packages already installed, so that each package is installed only on its first
     * call to addLauncherActivity.
     */
    private final Set<String> installed = new HashSet<>();

    @Before
    public void setUp() {
        host = new Host();
        // The shadow lets the test install packages and register activities that the app's own
        // PackageManager then reports.
        packageManager = shadowOf(host.app.getPackageManager());
        addLauncherActivity(CAMERA, CAMERA + ".CameraActivity", "Camera");
        addLauncherActivity(NOTES, NOTES + ".NotesActivity", "Notes");
        // SimpleContract builds each URI from a provider class and its table class; launcher
        // activities are read through DefaultIconPackLauncherActivityProvider.
        launcherActivities = SimpleContract.getContentUri(host.app, DefaultIconPackLauncherActivityProvider.class,
                LauncherActivityProvider.LauncherActivities.class);
        iconPacks = SimpleContract.getContentUri(host.app, IconPacksProvider.class, IconPacksProvider.IconPacks.class);
    }

    private void addLauncherActivity(String packageName, String className, String label) {
        ApplicationInfo applicationInfo = new ApplicationInfo();
        applicationInfo.packageName = packageName;
        applicationInfo.enabled = true;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = applicationInfo;
        // HashSet.add returns false for a package already seen, so a second activity for CAMERA is
        // only added, and the package is not installed again.
        if (installed.add(packageName))
            packageManager.installPackage(packageInfo);
        ActivityInfo activityInfo = new ActivityInfo();
        activityInfo.packageName = packageName;
        activityInfo.name = className;
        activityInfo.nonLocalizedLabel = label;
        activityInfo.applicationInfo = applicationInfo;
        packageManager.addOrUpdateActivity(activityInfo);
        // The MAIN action with the LAUNCHER category is the filter that a launcher-intent query
        // matches.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(new ComponentName(packageName, className), filter);
    }

    /**
     * @return label and icon URI of each row, by activity class.
     */
    private Map<String, String[]> rows(String packageName) {
        // TreeMap orders the result by class name, and a repeated class keeps its last row.
        Map<String, String[]> result = new TreeMap<>();
        try (Cursor c = host.app.getContentResolver().query(launcherActivities,
                new String[]{"class", "display_name", "icon_uri"}, "package=?", new String[]{packageName}, null)) {
            while (c.moveToNext())
                result.put(c.getString(0), new String[]{c.getString(1), c.getString(2)});
        }
        return result;
    }

    private void startUpdater(String packageName) {
        // The package name narrows this run to one package; the other package's rows are not the
        // subject of this run.
        host.app.startService(LauncherActivitiesUpdaterService.IntentBuilder.newPackageUpdater(host.app)
                .setPackageName(packageName).build());
        host.runServices();
    }

    @Test
    public void packageUpdaterRefreshesOnePackageAndCleanerEmptiesTheProvider() {
        // The first use fills the table with every launcher activity.
        assertEquals("Notes", rows(NOTES).get(NOTES + ".NotesActivity")[0]);
        // The Notes icon URI and its file are kept so that the test can show the file is deleted
        // once the package is removed.
        String notesIcon = rows(NOTES).get(NOTES + ".NotesActivity")[1];
        File notesIconFile = LauncherIconFileProvider.getFile(host.app, LauncherIconFileProvider.class, Uri.parse(notesIcon));
        assertTrue(notesIconFile.isFile());

        // The camera app gets two more activities: one listed in appfilter, one not.
        addLauncherActivity(CAMERA, CAMERA + ".GalleryActivity", "Gallery");
        addLauncherActivity(CAMERA, CAMERA + ".SettingsActivity", "Camera settings");
        startUpdater(CAMERA);

        Map<String, String[]> camera = rows(CAMERA);
        // Three rows: the original CameraActivity plus Gallery and Settings, added to the same
        // package.
        assertEquals(3, camera.size());
        assertEquals("android.resource://com.pririrex.materialthings/drawable/ic__camera",
                camera.get(CAMERA + ".CameraActivity")[1]);
        assertEquals("android.resource://com.pririrex.materialthings/drawable/ic__photo_gallery",
                camera.get(CAMERA + ".GalleryActivity")[1]);
        assertEquals("Camera settings", camera.get(CAMERA + ".SettingsActivity")[0]);
        Uri generated = Uri.parse(camera.get(CAMERA + ".SettingsActivity")[1]);
        assertEquals(ContentResolver.SCHEME_CONTENT, generated.getScheme());
        File generatedFile = LauncherIconFileProvider.getFile(host.app, LauncherIconFileProvider.class, generated);
        assertTrue(generatedFile.length() > 0);

        // A removed package loses its rows and icon files.
        packageManager.deletePackage(NOTES);
        // The package is deleted from the shadow first, so the updater finds no activities left
        // for NOTES.
        startUpdater(NOTES);
        assertTrue(rows(NOTES).isEmpty());
        assertFalse(notesIconFile.exists());

        // The cleaner names the provider component, and the raw COUNT(*) query that follows has no
        // selection, so it counts the whole table rather than one package's rows.
        host.app.startService(LauncherActivitiesUpdaterService.IntentBuilder.newDatabaseCleaner(host.app,
                new ComponentName(host.app, DefaultIconPackLauncherActivityProvider.class)).build());
        host.runServices();
        try (Cursor c = host.app.getContentResolver().query(launcherActivities.buildUpon()
                .appendQueryParameter("raw_query", "true").build(), new String[]{"COUNT(*)"}, null, null, null)) {
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
        }
        assertFalse(generatedFile.exists());
    }

    @Test
    public void packageUpdaterLeavesAProviderThatWasNeverUsed() {
        // rows() is never called before this run, and the updater still leaves the table with zero
        // rows.
        startUpdater(CAMERA);
        try (Cursor c = host.app.getContentResolver().query(launcherActivities.buildUpon()
                .appendQueryParameter("raw_query", "true").build(), new String[]{"COUNT(*)"}, null, null, null)) {
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
        }
    }

    private int iconPackRows() {
        try (Cursor c = host.app.getContentResolver().query(iconPacks, null, null, null, null)) {
            // With no projection or selection, getCount is the number of rows in the whole table.
            return c.getCount();
        }
    }

    private void updateIconPacks() {
        host.app.startService(IconPacksService.IntentBuilder.newIconPacksUpdater(host.app).build());
        host.runServices();
    }

    @Test
    public void iconPacksAreRebuiltOnceAfterAnUpdateOrWhenTheTableIsShort() throws Exception {
        // The app's own lastUpdateTime is read first; after the update it must equal the time
        // stored in AppSettings.
        long lastUpdateTime = host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), 0).lastUpdateTime;
        updateIconPacks();
        // Two groups of two drawables, then the one drawable that no group holds.
        assertEquals(5, iconPackRows());
        assertEquals(lastUpdateTime, AppSettings.getIconPacksLastUpdate(host.app));
        // group_id -1 selects the row of the drawable that belongs to no group, and its res_id
        // must resolve to a real drawable.
        try (Cursor c = host.app.getContentResolver().query(iconPacks, new String[]{"res_id"},
                "group_id=-1 AND name=?", new String[]{"Ic Music Player"}, null)) {
            assertTrue(c.moveToFirst());
            assertNotNull(host.app.getResources().getDrawable(c.getInt(0)));
        }

        // Up to date, with as many rows as drawables: a second run leaves the table alone.
        host.app.getContentResolver().delete(iconPacks, "group_id=0 AND name=?", new String[]{"Ic Phone"});
        updateIconPacks();
        // Four rows: the five from the first run less the deleted Ic Phone, with none added back.
        assertEquals(4, iconPackRows());

        // A table with fewer rows than drawables is rebuilt.
        host.app.getContentResolver().delete(iconPacks, "group_id=1", null);
        updateIconPacks();
        // Deleting the group 1 rows shortens the table, and this run brings it back to all five
        // rows.
        assertEquals(5, iconPackRows());
    }

}
