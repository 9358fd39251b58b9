package com.pririrex.libs.commons;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;
import android.widget.ListView;

import com.pririrex.libs.commons.activities.BaseActivityAppWidgetSettings;
import com.pririrex.libs.commons.fragments.ColorPickerDialog;
import com.pririrex.libs.commons.fragments.FragmentActivityPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.Fad7;
import bratania.android.fad7.MessengerProvider;

@RunWith(RobolectricTestRunner.class)
public class ScratchCommonsTest {

    public static class Host extends Fad7 implements MessengerProvider<Fad7> {
        final List<int[]> got = new ArrayList<>();
        final List<Object> objs = new ArrayList<>();
        final Messenger m = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message msg) {
                Fad7 f = (Fad7) msg.obj;
                got.add(new int[]{msg.what, f.getTaskId(), f.getIntValue(0), f.getArguments().getInt("X")});
                objs.add(f.getArguments().getParcelable(FragmentActivityPicker.EXTRA_ACTIVITY_COMPONENT_NAME));
            }
        });
        @Override public Messenger getMessenger(Fad7 sender) { return m; }
    }

    public static class Settings extends BaseActivityAppWidgetSettings {}

    @Test
    public void all() {
        assertEquals(0xFFFFFFFF, Themes.ColorScheme.getColorScheme(RuntimeEnvironment.getApplication(), 0).color);
        System.out.println("title=" + Themes.ColorScheme.getColorScheme(RuntimeEnvironment.getApplication(), 0).getTitle(RuntimeEnvironment.getApplication()));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityWithFragments.class);
        ActivityWithFragments a = Robolectric.buildActivity(ActivityWithFragments.class, intent).setup().get();
        Host host = new Host();
        a.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();

        Fad7 d = new ColorPickerDialog().setInitialColor(0x12345678).setTaskId(3).addMessengerProviders(host)
                .setPositiveButton(android.R.string.ok).setNegativeButton(android.R.string.cancel)
                .show(a.getSupportFragmentManager());
        d.getArguments().putInt("X", 77);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dlg = (AlertDialog) d.getDialog();
        assertTrue(dlg.isShowing());
        GridView grid = dlg.findViewById(R.id.nw_commons__grid__colors);
        System.out.println("grid count=" + grid.getAdapter().getCount() + " children=" + grid.getChildCount());
        grid.performItemClick(null, 3, 3);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, host.got.size());
        System.out.println(java.util.Arrays.toString(host.got.get(0)));
        assertEquals(-3, host.got.get(0)[0]);
        assertEquals(3, host.got.get(0)[1]);
        assertEquals(0xFFF44336, host.got.get(0)[2]);
        assertEquals(77, host.got.get(0)[3]);

        // picker
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.example.app";
        ri.activityInfo.name = "com.example.app.Main";
        ri.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = "com.example.app";
        ri.nonLocalizedLabel = "Example";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
        new FragmentActivityPicker(host, 5).show(a.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        Fad7 p = (Fad7) a.getSupportFragmentManager().findFragmentByTag(FragmentActivityPicker.class.getName());
        ListView list = p.getDialog().findViewById(R.id.nw_commons__list__activities);
        System.out.println("list count=" + list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, host.got.size());
        assertEquals(0, host.got.get(1)[0]);
        assertEquals(5, host.got.get(1)[1]);
        System.out.println(host.objs.get(1));

        // configure contract
        Activity s = Robolectric.buildActivity(Settings.class, new Intent(RuntimeEnvironment.getApplication(), Settings.class)).setup().get();
        assertTrue(s.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());
        Settings s2 = Robolectric.buildActivity(Settings.class, new Intent(RuntimeEnvironment.getApplication(), Settings.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 4)).setup().get();
        assertFalse(s2.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(s2).getResultCode());
        s2.finishWithResultOk();
        assertEquals(Activity.RESULT_OK, shadowOf(s2).getResultCode());
        assertEquals(4, shadowOf(s2).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }
}
