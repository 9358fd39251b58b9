package com.pririrex.libs.app_widgets.digital_clock;

import static org.robolectric.Shadows.shadowOf;
import android.content.Intent;
import com.pririrex.libs.app_widgets.digital_clock.receivers.DigitalClockAppWidgetProvider;
import com.pririrex.materialthings.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchRender {
    @Test public void render() throws Exception {
        Host host = new Host();
        android.appwidget.AppWidgetProviderInfo info = host.provider(DigitalClockAppWidgetProvider.class);
        host.shadowAppWidgetManager.addInstalledProvider(info);
        host.shadowAppWidgetManager.bindAppWidgetId(1, info.provider);
        Intent i; while ((i = shadowOf(host.app).getNextStartedService()) != null) System.out.println("after bind: " + i);
        host.app.sendBroadcast(new Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{1}).setComponent(info.provider));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        while ((i = shadowOf(host.app).getNextStartedService()) != null) System.out.println("after broadcast: " + i);
    }
}
