package com.pririrex.libs.commons.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

/**
 * Utilities for the battery saving settings of some devices, which stop the app's app widgets from
 * being updated.
 *
 */
public class BatterySavingUtils {

    /**
     * The "protected apps" screen of Huawei's system manager.
     */
    private static final ComponentName HUAWEI_PROTECTED_APPS = new ComponentName("com.huawei.systemmanager",
            "com.huawei.systemmanager.optimize.process.ProtectActivity");

    /**
     * Static helpers only; no instances.
     */
    private BatterySavingUtils() {}

    /**
     * Checks whether the device has Huawei's "protected apps" setting.
     *
     * @param context the context.
     * @return {@code true} if the setting's screen can be opened.
     */
    public static boolean hasHuaweiProtectedAppsSetting(@NonNull Context context) {
        return context.getPackageManager().resolveActivity(new Intent().setComponent(HUAWEI_PROTECTED_APPS),
                PackageManager.MATCH_DEFAULT_ONLY) != null;
    }//hasHuaweiProtectedAppsSetting()

    /**
     * Opens Huawei's "protected apps" setting.
     *
     * @param context the context.
     * @return {@code true} if the screen was started.
     */
    public static boolean showHuaweiProtectedApps(@NonNull Context context) {
        Intent intent = new Intent().setComponent(HUAWEI_PROTECTED_APPS);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException ex) {
            ex.printStackTrace();
            return false;
        }
    }//showHuaweiProtectedApps()

}//class BatterySavingUtils
