/*
 * Reads app widget themes from resources. An array resource lists one style per theme, and
 * getThemes builds an AppWidgetTheme for each entry. The result is kept in a static field, so
 * later calls return the same objects whatever context they pass. Each theme keeps its color
 * scheme and style id, and parseThemeData reads that style's three background drawables only when
 * asked.
 */
package com.pririrex.libs.app_widgets.flashlight.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;

import com.pririrex.libs.app_widgets.flashlight.R;
import com.pririrex.libs.commons.Themes;

public class AppWidgetTheme {
    public static class ThemeData {
        @DrawableRes
        public final int resAppWidgetBackgroundFlashOn;
        @DrawableRes
        public final int resAppWidgetBackgroundFlashOff;
        @DrawableRes
        public final int resAppWidgetBackgroundSelectorPreview;

        private ThemeData(@NonNull Context context,
                          @StyleRes int resStyle) {
            // Reads attributes from the theme's own style, not the context's current theme; any
            // attribute the style leaves out yields 0 from getResourceId.
            TypedArray a = context.obtainStyledAttributes(resStyle,
                    R.styleable.Nw_FlashlightAppWidget__AppWidget_Theme);
            resAppWidgetBackgroundFlashOn = a.getResourceId(
                    R.styleable.Nw_FlashlightAppWidget__AppWidget_Theme_nw__flashlight_appwidget__bgr__app_widget__flash_on,
                    0);
            resAppWidgetBackgroundFlashOff = a.getResourceId(
                    R.styleable.Nw_FlashlightAppWidget__AppWidget_Theme_nw__flashlight_appwidget__bgr__app_widget__flash_off,
                    0);
            resAppWidgetBackgroundSelectorPreview = a.getResourceId(
                    R.styleable.Nw_FlashlightAppWidget__AppWidget_Theme_nw__flashlight_appwidget__bgr__app_widget__selector_preview,
                    0);
            // The TypedArray must be recycled once read; the resource ids already copied into the
            // fields stay valid afterwards.
            a.recycle();
        }

    }

    //############ OBJECT'S PROPERTIES & METHODS ################################

    @NonNull
    public final Themes.ColorScheme colorScheme;

    /**
     * Kept so ThemeData can be parsed later with whatever context the caller has at that time.
     */
    private final int mResStyle;

    private AppWidgetTheme(@NonNull Context context,
                          @StyleRes int resStyle) {
        colorScheme = Themes.ColorScheme.getColorScheme(context, resStyle);

        mResStyle = resStyle;
    }

    @NonNull
    public ThemeData parseThemeData(@NonNull Context context) {
        return new ThemeData(context, mResStyle);
    }

    //############ STATIC PROPERTIES & METHODS ##################################

    private static AppWidgetTheme[] mThemes;

    @NonNull
    public static AppWidgetTheme[] getThemes(@NonNull Context context) {
        if (mThemes != null) return mThemes;

        final AppWidgetTheme[] themes;
        TypedArray ta = context.getResources()
                .obtainTypedArray(R.array.nw__flashlight_appwidget__app_widget_themes);
        try {
            themes = new AppWidgetTheme[ta.length()];
            for (int i = 0; i < themes.length; i++) {
                // An array entry that is not a resource reference gives style id 0.
                int resStyle = ta.getResourceId(i, 0);
                themes[i] = new AppWidgetTheme(context, resStyle);
            }
            // The cache is set only after every entry is built, so an exception part way through
            // leaves mThemes null and the next call tries again.
            mThemes = themes;
        } finally {
            ta.recycle();
        }

        return themes;
    }
}
