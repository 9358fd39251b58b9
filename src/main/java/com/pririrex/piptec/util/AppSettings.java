package com.pririrex.piptec.util;

import android.content.Context;

import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;

/**
 * Settings provider of the app: the time stamp of the last icon-pack rebuild.
 */
public class AppSettings extends SimpleSettingsProvider {
    public static final String UUID = "5c0e1f57-8d2b-4a6e-9f0c-3b7d2e6a41c9";

    private static final Class<? extends SimpleSettingsProvider> CLASS = AppSettings.class;

    private static final String KEY_ICON_PACKS_LAST_UPDATE = "icon_packs.last_update";

    @Override
    protected String getDatabaseFileName() {
        return "com.pririrex.materialthings.app-settings." + UUID + ".sqlite";
    }

    /**
     * @return the package's {@code lastUpdateTime} stored by the last successful icon-pack rebuild, or 0.
     */
    public static long getIconPacksLastUpdate(Context context) {
        return SimpleSettings.getLong(context, CLASS, KEY_ICON_PACKS_LAST_UPDATE, 0L);
    }

    public static void setIconPacksLastUpdate(Context context, long lastUpdate) {
        SimpleSettings.setValue(context, CLASS, KEY_ICON_PACKS_LAST_UPDATE, lastUpdate);
    }

}
