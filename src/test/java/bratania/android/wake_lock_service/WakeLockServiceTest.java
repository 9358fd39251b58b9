/*
 * Robolectric tests for the package's services. They cover AmateurClipboardService copying text, a
 * URI or whole ClipData and then sending the caller's pending intents; IntentExecutorService
 * dispatching a target intent as an activity, a broadcast or a service; and ToastsService showing
 * a toast. The last test drives the wake-lock lifecycle through the bound interface. Each
 * builder's start() is followed by host.runServices() before any assertion, so the started service
 * has handled its intent by then.
 */
package bratania.android.wake_lock_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.pririrex.materialthings.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WakeLockServiceTest {

    /**
     * The Host supplies the application and runs the services that the builders start.
     */
    private final Host host = new Host();
    private final Application app = host.app;
    /**
     * Results are read back from the system clipboard.
     */
    private final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

    /** Text, URI and clip data reach the clipboard, then the caller's post pending intents are sent. */
    @Test
    public void clipboardServiceCopiesAndSendsPostPendingIntents() {
        // One call sets a label, some text and a pending broadcast to be sent after the copy.
        new AmateurClipboardService.IntentBuilder(app).setLabel("label").setText("some text")
                .addPostPendingIntents(PendingIntent.getBroadcast(app, 0, new Intent("test.COPIED"), 0)).start();
        host.runServices();
        assertEquals("some text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("label", clipboard.getPrimaryClip().getDescription().getLabel().toString());
        // The pending intent's broadcast is recorded by the shadow application, which shows it was
        // sent after the copy.
        assertEquals("test.COPIED", shadowOf(app).getBroadcastIntents().get(0).getAction());

        Uri uri = Uri.parse("http://example.invalid/page");
        // Text and a URI are both set; the assertion below shows the URI becomes the clip's item,
        // and the text is not used.
        new AmateurClipboardService.IntentBuilder(app).setText("ignored").setUri(uri).start();
        host.runServices();
        assertEquals(uri, clipboard.getPrimaryClip().getItemAt(0).getUri());

        // A ClipData given whole reaches the clipboard with its own text.
        new AmateurClipboardService.IntentBuilder(app).setClipData(ClipData.newPlainText("clip", "clip text")).start();
        host.runServices();
        assertEquals("clip text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** The target intent is started as an activity, sent as a broadcast, started as a service. */
    @Test
    public void intentExecutorStartsActivityBroadcastAndService() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.invalid/"));
        // The IntentType decides how the executor dispatches the target intent.
        new IntentExecutorService.IntentBuilder(app, "test")
                .setTargetIntent(view, IntentExecutorService.IntentType.ACTIVITY).start();
        new IntentExecutorService.IntentBuilder(app, "test")
                .setTargetIntent(new Intent("test.BROADCAST"), IntentExecutorService.IntentType.BROADCAST).start();
        // The target here is a clipboard-service intent that is built but not started, so the
        // copied text proves that the executor started it.
        new IntentExecutorService.IntentBuilder(app, "test").setTargetIntent(
                new AmateurClipboardService.IntentBuilder(app).setText("from a service").build(),
                IntentExecutorService.IntentType.SERVICE).start();
        // A single run handles all three started executors.
        host.runServices();

        Intent activity = shadowOf(app).getNextStartedActivity();
        assertEquals(view.getData(), activity.getData());
        // The activity is started from a service context, and its intent carries
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((activity.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("test.BROADCAST", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("from a service", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** The installer's failure toast is shown by the service after its screen is gone. */
    @Test
    public void toastsServiceShowsToast() {
        // The toast is shown from the service, so the text can be read from ShadowToast once the
        // services have run.
        ToastsService.startToShowShortToast(app, "failed");
        host.runServices();
        assertEquals("failed", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The rules that the flashlight updater and the installer screen rest on: a listener learns the current state as
     * it registers, then each change; the wake lock is held while work runs; the service stops itself after it.
     */
    @Test
    public void listenerLearnsStateAndServiceStopsAfterWork() throws Exception {
        // The permission is granted before the service starts, so it can acquire its wake lock.
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK);
        Intent intent = new IntentExecutorService.IntentBuilder(app, "test")
                .setTargetIntent(new Intent("test.BROADCAST"), IntentExecutorService.IntentType.BROADCAST).build();
        // The service is created but not started, so a listener can register before any work
        // begins.
        ServiceController<IntentExecutorService> controller =
                Robolectric.buildService(IntentExecutorService.class, intent).create();
        final List<Integer> states = new ArrayList<>();
        // The binder comes from onBind directly and is wrapped in the AIDL proxy; onMessage is
        // ignored here.
        IWakeLockService.Stub.asInterface(controller.get().onBind(intent))
                .registerEventListener(new IWakeLockServiceEventListener.Stub() {
                    @Override
                    public void onStateChanged(int newState) {
                        states.add(newState);
                    }

                    @Override
                    public void onMessage(Message msg) {
                    }
                });
        // Registering alone delivers one callback carrying the current state, IDLE.
        assertEquals(Arrays.asList(WakeLockService.STATE_IDLE), states);

        // Start id 1 begins the work: the state goes to WORKING and the latest wake lock is held.
        controller.startCommand(0, 1);
        assertEquals(Arrays.asList(WakeLockService.STATE_IDLE, WakeLockService.STATE_WORKING), states);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        // The loop polls for up to 10 seconds, sleeping 5 ms and draining the main looper each
        // round, so callbacks posted to it during the work get to run.
        long end = System.currentTimeMillis() + 10_000;
        while (!shadowOf(controller.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // Exactly three callbacks arrive: the state on registering, then one for each change.
        assertEquals(Arrays.asList(WakeLockService.STATE_IDLE, WakeLockService.STATE_WORKING,
                WakeLockService.STATE_IDLE), states);
        // The wake lock is released once the work ends, and the target broadcast was sent.
        assertFalse(wakeLock.isHeld());
        assertEquals("test.BROADCAST", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }
}
