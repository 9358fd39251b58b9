/*
 * Stores per-widget options for a digital clock app widget and turns the widget's theme resources
 * into ready-to-use objects. AppWidgets.getThemes walks an array of theme styles once. It reads
 * each style's fonts, its date and time format lists and its background into an immutable Theme,
 * then caches the whole array statically. DigitalClockAppWidgets, reached through its shared
 * instance i, builds keys from its prefix, a widget id and a fixed suffix, and reads and writes
 * them through SimpleSettings under this provider class. getTheme joins the two by picking a
 * cached theme with the stored index. DateFormat wraps a SimpleDateFormat pattern and can change
 * the case of the formatted text.
 */
package com.pririrex.libs.app_widgets.digital_clock.utils;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import com.pririrex.libs.app_widgets.digital_clock.R;
import com.pririrex.libs.commons.Themes;
import com.pririrex.libs.commons.utils.CommonRes;

import bratania.android.res.Font;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class LibSettings extends SimpleSettingsProvider {

    /**
     * Passed to every SimpleSettings call and to SimpleContract.getContentUri, so all reads,
     * writes and deletes below target this provider's store.
     */
    private static final Class<? extends SimpleSettingsProvider> CLASS = LibSettings.class;

    /** Location of all resources. */
    public static final String ASSET_PATH_ROOT =
            CommonRes.applicationIdToAssetPathRoot("com.pririrex.libs.app_widgets.digital_clock");

    /** Location of fonts. */
    public static final String ASSET_PATH_FONTS =
            CommonRes.joinPaths(ASSET_PATH_ROOT, "fonts");

    @Override
    protected String getDatabaseFileName() {
        // The three literals are joined into one constant name ending in the .sqlite extension;
        // the same name is returned on every call.
        return "digital-clock-widget.lib-settings" +
                ".33bc1bac-1c70-4075-acc1-23c04922bcac" +
                ".sqlite";
    }

    /** Settings for application widgets. */
    public static class AppWidgets {
        /**
         * Protected, so the class is only instantiated through subclasses; getThemes is static and
         * needs no instance.
         */
        protected AppWidgets() {
        }

        /**
         * Null until a getThemes call finishes its whole loop. After that it holds the same array
         * for the life of the process, whatever Context later calls pass.
         */
        private static Theme[] mThemes;

        /** Gets all themes of this app. */
        public static Theme[] getThemes(Context context) {
            // A cached array is returned as is, without reading resources again, even when a
            // different Context is given.
            if (mThemes != null)
                return mThemes;

            Theme[] themes;
            // Each entry of this array resource is a style id, and one Theme is built per entry in
            // the same order. The index stored by setThemeIndex therefore refers to a position in
            // this array.
            TypedArray values = context.getResources()
                    .obtainTypedArray(R.array
                            .nw__digital_clock_app_widget__app_widget_themes);
            try {
                themes = new Theme[values.length()];
                for (int i = 0; i < themes.length; i++) {
                    // A 0 here means the entry is not a resource reference; it is still passed on
                    // to the color scheme and style lookups.
                    int resStyleId = values.getResourceId(i, 0);
                    Themes.ColorScheme colorScheme =
                            Themes.ColorScheme.getColorScheme(context, resStyleId);
                    TypedArray a = context.obtainStyledAttributes(
                            resStyleId,
                            R.styleable.Nw__DigitalClockAppWidget__Theme);
                    // The fonts attribute names an array resource of fonts; Font.fromArray turns
                    // that array into the theme's fonts.
                    Font<?>[] fonts = Font.fromArray(context, a.getResourceId(
                            R.styleable.Nw__DigitalClockAppWidget__Theme_res_f869b0ab__fonts,
                            0));
                    // Highlight fonts are optional. When the attribute is absent its id is 0,
                    // highlightFonts becomes null, and that matches the @Nullable field in Theme.
                    int tResId = a.getResourceId(R.styleable
                            .Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__highlight_fonts, 0);
                    Font<?>[] highlightFonts = tResId != 0 ?
                            Font.fromArray(context, tResId) : null;
                    // The order is fixed: slot 0 holds the date formats and slot 1 the time
                    // formats. The Theme constructor takes dateTimeFormats[0] as dateFormats and
                    // dateTimeFormats[1] as timeFormats, so swapping these would swap the two
                    // lists.
                    int[] dateTimeFormatAttrResIds = new int[] {
                            R.styleable.Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__date_formats,
                            R.styleable.Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__time_formats,
                    };
                    DateFormat[][] dateTimeFormats = new DateFormat[2][];
                    TypedArray tA;
                    for (int j = 0; j < dateTimeFormatAttrResIds.length; j++) {
                        CharSequence[] tmpPatternParts;
                        int[] patternFields;

                        // Each attribute points to an array resource whose entries are styles.
                        // Every style becomes one DateFormat, kept in the same order as the
                        // resource.
                        TypedArray dateFormats = context.getResources().obtainTypedArray(a
                                .getResourceId(dateTimeFormatAttrResIds[j], 0));
                        dateTimeFormats[j] = new DateFormat[dateFormats.length()];
                        for (int k = 0; k < dateFormats.length(); k++) {
                            tA = context.obtainStyledAttributes(
                                    dateFormats.getResourceId(k, 0),
                                    R.styleable.Nw_DigitalClockAppWidget_DateTimeFormat);
                            String pattern = tA.getString(R.styleable
                                    .Nw_DigitalClockAppWidget_DateTimeFormat_nw__digital_clock_app_widget__datetime_format__pattern);
                            // Stays null when the style has no pattern parts. A part whose text is
                            // null stays null inside the array, so the array length still matches
                            // the resource.
                            String[] patternParts = null;
                            tmpPatternParts = tA.getTextArray(R.styleable
                                    .Nw_DigitalClockAppWidget_DateTimeFormat_nw__digital_clock_app_widget__datetime_format__pattern_parts);
                            if (tmpPatternParts != null) {
                                patternParts = new String[tmpPatternParts.length];
                                for (int l = 0; l < tmpPatternParts.length; l++)
                                    if (tmpPatternParts[l] != null)
                                        patternParts[l] = tmpPatternParts[l].toString();
                            }
                            tResId = tA.getResourceId(
                                    R.styleable.Nw_DigitalClockAppWidget_DateTimeFormat_nw__digital_clock_app_widget__datetime_format__pattern_fields,
                                    0);
                            // Pattern fields are read only when the attribute resolves to a
                            // positive resource id; otherwise they are null, as DateFormat allows.
                            patternFields = tResId > 0
                                    ? context.getResources().getIntArray(tResId)
                                    : null;
                            // The default is 0, which is TEXT_STYLE_NORMAL, so a style without
                            // this attribute formats without any case change.
                            int textStyle = tA.getInteger(R.styleable
                                    .Nw_DigitalClockAppWidget_DateTimeFormat_nw__digital_clock_app_widget__text_style, 0);

                            // Recycled after its last read and before the next format style reuses
                            // tA.
                            tA.recycle();

                            dateTimeFormats[j][k] = new DateFormat(
                                    pattern, patternParts, patternFields, textStyle);
                        }
                        // Each format list array is recycled once all of its entries have been
                        // read.
                        dateFormats.recycle();
                    }
                    int resIcAppWidgetSettings = a.getResourceId(
                            R.styleable
                                    .Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__icon__app_widget_settings
                            , 0);
                    int[] backgroundDrawableResIds;
                    @StringRes
                    int[] backgroundDisplayNameResIds;
                    // This attribute is either a single color or an array of background styles.
                    // getResourceTypeName on its id picks the branch below. For example, an @color
                    // reference yields "color", while an array reference yields "array" and takes
                    // the else branch.
                    tResId = a.getResourceId(
                            R.styleable.Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__bgr, 0);
                    // These three defaults stay in place for the array branch, so a theme with
                    // drawable backgrounds has color 0, no shape and a radius of 0.
                    int backgroundColor = 0;
                    boolean backgroundThemecraftShape = false;
                    float backgroundThemecraftShapeCornerRadius = 0;
                    // Color branch: the drawable and display name arrays are null, and the color,
                    // the shape flag and the corner radius come from the theme itself.
                    if (TextUtils.equals("color", context.getResources().getResourceTypeName(tResId))) {
                        backgroundDrawableResIds = null;
                        backgroundDisplayNameResIds = null;
                        backgroundColor = a.getColor(R.styleable
                                .Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__bgr, 0);
                        backgroundThemecraftShape = a.getBoolean(R.styleable
                                .Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__bgr__themecraft_shape, false);
                        backgroundThemecraftShapeCornerRadius = a.getDimension(R.styleable
                                        .Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__bgr__themecraft_shape__corner_radius
                                , 0);
                    } else {
                        // Array branch: each entry is a style that gives one drawable id and one
                        // display name id. Both arrays have the same length, so index j pairs a
                        // drawable with its name.
                        TypedArray backgrounds = context.getResources().obtainTypedArray(tResId);
                        backgroundDrawableResIds = new int[backgrounds.length()];
                        backgroundDisplayNameResIds = new int[backgroundDrawableResIds.length];
                        for (int j = 0, n = backgroundDrawableResIds.length; j < n; j++) {
                            tA = context.obtainStyledAttributes(backgrounds.getResourceId(j, 0),
                                    R.styleable.Nw_DigitalClockAppWidget_Background);
                            backgroundDrawableResIds[j] = tA.getResourceId(R.styleable
                                    .Nw_DigitalClockAppWidget_Background_nw__digital_clock_app_widget__bgr, 0);
                            backgroundDisplayNameResIds[j] = tA.getResourceId(R.styleable
                                    .Nw_DigitalClockAppWidget_Background_nw__digital_clock_app_widget__display_name, 0);
                            tA.recycle();
                        }
                        backgrounds.recycle();
                    }
                    // The shadow color and gravity are read for both kinds of background. A
                    // missing gravity reads as 0, which equals Theme.GRAVITY_TOP.
                    int backgroundShadowColor = a.getColor(R.styleable.Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__bgr__shadow_color, 0);
                    int backgroundShadowColorVerticalGravity = a.getInteger(R.styleable
                            .Nw__DigitalClockAppWidget__Theme_nw__digital_clock_app_widget__bgr__shadow_color__vertical_gravity, 0);

                    // The theme's attribute array is recycled only after every attribute has been
                    // read, including the shadow values.
                    a.recycle();
                    themes[i] = new Theme(colorScheme, fonts, highlightFonts,
                            dateTimeFormats[0], dateTimeFormats[1], resIcAppWidgetSettings,
                            backgroundDrawableResIds, backgroundDisplayNameResIds,
                            backgroundColor, backgroundThemecraftShape, backgroundThemecraftShapeCornerRadius,
                            backgroundShadowColor, backgroundShadowColorVerticalGravity);
                }
                // The cache is set only here, after every theme is built, so an exception part-way
                // through leaves mThemes null and the next call retries.
                mThemes = themes;
            } finally {
                // The outer array is recycled in finally, so it is released even if building a
                // theme throws.
                values.recycle();
            }

            return themes;
        }

        /**
         * Base prefix for widget keys; DigitalClockAppWidgets adds its own segment after it.
         */
        protected String getKeyPrefix() {
            return "app_widgets";
        }

        /** Theme of this widget */
        public static class Theme {

            /**
             * These two values describe backgroundShadowColorVerticalGravity; getThemes reads that
             * attribute with a default of 0, which is GRAVITY_TOP.
             */
            public static final int GRAVITY_TOP = 0;
            public static final int GRAVITY_BOTTOM = 1;
            public static final float CONTENT_PADDING_DP = 2f;
            /** Min text size for time. */
            public static final float TIME_MIN_TEXT_SIZE_SP = 40f;
            /**
             * Integer division gives 85, which is one third of full opacity on the 0 to 255 alpha
             * scale.
             */
            public static final int IC_APP_WIDGET_SETTINGS_ALPHA = 255 / 3;

            @NonNull
            public final Themes.ColorScheme colorScheme;
            @NonNull
            public final Font<?>[] fonts;
            @Nullable
            public final Font<?>[] highlightFonts;
            @NonNull
            public final DateFormat[] dateFormats;
            @NonNull
            public final DateFormat[] timeFormats;
            public final int resIcAppWidgetSettings;
            @DrawableRes
            @Nullable
            public final int[] backgroundDrawableResIds;
            @StringRes
            @Nullable
            public final int[] backgroundDisplayNameResIds;
            @ColorInt
            public final int backgroundColor;
            public final boolean backgroundThemecraftShape;
            public final float backgroundThemecraftShapeCornerRadius;
            @ColorInt
            public final int backgroundShadowColor;
            public final int backgroundShadowColorVerticalGravity;

            /**
             * Private, so Theme objects are only created by getThemes. Arrays are stored by
             * reference without copying, and backgroundResIds becomes backgroundDrawableResIds.
             */
            private Theme(@NonNull Themes.ColorScheme colorScheme,
                          @NonNull Font<?>[] fonts,
                          @Nullable Font<?>[] highlightFonts,
                          @NonNull DateFormat[] dateFormats,
                          @NonNull DateFormat[] timeFormats,
                          int resIcAppWidgetSettings,
                          @Nullable @DrawableRes int[] backgroundResIds,
                          @Nullable @StringRes int[] backgroundDisplayNameResIds,
                          int backgroundColor,
                          boolean backgroundThemecraftShape,
                          float backgroundThemecraftShapeCornerRadius,
                          int backgroundShadowColor,
                          int backgroundShadowColorVerticalGravity) {
                this.colorScheme = colorScheme;
                this.fonts = fonts;
                this.highlightFonts = highlightFonts;
                this.dateFormats = dateFormats;
                this.timeFormats = timeFormats;
                this.resIcAppWidgetSettings = resIcAppWidgetSettings;
                this.backgroundDrawableResIds = backgroundResIds;
                this.backgroundDisplayNameResIds = backgroundDisplayNameResIds;
                this.backgroundColor = backgroundColor;
                this.backgroundThemecraftShape = backgroundThemecraftShape;
                this.backgroundThemecraftShapeCornerRadius = backgroundThemecraftShapeCornerRadius;
                this.backgroundShadowColor = backgroundShadowColor;
                this.backgroundShadowColorVerticalGravity = backgroundShadowColorVerticalGravity;
            }

            /**
             * Gets text size of date from the size of time.
             *
             * @param textSizeForTime the text size of time.
             * @return the text size for date.
             */
            public static final float getTextSizeForDate(float textSizeForTime) {
                // The date size is the time size divided by 3.5. For example, 35 gives 10, and the
                // minimum time size of 40 gives about 11.43.
                return textSizeForTime / 3.5f;
            }

        }
    }

    /**
     * Every setting here is stored as a key made of the prefix, usually the widget id, and a fixed
     * suffix, with a default applied when the key is missing.
     */
    public static final class DigitalClockAppWidgets extends AppWidgets {
        private static final String KEY_THEME_INDEX = "theme_index";
        /** Date format index. */
        private static final String KEY_DATE_FORMAT_INDEX = "date_format_index";
        private static final String KEY_SHOW_DATE = "show_date";
        private static final String KEY_HIGHLIGHT_DAY = "highlight_day";
        /** Time format index. */
        private static final String KEY_TIME_FORMAT_INDEX = "time_format_index";
        private static final String KEY_FONT_INDEX = "font_index";
        private static final String KEY_AM_PM_FONT_INDEX = "am_pm_font_index";
        private static final String KEY_DATE_FONT_INDEX = "date_font_index";
        /** App shortcut. */
        private static final String KEY_APP_SHORTCUT = "app_shortcut";
        private static final String KEY_SHOW_BUTTON_SETTINGS = "show_button_settings";
        private static final String KEY_BACKGROUND_COLOR = "background_color";
        private static final String KEY_BACKGROUND_INDEX = "background_index";
        private static final String KEY_TEXT_COLOR = "text_color";

        /**
         * Protected, so callers use the shared instance i instead of creating their own.
         */
        protected DigitalClockAppWidgets() {
        }

        /**
         * getKeyPrefix is an instance method, so the settings methods are called through this
         * single instance.
         */
        public static final DigitalClockAppWidgets i = new DigitalClockAppWidgets();

        @NonNull
        @Override
        protected String getKeyPrefix() {
            // Gives "app_widgets.digital_clocks". For widget 17 the theme key is then
            // "app_widgets.digital_clocks.17.theme_index".
            return super.getKeyPrefix() + ".digital_clocks";
        }

        /** Sets theme index. */
        public final void setThemeIndex(Context context, int appWidgetId, int themeIndex) {
            // The index is stored without any range check; getTheme handles values that are out of
            // range.
            SimpleSettings.setValue(context, CLASS,
                    getKeyPrefix() + "." + appWidgetId + ".theme_index",
                    themeIndex);
        }

        /** Gets theme index. */
        public final int getThemeIndex(Context context, int appWidgetId) {
            return SimpleSettings.getInt(context, CLASS,
                    getKeyPrefix() + "." + appWidgetId + ".theme_index",
                    0);
        }

        /**
         * Reads the stored index and falls back to theme 0 when it lies outside the cached array.
         * For example, a stored 5 with three themes returns themes[0], and a negative value does
         * the same.
         */
        public final Theme getTheme(Context context, int appWidgetId) {
            Theme[] themes = getThemes(context);
            int themeIndex = getThemeIndex(context, appWidgetId);
            if (themeIndex < 0 || themeIndex >= themes.length)
                themeIndex = 0;
            return themes[themeIndex];
        }

        /** Checks if date should be shown. */
        public final boolean isDateShown(Context context, int appWidgetId) {
            // Defaults to false, so the date stays hidden until setDateShown stores true for this
            // widget.
            return SimpleSettings.getBoolean(context, CLASS,
                    getKeyPrefix() + "." + appWidgetId + ".show_date",
                    false);
        }

        /** Sets if date should be shown. */
        public final void setDateShown(Context context, int appWidgetId, boolean isShown) {
            SimpleSettings.setValue(context, CLASS,
                    getKeyPrefix() + "." + appWidgetId + ".show_date",
                    isShown);
        }

        /** Gets date format. */
        public final int getDateFormatIndex(Context context) {
            // This key has no widget id, so one date format index is shared by every clock widget.
            // Because it lacks the "<id>." segment, getCpoToDeleteSettings does not remove it.
            return SimpleSettings.getInt(context, CLASS,
                    getKeyPrefix() + ".date_format_index",
                    0);
        }

        /** Sets date format. */
        public final void setDateFormatIndex(Context context, int dateFormatIndex) {
            SimpleSettings.setValue(context, CLASS,
                    getKeyPrefix() + ".date_format_index",
                    dateFormatIndex);
        }

        /** Checks if should highlight day of week. */
        public final boolean isHighlightDay(Context context, int appWidgetId) {
            // Defaults to true, so the day is highlighted unless it has been turned off for this
            // widget.
            return SimpleSettings.getBoolean(context, CLASS,
                    getKeyPrefix() + "." + appWidgetId + ".highlight_day",
                    true);
        }

        /** Sets if should highlight day of week. */
        public final void setHighlightDay(Context context, int appWidgetId, boolean highlight) {
            SimpleSettings.setValue(context, CLASS,
                    getKeyPrefix() + "." + appWidgetId + ".highlight_day",
                    highlight);
        }

        /** Gets time format. */
        public final int getTimeFormatIndex(Context context) {
            // Like the date format, the time format index is one global key shared by all widgets
            // and kept when a widget's settings are deleted.
            return SimpleSettings.getInt(context, CLASS,
                    getKeyPrefix() + ".time_format_index",
                    0);
        }

        /** Sets time format. */
        public final void setTimeFormatIndex(Context context, int timeFormatIndex) {
            SimpleSettings.setValue(context, CLASS,
                    getKeyPrefix() + ".time_format_index",
                    timeFormatIndex);
        }

        /** Gets font index. */
        public final int getFontIndex(Context context, int appWidgetId) {
            // Defaults to 0 when this widget has no stored font index.
            return SimpleSettings.getInt(context, CLASS,
                    getKeyPrefix() + "." + appWidgetId + ".font_index",
                    0);
        }

        /** Sets font index. */
        public final void setFontIndex(Context context, int appWidgetId, int fontIndex) {
            SimpleSettings.setValue(context, CLASS,
                    getKeyPrefix() + "." + appWidgetId + ".font_index",
                    fontIndex);
        }

        /** Gets font index to show AM/PM. */
        public final int getAmpmFontIndex(Context context, int appWidgetId) {
            // A separate key from font_index, so the AM/PM font can differ from the main font; it
            // also defaults to 0.
            return SimpleSettings.getInt(context, CLASS,
                    getKeyPrefix() + "." + appWidgetId + ".am_pm_font_index",
                    0);
        }

        /** Sets font index to show AM/PM. */
        public final void setAmpmFontIndex(Context context, int appWidgetId, int fontIndex) {
            SimpleSettings.setValue(context, CLASS,
                    getKeyPrefix() + "." + appWidgetId + ".am_pm_font_index",
                    fontIndex);
        }

        /** Gets font used to show date. */
        public final int getDateFontIndex(Context context, int appWidgetId) {
            // Defaults to 0 when no date font has been chosen for this widget.
            return SimpleSettings.getInt(context, CLASS,
                    getKeyPrefix() + "." + appWidgetId + ".date_font_index",
                    0);
        }

        /** Sets font used to show date. */
        public final void setDateFontIndex(Context context, int appWidgetId, int fontIndex) {
            SimpleSettings.setValue(context, CLASS,
                    getKeyPrefix() + "." + appWidgetId + ".date_font_index",
                    fontIndex);
        }

        /** Gets component name of app shortcut. */
        @Nullable
        public final ComponentName getAppShortcut(Context context, int appWidgetId) {
            // The stored value is a flattened component name. A null or empty value returns null;
            // otherwise ComponentName.unflattenFromString rebuilds it and returns null if the
            // string has no "/" separator.
            String settings = SimpleSettings.getValue(context, CLASS,
                    getKeyPrefix() + "." + appWidgetId + ".app_shortcut");
            return TextUtils.isEmpty(settings) ? null
                    : ComponentName.unflattenFromString(settings);
        }

        /** Sets component name of app shortcut, or removes it if {@code null}. */
        public final void setAppShortcut(Context context, int appWidgetId,
                                         @Nullable ComponentName cn) {
            String key = getKeyPrefix() + "." + appWidgetId + ".app_shortcut";
            // A null shortcut deletes the key instead of storing text, so getAppShortcut then
            // returns null. A non-null name is stored in its flattened "package/class" form.
            if (cn == null)
                SimpleSettings.deleteKey(context, CLASS, key);
            else SimpleSettings.setValue(context, CLASS, key, cn.flattenToString());
        }

        /** Checks if there should be a button to go to settings. */
        public final boolean isButtonSettingsShown(Context context, int appWidgetId) {
            // Defaults to true, so the settings button shows unless it has been turned off for
            // this widget.
            return SimpleSettings.getBoolean(context, CLASS,
                    getKeyPrefix() + "." + appWidgetId + ".show_button_settings",
                    true);
        }

        /** Sets if there should be a button to go to settings. */
        public final void setButtonSettingsShown(Context context, int appWidgetId,
                                                 boolean show) {
            SimpleSettings.setValue(context, CLASS,
                    getKeyPrefix() + "." + appWidgetId + ".show_button_settings",
                    show);
        }

        /** Gets background color. */
        @ColorInt
        public final int getBackgroundColor(Context context, int appWidgetId,
                                            @ColorInt int defaultBackgroundColor) {
            // When nothing is stored, the caller's default is returned, so a widget can follow a
            // default chosen by the caller until a color is set.
            return SimpleSettings.getInt(context, CLASS,
                    getKeyPrefix() + "." + appWidgetId + ".background_color",
                    defaultBackgroundColor);
        }

        /** Sets background color. */
        public final void setBackgroundColor(Context context, int appWidgetId,
                                             @ColorInt int color) {
            SimpleSettings.setValue(context, CLASS,
                    getKeyPrefix() + "." + appWidgetId + ".background_color",
                    color);
        }

        /** Gets background index. */
        public final int getBackgroundIndex(Context context, int appWidgetId) {
            // Defaults to 0, the first background, when no index has been stored.
            return SimpleSettings.getInt(context, CLASS,
                    getKeyPrefix() + "." + appWidgetId + ".background_index",
                    0);
        }

        /** Sets background index. */
        public final void setBackgroundIndex(Context context, int appWidgetId,
                                             int index) {
            SimpleSettings.setValue(context, CLASS,
                    getKeyPrefix() + "." + appWidgetId + ".background_index",
                    index);
        }

        /** Gets the color of text. */
        @ColorInt
        public final int getTextColor(Context context, int appWidgetId) {
            // Defaults to 0, which as a color int is fully transparent black.
            return SimpleSettings.getInt(context, CLASS,
                    getKeyPrefix() + "." + appWidgetId + ".text_color",
                    0);
        }

        /** Sets the color of text. */
        public final void setTextColor(Context context, int appWidgetId,
                                       @ColorInt int textColor) {
            SimpleSettings.setValue(context, CLASS,
                    getKeyPrefix() + "." + appWidgetId + ".text_color",
                    textColor);
        }

        /** Gets {@link ContentProviderOperation} to delete all preference data of this widget. */
        public final ContentProviderOperation getCpoToDeleteSettings(Context context,
                                                                     int appWidgetId) {
            // Only builds the delete operation; the caller must apply it to the content resolver.
            // The LIKE pattern matches every key under "<prefix>.<id>.". For widget 17 that
            // removes "app_widgets.digital_clocks.17.font_index" but not the shared
            // date_format_index or time_format_index.
            return ContentProviderOperation.newDelete(
                    SimpleContract.getContentUri(context, CLASS, SimpleSettings.class))
                    .withSelection("key LIKE '" + getKeyPrefix() + "."
                                    + appWidgetId + ".%'",
                            null)
                    .build();
        }
    }

    /** Like Java's date format. */
    public static class DateFormat {
        /**
         * 31 December 2099 at 23:59:00 in the default time zone. Two-digit day and month and an
         * hour past noon make samples show each field at full width.
         */
        public static final Date SAMPLE_DATE = new GregorianCalendar(2099, Calendar.DECEMBER, 31, 23, 59, 00).getTime();
        /**
         * format compares textStyle with these values; any other value, including
         * TEXT_STYLE_NORMAL, leaves the text unchanged.
         */
        public static final int TEXT_STYLE_NORMAL = 0;
        public static final int TEXT_STYLE_UPPER = 1;
        public static final int TEXT_STYLE_LOWER = 2;

        /**
         * Passed straight to java.text.SimpleDateFormat on every format call, so an invalid
         * pattern throws IllegalArgumentException at format time, not in the constructor.
         */
        @NonNull
        public final String pattern;
        /** The display names of the parts of {@link #pattern}.
         * <p>This can be {@code null}, meaning no display name at any part of the pattern.</p> */
        @Nullable
        public final String[] patternParts;
        /**
         * Read from an integer array resource in getThemes; null when the format style does not
         * define one.
         */
        @Nullable
        public final int[] patternFields;
        public final int textStyle;

        /**
         * The values are stored as given and the arrays are not copied, so later changes to the
         * passed arrays show through the fields.
         */
        public DateFormat(@NonNull String pattern, @Nullable String[] patternParts,
                          @Nullable int[] patternFields, int textStyle) {
            this.pattern = pattern;
            this.patternParts = patternParts;
            this.patternFields = patternFields;
            this.textStyle = textStyle;
        }

        /**
         * Formats the fixed SAMPLE_DATE. For example, "yyyy-MM-dd" gives "2099-12-31" and "HH:mm"
         * gives "23:59".
         */
        public final String getSample() {
            return format(SAMPLE_DATE);
        }

        public final String format(Date d) {
            // A new SimpleDateFormat is made on each call, using the default locale and time zone,
            // so no formatter state is shared between calls.
            String ret = new java.text.SimpleDateFormat(pattern).format(d);
            // The case change uses the default locale. For example, with TEXT_STYLE_UPPER and
            // pattern "MMM", an English locale turns "Dec" into "DEC".
            switch (textStyle) {
                case TEXT_STYLE_UPPER:
                    ret = ret.toUpperCase();
                    break;
                case TEXT_STYLE_LOWER:
                    ret = ret.toLowerCase();
                    break;
            }
            return ret;
        }

        /**
         * Wraps milliseconds since the epoch in a Date and reuses format(Date), so both overloads
         * apply the same pattern and text style.
         */
        public final String format(long timeInMillis) {
            return format(new Date(timeInMillis));
        }

    }
}
