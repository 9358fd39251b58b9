/*
 * Resolves, caches and exposes the drawing parameters of a widget's look, with one immutable
 * instance per provider class. The getInstance overloads narrow step by step: widget ID to
 * provider info, info to component name, name to class, and class to cached instance. A null info
 * or name, a class outside the CircleBatteryAppWidgetProvider hierarchy, or any failure while
 * loading the class all lead to the CircleBatteryAppWidgetProvider theme. The constructor maps the
 * class to a style resource and copies each attribute of that style into a final field, using
 * fixed defaults for absent colors, flags and integers. Size-like values are stored as ratios,
 * read either as floats or as fractions.
 */
package com.pririrex.libs.app_widgets.material_battery_widget.tools;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.DrawableRes;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.TypedValue;

import com.pririrex.libs.app_widgets.material_battery_widget.R;
import com.pririrex.libs.app_widgets.material_battery_widget.receivers.CircleBatteryAppWidgetProvider;
import com.pririrex.libs.app_widgets.material_battery_widget.receivers.RectangleBatteryAppWidgetProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * All fields are final and set once in the private constructor, so a cached instance never changes
 * after it is built.
 */
public class AppWidgetTheme {
    /**
     * Alpha of the app widget settings icon.
     *
     * @see #resIcAppWidgetSettings
     */
    public static final int IC_APP_WIDGET_SETTINGS_ALPHA = 255 / 3;

    /**
     * These are the values of percentSymbolVerticalGravity, which defaults to GRAVITY_TOP when the
     * style omits it.
     */
    public static final int GRAVITY_TOP                  = 0;
    public static final int GRAVITY_CENTER               = 1;
    public static final int GRAVITY_BOTTOM               = 2;

    /**
     * These are the values of appWidgetStyle; STYLE_CIRCLE is used when the style sets no widget
     * style.
     */
    public static final int STYLE_CIRCLE                 = 0; // default
    public static final int STYLE_RECTANGLE              = 1;
    public static final int STYLE_LINES                  = 2;
    public static final int STYLE_RECTANGLE_THEMECRAFT   = 3;

    /**
     * The cache is keyed by provider class, read and filled only inside the synchronized
     * getInstance(Context, Class), and never cleared, so each class's theme is built once per
     * process from whichever context asked first.
     */
    private static final Map<Class<?>, AppWidgetTheme> MAP_APP_WIDGET_THEMES = new HashMap<>();

    @NonNull
    public static synchronized AppWidgetTheme getInstance(@NonNull Context context,
                                              @NonNull Class<? extends CircleBatteryAppWidgetProvider> appWidgetProviderClass) {
        // On a miss the theme is built and stored under the same key, so later calls return the
        // very same object.
        AppWidgetTheme result = MAP_APP_WIDGET_THEMES.get(appWidgetProviderClass);
        if (result == null)
            MAP_APP_WIDGET_THEMES.put(appWidgetProviderClass,
                    result = new AppWidgetTheme(context, appWidgetProviderClass));

        return result;
    }//getInstance()

    /**
     * Turns a component name into a provider class by loading the class by name, with the circle
     * provider as fallback.
     */
    @NonNull
    public static AppWidgetTheme getInstance(@NonNull Context context,
                                             @Nullable ComponentName appWidgetProvider) {
        if (appWidgetProvider == null) return getInstance(context, CircleBatteryAppWidgetProvider.class);

        try {
            // This throws if the class cannot be found or initialised, and the catch below handles
            // that.
            Class<?> appWidgetProviderClass = Class.forName(appWidgetProvider.getClassName());
            // A loadable class that does not extend CircleBatteryAppWidgetProvider, for example an
            // unrelated receiver, is replaced by CircleBatteryAppWidgetProvider itself.
            if (!CircleBatteryAppWidgetProvider.class.isAssignableFrom(appWidgetProviderClass))
                appWidgetProviderClass = CircleBatteryAppWidgetProvider.class;

            // The cast holds because the class was either checked or replaced just above.
            return getInstance(context, (Class<? extends CircleBatteryAppWidgetProvider>) appWidgetProviderClass);
        } catch (Throwable t) {
            // Any Throwable is printed and swallowed, so control always reaches the circle
            // fallback below.
            t.printStackTrace();
        }//end try

        return getInstance(context, CircleBatteryAppWidgetProvider.class);
    }//getInstance()

    @NonNull
    public static AppWidgetTheme getInstance(@NonNull Context context,
                                             @Nullable AppWidgetProviderInfo appWidgetInfo) {
        // A null info becomes a null component name, which selects the circle theme.
        return getInstance(context, appWidgetInfo != null ? appWidgetInfo.provider : null);
    }//getInstance()

    @NonNull
    public static AppWidgetTheme getInstance(@NonNull Context context, int appWidgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // getAppWidgetInfo yields null for an unknown ID, so that case also ends in the circle
        // theme.
        return getInstance(context, appWidgetManager.getAppWidgetInfo(appWidgetId));
    }//getInstance()

    /**
     * This is the style all the attributes below are read from; the settings activity also applies
     * it to its own theme.
     */
    public final @StyleRes int      themeStyle;

    /**
     * Colors are ARGB ints: base, border and progress default to opaque white, and the background
     * defaults to opaque black.
     */
    public final int                baseColor;
    public final boolean            hasText;
    /**
     * This is null when the style does not set the font attribute, because TypedArray.getString
     * returns null for an absent value.
     */
    public final String             assetFont;
    /**
     * For every ratio field, a float value is taken as it is, while a fraction goes through
     * getFraction(1, 0), so "25%" becomes 0.25 and a parent-relative "25%p" becomes 0.
     */
    public final float              textSizeRatio;
    public final float              textSizeRatioMax;
    public final float              textStrokeRatio;
    public final float              fontDx;
    public final float              fontDy;

    /**
     * The border size and the progress size each have their own maximum ratio, read the same way
     * as the size.
     */
    public final float              borderSizeRatio;
    public final float              borderSizeRatioMax;
    public final boolean            hasBorder;
    public final int                borderColor;

    public final float              progressSizeRatio;
    public final float              progressSizeRatioMax;
    public final int                progressColor;

    /**
     * This gap between border and progress, like the background padding, is a ratio and not a
     * pixel size.
     */
    public final float              borderAndProgressPaddingRatio;

    public final boolean            hasBackground;
    public final int                backgroundColor;
    public final int                backgroundShadowColor;
    public final float              backgroundPaddingRatio;
    /**
     * Enable support of range of background colors.
     */
    public final boolean            supportRangeOfBackgroundColors;

    /**
     * These top-cap ratios are read through the same float-or-fraction switch as the other ratios.
     */
    public final float              topCapWidthRatio;
    public final float              topCapHeightRatio;

    /**
     * The annotation documents the GRAVITY_TOP..GRAVITY_BOTTOM range but does not check the
     * integer read from the style at runtime.
     */
    public final @IntRange(from = GRAVITY_TOP, to = GRAVITY_BOTTOM)
    int                             percentSymbolVerticalGravity;

    /**
     * The style attribute chooses the shape independently of the provider class; STYLE_CIRCLE is
     * taken when the attribute is absent.
     */
    public final @IntRange(from = STYLE_CIRCLE, to = STYLE_RECTANGLE_THEMECRAFT)
    int        appWidgetStyle;

    /**
     * This is 0 when the style sets no settings icon.
     */
    @DrawableRes
    public final int                resIcAppWidgetSettings;

    private AppWidgetTheme(@NonNull Context context,
                           @NonNull Class<? extends CircleBatteryAppWidgetProvider> appWidgetProviderClass) {
        // Classes are compared by identity, not by subclassing, so only the two exact classes get
        // their own styles; every other subclass, including subclasses of those two, gets the flat
        // rectangle style.
        if (appWidgetProviderClass == CircleBatteryAppWidgetProvider.class)
            themeStyle = R.style.mbw_31f102d8__battery_widget_theme__app_widget__circle;
        else if (appWidgetProviderClass == RectangleBatteryAppWidgetProvider.class)
            themeStyle = R.style.mbw_31f102d8__battery_widget_theme__app_widget__rectangle;
        else themeStyle = R.style.mbw_31f102d8__battery_widget_theme__app_widget__flat_rectangle;

        // The array must be recycled after reading, which the finally block below does.
        TypedArray a = context.obtainStyledAttributes(themeStyle, R.styleable.mbw_31f102d8__battery_widget_theme);
        TypedValue value;
        try {
            // Absent integers, booleans and colors take the defaults passed as second arguments.
            appWidgetStyle               = a.getInteger(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__widget_style, STYLE_CIRCLE);
            baseColor                    = a.getColor(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__base_color, 0xFFFFFFFF);
            hasText                      = a.getBoolean(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__has_text, true);
            assetFont                    = a.getString(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__asset_font);
            hasBorder                    = a.getBoolean(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__has_border, true);
            borderColor                  = a.getColor(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__border_color, 0xFFFFFFFF);
            progressColor                = a.getColor(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__progress_color, 0xFFFFFFFF);
            percentSymbolVerticalGravity = a.getInteger(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__percent_symbol__vertical_gravity, GRAVITY_TOP);
            hasBackground                = a.getBoolean(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__has_background, true);
            backgroundColor              = a.getColor(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__background_color, 0xFF000000);
            supportRangeOfBackgroundColors = a.getBoolean(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__support__range_of_background_colors, false);
            backgroundShadowColor        = a.getColor(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__background_shadow_color, 0x000000);

            // The raw value is peeked so that its type decides how it is read; the same two-way
            // read repeats for each ratio below.
            value = a.peekValue(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__top_cap_width);
            switch (value.type) {
                case TypedValue.TYPE_FLOAT: topCapWidthRatio = value.getFloat(); break;
                // Any type other than float is decoded as a fraction with base 1 and parent base
                // 0.
                default:                    topCapWidthRatio = value.getFraction(1.0f, 0.0f);
            }//end switch

            value = a.peekValue(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__top_cap_height);
            switch (value.type) {
                case TypedValue.TYPE_FLOAT: topCapHeightRatio = value.getFloat(); break;
                default:                    topCapHeightRatio = value.getFraction(1.0f, 0.0f);
            }//end switch

            // The text size and its maximum are separate attributes, each read as a ratio.
            value = a.peekValue(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__text_size);
            switch (value.type) {
                case TypedValue.TYPE_FLOAT: textSizeRatio = value.getFloat(); break;
                default:                    textSizeRatio = value.getFraction(1.0f, 0.0f);
            }//end switch

            value = a.peekValue(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__text_stroke_ratio);
            switch (value.type) {
                case TypedValue.TYPE_FLOAT: textStrokeRatio = value.getFloat(); break;
                default:                    textStrokeRatio = value.getFraction(1.0f, 0.0f);
            }//end switch

            value = a.peekValue(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__text_size__max);
            switch (value.type) {
                case TypedValue.TYPE_FLOAT: textSizeRatioMax = value.getFloat(); break;
                default:                    textSizeRatioMax = value.getFraction(1.0f, 0.0f);
            }//end switch

            value = a.peekValue(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__font_dx);
            switch (value.type) {
                case TypedValue.TYPE_FLOAT: fontDx = value.getFloat(); break;
                default:                    fontDx = value.getFraction(1.0f, 0.0f);
            }//end switch

            value = a.peekValue(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__font_dy);
            switch (value.type) {
                case TypedValue.TYPE_FLOAT: fontDy = value.getFloat(); break;
                default:                    fontDy = value.getFraction(1.0f, 0.0f);
            }//end switch

            value = a.peekValue(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__border_size);
            switch (value.type) {
                case TypedValue.TYPE_FLOAT: borderSizeRatio = value.getFloat(); break;
                default:                    borderSizeRatio = value.getFraction(1.0f, 0.0f);
            }//end switch

            value = a.peekValue(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__border_size__max);
            switch (value.type) {
                case TypedValue.TYPE_FLOAT: borderSizeRatioMax = value.getFloat(); break;
                default:                    borderSizeRatioMax = value.getFraction(1.0f, 0.0f);
            }//end switch

            value = a.peekValue(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__progress_size);
            switch (value.type) {
                case TypedValue.TYPE_FLOAT: progressSizeRatio = value.getFloat(); break;
                default:                    progressSizeRatio = value.getFraction(1.0f, 0.0f);
            }//end switch

            value = a.peekValue(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__progress_size__max);
            switch (value.type) {
                case TypedValue.TYPE_FLOAT: progressSizeRatioMax = value.getFloat(); break;
                default:                    progressSizeRatioMax = value.getFraction(1.0f, 0.0f);
            }//end switch

            value = a.peekValue(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__border_and_progress_padding);
            switch (value.type) {
                case TypedValue.TYPE_FLOAT: borderAndProgressPaddingRatio = value.getFloat(); break;
                default:                    borderAndProgressPaddingRatio = value.getFraction(1.0f, 0.0f);
            }//end switch

            value = a.peekValue(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__background_padding);
            switch (value.type) {
                case TypedValue.TYPE_FLOAT: backgroundPaddingRatio = value.getFloat(); break;
                default:                    backgroundPaddingRatio = value.getFraction(1.0f, 0.0f);
            }//end switch

            // A resource ID of 0 is the fallback when the style sets no icon.
            resIcAppWidgetSettings       = a.getResourceId(R.styleable.mbw_31f102d8__battery_widget_theme_mbw_31f102d8__icon__app_widget_settings, 0);
        } finally {
            // Running in finally returns the array to the framework even when one of the reads
            // above throws.
            a.recycle();
        }//end try-finally
    }//constructor()
}//AppWidgetTheme
