package com.pririrex.libs.app_widgets.material_battery_widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.widget.ImageView;
import com.pririrex.libs.app_widgets.material_battery_widget.receivers.*;
import com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetsSettings;
import com.pririrex.materialthings.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TmpShotTest {
    @Test
    public void shots() throws Exception {
        Host host = new Host();
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 67).putExtra(BatteryManager.EXTRA_SCALE, 100));
        int i = 0;
        for (Class<?> p : new Class<?>[]{CircleBatteryAppWidgetProvider.class, RectangleBatteryAppWidgetProvider.class}) {
            int id = host.place(host.provider(p));
            AppWidgetsSettings.setButtonSettingsShown(host.app, id, true);
            Bundle o = new Bundle();
            o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, i == 0 ? 200 : 100);
            o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 200);
            host.appWidgetManager.updateAppWidgetOptions(id, o);
            host.broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, o), host.provider(p).provider);
            ImageView image = host.view(id).findViewById(R.id.mbw_31f102d8__app_widget__image);
            Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
            try (FileOutputStream out = new FileOutputStream("/tmp/bshots/w" + i + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
            Host.png(host.view(id), 300, 300, "battery-widget-" + i);
            android.app.Activity a = host.configure(id);
            Host.png(a.getWindow().getDecorView(), 720, 1600, "battery-conf-" + i);
            i++;
        }
    }
}
