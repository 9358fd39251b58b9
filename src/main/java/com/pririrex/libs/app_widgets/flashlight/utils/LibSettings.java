/*
 * Stores per-widget settings of the flashlight app widget through SimpleSettingsProvider, in a
 * database whose file name carries UUID. Each widget's keys begin with a prefix built from its id.
 * getTheme uses that prefix to look up the widget's theme index, and getCpoToDeleteSettings uses
 * it to remove all of the widget's keys in one delete.
 */
package com.pririrex.libs.app_widgets.flashlight.utils;

import android.content.ContentProviderOperation;
import android.content.Context;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;

public class LibSettings extends SimpleSettingsProvider {
    public static final String UUID = "017b70f9-753a-45cc-8f18-d4cb995bedf7";

    private static final Class<? extends SimpleSettingsProvider> CLASS = LibSettings.class;

    @Override
    protected String getDatabaseFileName() {
        return "flashlight-app-widget.settings." + UUID;
    }

    public static final class AppWidgets {
        //############ OBJECT'S PROPERTIES & METHODS ################################

        private AppWidgets() {
        }

        //############ STATIC PROPERTIES & METHODS ##################################

        private static final String KEY_PREFIX = "appwidgets.";
        private static final String KEY_THEME_INDEX = KEY_PREFIX + "theme_index";

        public static void setThemeIndex(Context context, int appWidgetId, int themeIndex) {
            SimpleSettings.setValue(context, LibSettings.CLASS, KEY_PREFIX + "." + appWidgetId + "." + KEY_THEME_INDEX, themeIndex);
        }

        public static int getThemeIndex(Context context, int appWidgetId) {
            // A widget with no stored value gets 0, the first theme.
            return SimpleSettings.getInt(context, LibSettings.CLASS, KEY_PREFIX + "." + appWidgetId + "." + KEY_THEME_INDEX, 0);
        }

        public static AppWidgetTheme getTheme(Context context, int appWidgetId) {
            final AppWidgetTheme[] themes = AppWidgetTheme.getThemes(context);
            final int index = getThemeIndex(context, appWidgetId);
            // An index outside the theme array falls back to the first theme; for example, a
            // stored 4 with three themes yields themes[0].
            return index >= 0 && index < themes.length ? themes[index] : themes[0];
        }

        public static ContentProviderOperation getCpoToDeleteSettings(Context context, int appWidgetId) {
            // The dot after the id keeps widget 1's LIKE pattern from matching widget 12's keys,
            // and the % matches the rest of each key, so every setting written under this widget's
            // prefix is deleted once the operation is applied.
            return ContentProviderOperation.newDelete(SimpleContract.getContentUri(context, CLASS, SimpleSettings.class))
                    .withSelection("key LIKE '" + KEY_PREFIX + "." + appWidgetId + ".%'", null)
                    .build();
        }
    }
}
