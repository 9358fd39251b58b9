/*
 * Tests drive the embedded-APK installer screen end to end through Host: each test opens the
 * screen from a caller activity, lets Host run the service that copies the raw resource, and then
 * checks the screen, the intent handed to the package installer and the file left in the cache
 * folder. Because the service works on its own thread, await keeps running the main looper until a
 * condition holds, and gives up after ten seconds.
 */
package com.pririrex.libs.embedded_apk_installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ProgressBar;

import com.pririrex.libs.embedded_apk_installer.activities.ActivityEmbeddedApkInstaller;
import com.pririrex.libs.embedded_apk_installer.services.EmbeddedApkInstallerService;
import com.pririrex.materialthings.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import bratania.android.fad7.widgets.LoadingView;
import bratania.android.wake_lock_service.IWakeLockService;
import bratania.android.wake_lock_service.IWakeLockServiceEventListener;

/**
 * A caller starts the installer screen with a raw APK; the screen and its service extract it and hand it
 * to the package installer.
 */
@RunWith(RobolectricTestRunner.class)
public class EmbeddedApkInstallerTest {

    /**
     * The success and cancel tests use this resource; the failure test passes id 0 instead.
     */
    private static final int APK = R.raw.nw__embedded_apk_installer__placeholder;
    /**
     * The name the content provider reports for the URI, and also the file's name inside apkDir().
     */
    private static final String APK_FILE = "nw__embedded_apk_installer__placeholder.apk";

    /**
     * JUnit makes a new test instance for each test method, so each test gets a fresh Host and the
     * state its constructor resets.
     */
    private final Host host = new Host();

    @Test
    public void extractsAndStartsPackageInstaller() throws Exception {
        ActivityEmbeddedApkInstaller activity = open(APK);
        // The title handed to open() must show up among the screen's texts.
        assertTrue(Host.texts(activity.getWindow().getDecorView()).contains("Placeholder app"));

        // runServices() delivers the start command; the screen finishes only once the service has
        // reported back, which is why await follows.
        host.runServices();
        await(activity::isFinishing);

        // The copy reported its progress, up to the whole file.
        ProgressBar progressBar = loadingView(activity).getProgressBar();
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertFalse(progressBar.isIndeterminate());
        assertEquals(100, progressBar.getProgress());

        // The package installer got the APK through the content URI, with the right to read it.
        Intent installer = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The read-grant bit must be set in the flags, whatever other flags are there.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = installer.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.pririrex.materialthings.embedded_apk_installer.files", uri.getAuthority());
        byte[] apk = read(host.app.getResources().openRawResource(APK));
        // The query goes through the app's FileProvider, which reports the name and size of the
        // file behind the URI.
        try (Cursor cursor = host.app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(APK_FILE, cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        // The extracted file must match the raw resource byte for byte.
        assertArrayEquals(apk, read(new FileInputStream(new File(apkDir(), APK_FILE))));
    }

    @Test
    public void cancelStopsTheCopyAndCloses() throws Exception {
        ActivityEmbeddedApkInstaller activity = open(APK);
        // A second client holds the copy at its first progress message until the cancel has arrived.
        final CountDownLatch cancelled = new CountDownLatch(1);
        // Copy-on-write lists, because the listener fills them on the service's thread while the
        // test thread reads them.
        final List<Integer> messages = new CopyOnWriteArrayList<>();
        final List<Integer> states = new CopyOnWriteArrayList<>();
        final IWakeLockServiceEventListener listener = new IWakeLockServiceEventListener.Stub() {
            @Override
            public void onStateChanged(int newState) {
                states.add(newState);
            }

            @Override
            public void onMessage(Message msg) {
                messages.add(msg.what);
                try {
                    // Blocking here stalls the thread that sent the message, so the copy cannot
                    // move past its first progress report until the test counts down.
                    cancelled.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        };
        // The bind resolves to Host's ServiceBinder, so this client reaches the same service
        // instance that runServices() drives.
        host.app.bindService(new Intent(host.app, EmbeddedApkInstallerService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    IWakeLockService.Stub.asInterface(service).registerEventListener(listener);
                } catch (RemoteException e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Runs onServiceConnected, so the listener is registered before the cancel click.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.nw__embedded_apk_installer__button__cancel).performClick();
        // The cancel finishes the screen at once, without waiting for the service.
        assertTrue(activity.isFinishing());
        // Host skips services that are still bound, so this returns while the copy is held, with
        // this test's connection still bound.
        host.runServices();
        cancelled.countDown();
        // Waits until more than two state changes have arrived and the latest one is -1.
        await(() -> states.size() > 2 && states.get(states.size() - 1) == -1);

        // Only the codes 0 and -2 arrived, so after the held first message the copy sent no
        // further progress.
        assertEquals(List.of(0, -2), messages);
        assertNull(shadowOf(host.app).getNextStartedActivity());
        // The partly copied file is gone from the cache folder.
        assertFalse(new File(apkDir(), APK_FILE).exists());
    }

    @Test
    public void missingResourceShowsFailureUntilCancel() {
        // Id 0 names no resource, so the copy fails.
        ActivityEmbeddedApkInstaller activity = open(0);
        host.runServices();
        // Runs the failure result that was posted to the main thread, so the screen shows it.
        shadowOf(Looper.getMainLooper()).idle();

        // The screen stays with the failure text instead of the progress bar.
        LoadingView loadingView = loadingView(activity);
        assertEquals(View.GONE, loadingView.getProgressBar().getVisibility());
        assertEquals(activity.getString(R.string.nw__embedded_apk_installer__msg__failed_try_again),
                Host.texts(loadingView).get(0));
        // On failure the screen stays open until the user cancels.
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(host.app).getNextStartedActivity());

        activity.findViewById(R.id.nw__embedded_apk_installer__button__cancel).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Starts the screen from a caller activity, as an app does.
     */
    private ActivityEmbeddedApkInstaller open(int resIdApkFile) {
        // setup() brings the caller to the resumed state, like a running app.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityEmbeddedApkInstaller.startToExtractAndInstallApkFile(caller, resIdApkFile, "Placeholder app");
        // The intent the caller started is read back from its shadow and started through Host.
        return host.start(shadowOf(caller).getNextStartedActivity());
    }

    private File apkDir() {
        // The folder under the cache directory that the installer copies into; the first two tests
        // check the file here.
        return new File(host.app.getCacheDir(), "embedded-apk-installer");
    }

    private static LoadingView loadingView(Activity activity) {
        return activity.findViewById(R.id.fad7_f5f48ccd__widget__loading_view);
    }

    /**
     * Lets the main thread run until the condition holds, while the service works on its own thread.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // Fails once ten seconds have passed without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs main-thread work, such as the activity finishing, that the service's thread
            // posted.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // One last pass, so that work posted together with the condition has run before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] read(InputStream in) throws IOException {
        // Closes the stream it is given, including the FileInputStream that the first test opens.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            input.transferTo(out);
            return out.toByteArray();
        }
    }
}
