package com.pririrex.libs.app_widgets.inventory.providers;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.pririrex.libs.app_widgets.inventory.widgets.InventoryAppWidgetTheme;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;

/**
 * Settings provider for inventory app widgets. The UUID in the database file name keeps this store apart
 * from other SimpleSettingsProvider databases.
 */
public class LibSettings extends SimpleSettingsProvider {
    public static final String UUID = "c3a1d9e4-6f27-4b8e-8d10-f26c9f3d7a55";

    private static final Class<? extends SimpleSettingsProvider> CLASS = LibSettings.class;

    @Override
    protected String getDatabaseFileName() {
        return "inventory-app-widget.settings." + UUID;
    }

    public static final class InventoryAppWidgets {
        //############ OBJECT'S PROPERTIES & METHODS ################################

        private InventoryAppWidgets() {
        }

        //############ STATIC PROPERTIES & METHODS ##################################

        /**
         * Keys are scoped per widget: for widget 5 they start with "inventory_app_widgets.5.".
         */
        private static final String KEY_PREFIX = "inventory_app_widgets.";
        private static final String KEY_THEME_INDEX = "theme_index";

        /**
         * @return the index of the widget's theme in {@link InventoryAppWidgetTheme#getThemes(Context)};
         * {@code 0} if it is not set.
         */
        public static int getThemeIndex(Context context, int appWidgetId) {
            return SimpleSettings.getInt(context, CLASS, KEY_PREFIX + appWidgetId + "." + KEY_THEME_INDEX, 0);
        }

        /**
         * An unset or out-of-range index gives the first theme.
         */
        public static InventoryAppWidgetTheme getTheme(Context context, int appWidgetId) {
            final InventoryAppWidgetTheme[] themes = InventoryAppWidgetTheme.getThemes(context);
            final int index = getThemeIndex(context, appWidgetId);
            return index >= 0 && index < themes.length ? themes[index] : themes[0];
        }

        /**
         * @return the operation which deletes every setting of the widget.
         */
        public static ContentProviderOperation getCpoToDeleteSettings(Context context, int appWidgetId) {
            return ContentProviderOperation.newDelete(SimpleContract.getContentUri(context, CLASS, SimpleSettings.class))
                    .withSelection(SimpleSettings.COLUMN_KEY + " LIKE ?", new String[]{KEY_PREFIX + appWidgetId + ".%"})
                    .build();
        }
    }//class InventoryAppWidgets
}//class LibSettings
