/*
 * Loads the weather app widget's visual themes from Android resources. getThemes reads an array
 * resource of style ids once, wraps each id in an AppWidgetTheme holding the style id and a color
 * scheme, and caches the array in a static field for later calls. A caller then passes a Context
 * to parseThemeData, which reads that style's attributes into a new ThemeData: colors, font shadow
 * settings, two font lists with per-font offsets, and drawable ids for icons and images. ThemeData
 * also fills lookup maps from weather condition icon ids to those drawables, and its two getters
 * query them, returning 0 for an unknown id.
 */
package com.pririrex.libs.app_widgets.weather.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.text.TextUtils;

import com.pririrex.libs.app_widgets.weather.R;
import com.pririrex.libs.commons.Themes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pairs one widget style resource with its color scheme. The full attribute set is parsed only
 * when parseThemeData is called, not when getThemes builds the list.
 */
public class AppWidgetTheme {

    /**
     * Process-wide cache, null until the first getThemes call completes. It is built from whatever
     * Context that first call passes, and later calls reuse it without reading resources again.
     */
    private static AppWidgetTheme[] mThemes;
    /**
     * Style resource id this theme was built from; each parseThemeData call reads its attributes
     * again from this id.
     */
    private final int mResStyle;

    /**
     * One selectable font: an asset path, an optional display name, and horizontal and vertical
     * offsets taken from the theme's per-font attribute styles. equals compares the asset path
     * alone, so two Fonts with the same path but different names or offsets are equal.
     */
    public static class Font {
        @NonNull
        public final String assetPath;
        @Nullable
        public final CharSequence displayName;
        /**
         * fontDx and fontDy are read with getFloat, defaulting to 0, from the FontAttrs style at
         * this font's position; unlike the shadow values they are not converted as dimensions.
         */
        public final float fontDx;
        public final float fontDy;

        /**
         * Created from assets on the first getTypeface call and then kept for the life of this
         * Font.
         */
        private Typeface typeface;

        /**
         * Private, so Fonts come only from ThemeData's constructor, one per asset path entry.
         */
        private Font(String assetPath, CharSequence displayName, float fontDx, float fontDy) {
            this.assetPath = assetPath;
            this.displayName = displayName;
            this.fontDx = fontDx;
            this.fontDy = fontDy;
        }

        @Override
        public String toString() {
            // Returns the display name, or null when none was set; the asset path is not used as a
            // fallback.
            return displayName != null ? displayName.toString() : null;
        }

        @Override
        public boolean equals(Object o) {
            // Only assetPath takes part in the comparison; name and offsets are ignored, and
            // TextUtils.equals treats two null paths as equal.
            return o instanceof Font
                    ? TextUtils.equals(assetPath, ((Font) o).assetPath)
                    : false;
        }

        /**
         * The first call loads the typeface from the given Context's assets. Later calls return
         * the cached typeface and ignore the Context they pass.
         */
        public Typeface getTypeface(Context context) {
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            }
            return typeface;
        }

    }

    /**
     * Snapshot of one theme style's attributes, all read in the constructor; the fields are final.
     * A drawable field holds 0 when the style does not set it, and the condition lookups then
     * return 0 as well.
     */
    public static class ThemeData {
        public final boolean supportChangingIconFilterColor;
        public final int defaultIconColor;
        public final int backgroundColor;
        @NonNull
        public final List<Font> fonts;
        @NonNull
        public final List<Font> temperatureFonts;
        public final int defaultFontIndex;
        public final int defaultTemperatureFontIndex;
        public final int fontShadowColor;
        public final float fontShadowDx;
        public final float fontShadowDy;
        /**
         * The shadow offsets and radius are read with getDimension, so they are already converted
         * to pixels for the Context's display metrics; all three default to 0.
         */
        public final float fontShadowRadius;

        @DrawableRes
        public final int resIcFahrenheit;
        @DrawableRes
        public final int resIcCelsius;
        @DrawableRes
        public final int resIcHumidity;
        @DrawableRes
        public final int resIcSunrise;
        @DrawableRes
        public final int resIcSunset;
        @DrawableRes
        public final int resIcWind;
        @DrawableRes
        public final int resIcThermometer_0pct;
        @DrawableRes
        public final int resIcThermometer_50pct;
        @DrawableRes
        public final int resIcThermometer_80pct;
        @DrawableRes
        public final int resIcWeatherConditionClearNight;
        @DrawableRes
        public final int resIcWeatherConditionCloudyRain;
        @DrawableRes
        public final int resIcWeatherConditionFogCloud;
        @DrawableRes
        public final int resIcWeatherConditionFogCloudDay;
        @DrawableRes
        public final int resIcWeatherConditionFogCloudNight;
        @DrawableRes
        public final int resIcWeatherConditionFogDay;
        @DrawableRes
        public final int resIcWeatherConditionFogNight;
        @DrawableRes
        public final int resIcWeatherConditionLightning;
        @DrawableRes
        public final int resIcWeatherConditionLightningNight;
        @DrawableRes
        public final int resIcWeatherConditionNight;
        @DrawableRes
        public final int resIcWeatherConditionPartlyCloudy;
        @DrawableRes
        public final int resIcWeatherConditionPartlyCloudyNight;
        @DrawableRes
        public final int resIcWeatherConditionRain;
        @DrawableRes
        public final int resIcWeatherConditionRainDrops;
        @DrawableRes
        public final int resIcWeatherConditionRainyNight;
        @DrawableRes
        public final int resIcWeatherConditionSnowCloud;
        @DrawableRes
        public final int resIcWeatherConditionSnowNight;
        @DrawableRes
        public final int resIcWeatherConditionSnowSun;
        @DrawableRes
        public final int resIcWeatherConditionSunny;

        @DrawableRes
        public final int resImgWeatherConditionClearNight;
        @DrawableRes
        public final int resImgWeatherConditionCloudyRain;
        @DrawableRes
        public final int resImgWeatherConditionFogCloud;
        @DrawableRes
        public final int resImgWeatherConditionFogCloudDay;
        @DrawableRes
        public final int resImgWeatherConditionFogCloudNight;
        @DrawableRes
        public final int resImgWeatherConditionFogDay;
        @DrawableRes
        public final int resImgWeatherConditionFogNight;
        @DrawableRes
        public final int resImgWeatherConditionLightning;
        @DrawableRes
        public final int resImgWeatherConditionLightningNight;
        @DrawableRes
        public final int resImgWeatherConditionNight;
        @DrawableRes
        public final int resImgWeatherConditionPartlyCloudy;
        @DrawableRes
        public final int resImgWeatherConditionPartlyCloudyNight;
        @DrawableRes
        public final int resImgWeatherConditionRain;
        @DrawableRes
        public final int resImgWeatherConditionRainDrops;
        @DrawableRes
        public final int resImgWeatherConditionRainyNight;
        @DrawableRes
        public final int resImgWeatherConditionSnowCloud;
        @DrawableRes
        public final int resImgWeatherConditionSnowNight;
        @DrawableRes
        public final int resImgWeatherConditionSnowSun;
        @DrawableRes
        public final int resImgWeatherConditionSunny;

        /**
         * Both maps are keyed by condition icon id and are filled at the end of the constructor,
         * after every drawable field is set. Several ids share one drawable.
         */
        private final Map<String, Integer> mMapWeatherConditionIcons = new HashMap<>();
        private final Map<String, Integer> mMapWeatherConditionImages = new HashMap<>();

        private ThemeData(@NonNull Context context, @StyleRes int resStyle) {
            // Attributes are read from the given style resource. Any attribute the style leaves
            // out takes the default passed in its own call below.
            final TypedArray typedArray = context.obtainStyledAttributes(
                    resStyle, R.styleable.Nw_WeatherAppWidget__Theme);
            // The background defaults to opaque black, while the icon and shadow colors default to
            // transparent, so an unset shadow color gives no visible shadow.
            backgroundColor = typedArray.getColor(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__bgr_color,
                    Color.BLACK
            );
            defaultIconColor = typedArray.getColor(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__default_icon_color,
                    Color.TRANSPARENT
            );
            supportChangingIconFilterColor = typedArray.getBoolean(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__support_changing_icon_filter_color,
                    false
            );
            // Both default indices are plain integers defaulting to 0. Nothing here checks that
            // they fall inside the font lists built below.
            defaultFontIndex = typedArray.getInt(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__font_default_index,
                    0
            );
            defaultTemperatureFontIndex = typedArray.getInt(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__temperature_font_default_index,
                    0
            );
            fontShadowColor = typedArray.getColor(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__font__shadow_color,
                    Color.TRANSPARENT
            );
            fontShadowDx = typedArray.getDimension(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__font__shadow_dx, 0);
            fontShadowDy = typedArray.getDimension(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__font__shadow_dy, 0);
            fontShadowRadius = typedArray.getDimension(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__font__shadow_radius, 0);
            // The two lists and the three id arrays below are aligned by index: index 0 describes
            // the general fonts and index 1 the temperature fonts, so one loop fills both. Adding
            // a third font group needs a matching entry in all of them.
            fonts = new ArrayList<>();
            temperatureFonts = new ArrayList<>();
            final List<List<Font>> listOfFonts = new ArrayList<>();
            listOfFonts.add(fonts);
            listOfFonts.add(temperatureFonts);

            final int[] fontAssetPathIds = new int [] {
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__fonts,
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__temperature_fonts
            };
            final int[] fontNameIds = new int [] {
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__font_names,
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__temperature_font_names
            };
            final int[] fontAttrsIds = new int [] {
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__font_attrs_array,
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__temperature_font_attrs_array
            };

            // Runs once per font group. Example: with paths [a, b] and an attribute array whose
            // second entry is 0, font a gets its style's dx and dy, and font b gets 0 and 0.
            for (int i = 0; i < listOfFonts.size(); i++) {
                // Asset paths and display names are paired by position, and the paths array alone
                // sets how many fonts the list gets.
                final CharSequence[] fontAssetPaths = typedArray.getTextArray(fontAssetPathIds[i]);
                final CharSequence[] fontNames = typedArray.getTextArray(fontNameIds[i]);
                // The optional attribute array holds, for each font position, a style id carrying
                // that font's dx and dy. A 0 result means the theme sets no such array, and every
                // font in the group keeps zero offsets.
                final int resArrayFontAttrs = typedArray.getResourceId(fontAttrsIds[i], 0);
                final TypedArray fontAttrsArray;
                if (resArrayFontAttrs != 0) {
                    fontAttrsArray = context.getResources().obtainTypedArray(resArrayFontAttrs);
                } else {
                    fontAttrsArray = null;
                }
                // The finally block recycles the per-group TypedArray even if building a Font
                // throws partway through the group.
                try {
                    for (int fontIndex = 0;
                         fontIndex < fontAssetPaths.length; fontIndex++) {

                        float fontDx = 0f;
                        float fontDy = 0f;
                        if (fontAttrsArray != null) {
                            // A 0 entry at this position leaves this font's offsets at 0.
                            int id = fontAttrsArray.getResourceId(fontIndex, 0);
                            if (id != 0) {
                                // Each font's style is read into its own TypedArray, which is
                                // recycled as soon as its two floats have been taken.
                                TypedArray fontAttrs = context.obtainStyledAttributes(id,
                                        R.styleable.Nw_WeatherAppWidget_FontAttrs);
                                fontDx = fontAttrs.getFloat(
                                        R.styleable.Nw_WeatherAppWidget_FontAttrs_nw__weather_app_widget__font__dx,
                                        0
                                );
                                fontDy = fontAttrs.getFloat(
                                        R.styleable.Nw_WeatherAppWidget_FontAttrs_nw__weather_app_widget__font__dy,
                                        0
                                );
                                fontAttrs.recycle();
                            }
                        }

                        // listOfFonts.get(i) is the same object as fonts or temperatureFonts, so
                        // adding here fills the public final fields.
                        listOfFonts.get(i).add(
                                new Font(
                                        fontAssetPaths[fontIndex].toString(),
                                        fontNames[fontIndex],
                                        fontDx,
                                        fontDy
                                )
                        );
                    }
                } finally {
                    if (fontAttrsArray != null) {
                        fontAttrsArray.recycle();
                    }
                }
            }


            // Image and icon drawable ids default to 0 when the style omits them. All of them must
            // be assigned before the maps are filled below, because put stores the value the field
            // holds at that moment.
            resImgWeatherConditionClearNight = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__clear_night,
                    0
            );
            resImgWeatherConditionCloudyRain = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__cloudy_rain,
                    0
            );
            resImgWeatherConditionFogCloud = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__fog_cloud,
                    0
            );
            resImgWeatherConditionFogCloudDay = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__fog_cloud_day,
                    0
            );
            resImgWeatherConditionFogCloudNight = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__fog_cloud_night,
                    0
            );
            resImgWeatherConditionFogDay = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__fog_day,
                    0
            );
            resImgWeatherConditionFogNight = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__fog_night,
                    0
            );
            resImgWeatherConditionLightning = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__lightning,
                    0
            );
            resImgWeatherConditionLightningNight = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__lightning_night,
                    0
            );
            resImgWeatherConditionNight = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__night,
                    0
            );
            resImgWeatherConditionPartlyCloudy = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__partly_cloudy,
                    0
            );
            resImgWeatherConditionPartlyCloudyNight = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__partly_cloudy_night,
                    0
            );
            resImgWeatherConditionRain = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__rain,
                    0
            );
            resImgWeatherConditionRainDrops = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__rain_drops,
                    0
            );
            resImgWeatherConditionRainyNight = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__rainy_night,
                    0
            );
            resImgWeatherConditionSnowCloud = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__snow_cloud,
                    0
            );
            resImgWeatherConditionSnowNight = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__snow_night,
                    0
            );
            resImgWeatherConditionSnowSun = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__snow_sun,
                    0
            );
            resImgWeatherConditionSunny = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__image__weather_condition__sunny,
                    0
            );

            // Icon ids below cover temperature units, humidity, sunrise, sunset, thermometer
            // levels and wind, followed by the weather condition icons that the icon map uses.
            resIcCelsius = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__celsius,
                    0
            );
            resIcFahrenheit = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__fahrenheit,
                    0
            );
            resIcHumidity = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__humidity,
                    0
            );
            resIcSunrise = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__sunrise,
                    0
            );
            resIcSunset = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__sunset,
                    0
            );
            resIcThermometer_0pct = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__thermometer_0pct,
                    0
            );
            resIcThermometer_50pct = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__thermometer_50pct,
                    0
            );
            resIcThermometer_80pct = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__thermometer_80pct,
                    0
            );
            resIcWeatherConditionClearNight = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__clear_night,
                    0
            );
            resIcWeatherConditionCloudyRain = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__cloudy_rain,
                    0
            );
            resIcWeatherConditionFogCloud = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__fog_cloud,
                    0
            );
            resIcWeatherConditionFogCloudDay = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__fog_cloud_day,
                    0
            );
            resIcWeatherConditionFogCloudNight = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__fog_cloud_night,
                    0
            );
            resIcWeatherConditionFogDay = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__fog_day,
                    0
            );
            resIcWeatherConditionFogNight = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__fog_night,
                    0
            );
            resIcWeatherConditionLightning = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__lightning,
                    0
            );
            resIcWeatherConditionLightningNight = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__lightning_night,
                    0
            );
            resIcWeatherConditionNight = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__night,
                    0
            );
            resIcWeatherConditionPartlyCloudy = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__partly_cloudy,
                    0
            );
            resIcWeatherConditionPartlyCloudyNight = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__partly_cloudy_night,
                    0
            );
            resIcWeatherConditionRain = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__rain,
                    0
            );
            resIcWeatherConditionRainDrops = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__rain_drops,
                    0
            );
            resIcWeatherConditionRainyNight = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__rainy_night,
                    0
            );
            resIcWeatherConditionSnowCloud = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__snow_cloud,
                    0
            );
            resIcWeatherConditionSnowNight = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__snow_night,
                    0
            );
            resIcWeatherConditionSnowSun = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__snow_sun,
                    0
            );
            resIcWeatherConditionSunny = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__weather_condition__sunny,
                    0
            );
            resIcWind = typedArray.getResourceId(
                    R.styleable.Nw_WeatherAppWidget__Theme_nw__weather_app_widget__icon__wind,
                    0
            );
            // Recycled after the last attribute read; no typedArray access may follow this line.
            typedArray.recycle();

            // Maps weather condition icon ids ("01d" = day, "01n" = night) to icons and images
            mMapWeatherConditionIcons.put("01d", resIcWeatherConditionSunny);
            mMapWeatherConditionImages.put("01d", resImgWeatherConditionSunny);
            mMapWeatherConditionIcons.put("01n", resIcWeatherConditionClearNight);
            mMapWeatherConditionImages.put("01n", resImgWeatherConditionClearNight);
            // Codes may share drawables: 02 and 03 both map to the partly cloudy pair, 04 to the
            // fog-cloud drawables, 50 to the plain fog ones, and 09n and 10n both map to the rainy
            // night drawables.
            mMapWeatherConditionIcons.put("02d", resIcWeatherConditionPartlyCloudy);
            mMapWeatherConditionImages.put("02d", resImgWeatherConditionPartlyCloudy);
            mMapWeatherConditionIcons.put("02n", resIcWeatherConditionPartlyCloudyNight);
            mMapWeatherConditionImages.put("02n", resImgWeatherConditionPartlyCloudyNight);
            mMapWeatherConditionIcons.put("03d", resIcWeatherConditionPartlyCloudy);
            mMapWeatherConditionImages.put("03d", resImgWeatherConditionPartlyCloudy);
            mMapWeatherConditionIcons.put("03n", resIcWeatherConditionPartlyCloudyNight);
            mMapWeatherConditionImages.put("03n", resImgWeatherConditionPartlyCloudyNight);
            mMapWeatherConditionIcons.put("04d", resIcWeatherConditionFogCloudDay);
            mMapWeatherConditionImages.put("04d", resImgWeatherConditionFogCloudDay);
            mMapWeatherConditionIcons.put("04n", resIcWeatherConditionFogCloudNight);
            mMapWeatherConditionImages.put("04n", resImgWeatherConditionFogCloudNight);
            mMapWeatherConditionIcons.put("09d", resIcWeatherConditionCloudyRain);
            mMapWeatherConditionImages.put("09d", resImgWeatherConditionCloudyRain);
            mMapWeatherConditionIcons.put("09n", resIcWeatherConditionRainyNight);
            mMapWeatherConditionImages.put("09n", resImgWeatherConditionRainyNight);
            mMapWeatherConditionIcons.put("10d", resIcWeatherConditionRain);
            mMapWeatherConditionImages.put("10d", resImgWeatherConditionRain);
            mMapWeatherConditionIcons.put("10n", resIcWeatherConditionRainyNight);
            mMapWeatherConditionImages.put("10n", resImgWeatherConditionRainyNight);
            mMapWeatherConditionIcons.put("11d", resIcWeatherConditionLightning);
            mMapWeatherConditionImages.put("11d", resImgWeatherConditionLightning);
            mMapWeatherConditionIcons.put("11n", resIcWeatherConditionLightningNight);
            mMapWeatherConditionImages.put("11n", resImgWeatherConditionLightningNight);
            mMapWeatherConditionIcons.put("13d", resIcWeatherConditionSnowSun);
            mMapWeatherConditionImages.put("13d", resImgWeatherConditionSnowSun);
            mMapWeatherConditionIcons.put("13n", resIcWeatherConditionSnowNight);
            mMapWeatherConditionImages.put("13n", resImgWeatherConditionSnowNight);
            mMapWeatherConditionIcons.put("50d", resIcWeatherConditionFogDay);
            mMapWeatherConditionImages.put("50d", resImgWeatherConditionFogDay);
            mMapWeatherConditionIcons.put("50n", resIcWeatherConditionFogNight);
            mMapWeatherConditionImages.put("50n", resImgWeatherConditionFogNight);

        }

        /**
         * Looks up the icon map. Example: "03n" gives resIcWeatherConditionPartlyCloudyNight,
         * while an unknown or null id gives 0. A known id whose icon the theme did not set also
         * gives 0, so callers cannot tell these cases apart.
         */
        @DrawableRes
        public int getResIcWeatherCondition(String iconId) {
            Integer result = mMapWeatherConditionIcons.get(iconId);
            return result != null ? result : 0;
        }

        /**
         * Same lookup against the image map. Example: "09d" gives
         * resImgWeatherConditionCloudyRain, and an unknown id gives 0.
         */
        @DrawableRes
        public int getResImgWeatherCondition(String iconId) {
            Integer result = mMapWeatherConditionImages.get(iconId);
            return result != null ? result : 0;
        }

    }

    /**
     * Color scheme taken from Themes for this style at construction, so it is available as soon as
     * getThemes returns, without calling parseThemeData.
     */
    public final Themes.ColorScheme colorScheme;

    /**
     * Private, so instances come only from getThemes, one per entry of the theme array resource.
     */
    private AppWidgetTheme(@NonNull Context context, @StyleRes int resStyle) {
        colorScheme = Themes.ColorScheme.getColorScheme(context, resStyle);
        mResStyle = resStyle;
    }

    /**
     * Builds a new ThemeData on every call, reading every attribute again and creating fresh Font
     * objects whose typefaces are not loaded yet. Nothing is cached between calls.
     */
    @NonNull
    public ThemeData parseThemeData(@NonNull Context context) {
        return new ThemeData(context, mResStyle);
    }

    /**
     * Returns the cached array when it exists. Otherwise it reads the theme array resource, builds
     * one AppWidgetTheme per entry in resource order, and stores the result before returning it.
     * The caller receives the cached array itself, so writing into it changes what later callers
     * see.
     */
    @NonNull
    public static AppWidgetTheme[] getThemes(@NonNull Context context) {
        AppWidgetTheme[] result;
        // A filled cache is returned without taking the lock.
        if (mThemes != null) {
            result = mThemes;
        } else {
            // Reading the resource and building the themes happen under the class lock.
            synchronized (AppWidgetTheme.class) {
                final TypedArray themes = context.getResources()
                        .obtainTypedArray(R.array.nw__weather_app_widget__app_widget_themes);
                try {
                    result = new AppWidgetTheme[themes.length()];
                    for (int i = 0; i < result.length; i++) {
                        // An entry that is not a resource reference yields style id 0, which is
                        // passed on to the constructor unchanged.
                        int resStyle = themes.getResourceId(i, 0);
                        result[i] = new AppWidgetTheme(context, resStyle);
                    }
                    // The cache is assigned only after every entry is built, so if building
                    // throws, mThemes stays null and the next call tries again.
                    mThemes = result;
                } finally {
                    // The resource TypedArray is recycled whether or not building succeeds.
                    themes.recycle();
                }
            }
        }

        return result;
    }

}
