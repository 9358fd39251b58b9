/*
 * Keeps the settings of weather app widgets in their own settings database and builds the
 * OpenWeatherMap request addresses the widgets need. Each accessor in AppWidgets reads or writes a
 * single key through SimpleSettings, passing CLASS so that the value lands in this provider's
 * database file. Keys for a single widget embed its ID, so getCpoToDeleteSettings can match all of
 * that widget's keys with one prefix pattern. The measurement system and wind speed have no widget
 * ID, so they are shared by every widget. OpenWeatherMap resolves its base address again on each
 * call, and the two endpoint builders then add a path and query parameters to it.
 */
package com.pririrex.libs.app_widgets.weather.utils;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;
import bratania.android.simpleprovider.utils.CPOBuilder;

import java.util.Calendar;

/** This class provides constants for library settings database thing. */
public final class LibSettings extends SimpleSettingsProvider {

    /**
     * Every SimpleSettings call in this file passes this class, which selects the store that this
     * provider backs.
     */
    private static final Class<? extends SimpleSettingsProvider> CLASS = LibSettings.class;

    /**
     * This value is part of the database file name, so changing it makes the provider open a
     * different file, and values stored before the change are no longer read.
     */
    public static final String UID = "3de48709-aa4a-4b07-8f7f-f3a76b854a66";
    public static final String LIB_CODE_NAME = "weather-app-widget";

    @Override
    protected String getDatabaseFileName() {
        // The name comes out as "weather-app-widget.lib-settings.", then the UID, then ".sqlite".
        return LIB_CODE_NAME + ".lib-settings." + UID + ".sqlite";
    }//getDatabaseFileName()

    /** This class provides settings of all app-widgets. */
    public static final class AppWidgets {

        /**
         * Keys for a single widget are built as prefix, widget ID and key name, so widget 17's
         * city becomes "app_widgets.17.city_id". Shared keys leave out the ID, as in
         * "app_widgets.measurement_system".
         */
        private static final String KEY_PREFIX = "app_widgets";

        /** This key is referenced to the city ID. */
        private static final String KEY_CITY_ID = "city_id";

        /**
         * This key is referenced to either auto-find the closest one or use the value of {@link #KEY_CITY_ID}.
         */
        private static final String KEY_AUTO_FIND_CITY = "auto_find_city";

        private static final String KEY_MEASUREMENT_SYSTEM = "measurement_system";

        private static final String KEY_WIND_SPEED = "wind_speed";

        private static final String KEY_SHOW_HEADER = "show_header";

        private static final String KEY_SHOW_PRESSURE_HUMIDITY_WIND = "show_pressure_humidity_wind";

        private static final String KEY_SHOW_5_DAY_FORECAST = "show_5_days_forecast";

        private static final String KEY_SHOW_SUNRISE_SUNSET = "show_sunrise_sunset";

        private static final String KEY_SHOW_TEXT_SHADOW = "show_text_shadow";

        private static final String KEY_SHOW_BACKGROUND = "show_background";

        private static final String KEY_BACKGROUND_TRANSPARENCY = "background_transparency";

        private static final String KEY_THEME_INDEX = "theme_index";

        private static final String KEY_TEMPERATURE_FONT_INDEX = "temperature_font_index";

        private static final String KEY_NORMAL_FONT_INDEX = "normal_font_index";

        private static final String KEY_OPEN_SETTINGS_ON_TAP = "open_settings_on_tap";

        private static final String KEY_WEATHER_ICON_FILTER_COLOR = "weather_icon_filter_color";

        private AppWidgets() {
        }//AppWidgets

        /**
         * This stores the city only. Whether the city is used or looked up automatically depends
         * on the separate auto-find flag.
         */
        public static void setCityId(Context context, int appWidgetId, long cityId) {
            SimpleSettings.setValue(context, CLASS, KEY_PREFIX + "." + appWidgetId + "." + KEY_CITY_ID,
                    cityId);
        }//setCityId()

        /**
         * Returns -1 while no city has been stored for this widget, so callers can tell the value
         * is unset.
         */
        public static long getCityId(Context context, int appWidgetId) {
            return SimpleSettings.getLong(context, CLASS,
                    KEY_PREFIX + "." + appWidgetId + "." + KEY_CITY_ID, -1);
        }//getCityId()

        public static void setUseAutoFindCity(Context context, int appWidgetId,
                                              boolean useAutoFindCity) {
            SimpleSettings.setValue(context, CLASS,
                    KEY_PREFIX + "." + appWidgetId + "." + KEY_AUTO_FIND_CITY, useAutoFindCity);
        }//setUseAutoFindCity()

        /**
         * Defaults to true, so a new widget finds the city automatically until the flag is set to
         * false.
         */
        public static boolean isUsingAutoFindCity(Context context, int appWidgetId) {
            return SimpleSettings.getBoolean(context, CLASS,
                    KEY_PREFIX + "." + appWidgetId + "." + KEY_AUTO_FIND_CITY, true);
        }//isUsingAutoFindCity()

        /**
         * The setting is shared by all widgets and is stored as the enum ordinal. Reordering or
         * inserting constants in MeasurementSystem changes how values already saved are read back.
         */
        public static void setMeasurementSystem(Context context, MeasurementSystem measurementSystem) {
            SimpleSettings.setValue(context, CLASS, KEY_PREFIX + "." + KEY_MEASUREMENT_SYSTEM,
                    measurementSystem.ordinal());
        }//setMeasurementSystem()

        public static MeasurementSystem getMeasurementSystem(Context context) {
            int index = SimpleSettings.getInt(context, CLASS, KEY_PREFIX + "." + KEY_MEASUREMENT_SYSTEM, 0);
            // An index that is out of range falls back to 0 (IMPERIAL), for example when more
            // constants existed at the time the value was saved.
            if (index < 0 || index >= MeasurementSystem.values().length)
                index = 0;
            return MeasurementSystem.values()[index];
        }//getMeasurementSystem()

        /**
         * Like the measurement system, this setting is shared and stored as an ordinal.
         */
        public static void setWindSpeed(Context context, WindSpeed windSpeed) {
            SimpleSettings.setValue(context, CLASS, KEY_PREFIX + "." + KEY_WIND_SPEED,
                    windSpeed.ordinal());
        }//setWindSpeed()

        public static WindSpeed getWindSpeed(Context context) {
            int index = SimpleSettings.getInt(context, CLASS, KEY_PREFIX + "." + KEY_WIND_SPEED, 0);
            // An index that is out of range falls back to 0, which is MILES_PER_HOUR.
            if (index < 0 || index >= WindSpeed.values().length)
                index = 0;
            return WindSpeed.values()[index];
        }//getWindSpeed()

        public static void setShowHeader(Context context, int appWidgetId, boolean visible) {
            SimpleSettings.setValue(context, CLASS,
                    KEY_PREFIX + "." + appWidgetId + "." + KEY_SHOW_HEADER, visible);
        }//setShowHeader()

        /**
         * Defaults to true, as do the pressure, forecast and sunrise flags below, so each of these
         * sections shows on a new widget.
         */
        public static boolean isShowingHeader(Context context, int appWidgetId) {
            return SimpleSettings.getBoolean(context, CLASS,
                    KEY_PREFIX + "." + appWidgetId + "." + KEY_SHOW_HEADER, true);
        }//isShowingHeader()

        public static void setShowPressureHumidityWind(Context context, int appWidgetId,
                                                       boolean visible) {
            SimpleSettings.setValue(context, CLASS,
                    KEY_PREFIX + "." + appWidgetId + "." + KEY_SHOW_PRESSURE_HUMIDITY_WIND,
                    visible);
        }//setShowPressureHumidityWind()

        public static boolean isShowingPressureHumidityWind(Context context, int appWidgetId) {
            return SimpleSettings.getBoolean(context, CLASS,
                    KEY_PREFIX + "." + appWidgetId + "." + KEY_SHOW_PRESSURE_HUMIDITY_WIND, true);
        }//isShowingPressureHumidityWind()

        public static void setShow5dayForecast(Context context, int appWidgetId, boolean visible) {
            SimpleSettings.setValue(context, CLASS,
                    KEY_PREFIX + "." + appWidgetId + "." + KEY_SHOW_5_DAY_FORECAST, visible);
        }//setShow5dayForecast()

        public static boolean isShowing5dayForecast(Context context, int appWidgetId) {
            return SimpleSettings.getBoolean(context, CLASS,
                    KEY_PREFIX + "." + appWidgetId + "." + KEY_SHOW_5_DAY_FORECAST, true);
        }//isShowing5dayForecast()

        public static void setShowSunriseSunset(Context context, int appWidgetId, boolean visible) {
            SimpleSettings.setValue(context, CLASS,
                    KEY_PREFIX + "." + appWidgetId + "." + KEY_SHOW_SUNRISE_SUNSET, visible);
        }//setShowSunriseSunset()

        public static boolean isShowingSunriseSunset(Context context, int appWidgetId) {
            return SimpleSettings.getBoolean(context, CLASS,
                    KEY_PREFIX + "." + appWidgetId + "." + KEY_SHOW_SUNRISE_SUNSET, true);
        }//isShowingSunriseSunset()

        public static void setShowTextShadow(Context context, int appWidgetId, boolean visible) {
            SimpleSettings.setValue(context, CLASS,
                    KEY_PREFIX + "." + appWidgetId + "." + KEY_SHOW_TEXT_SHADOW, visible);
        }//setShowTextShadow()

        /**
         * Unlike the other visibility flags, the default comes from the caller, so an unset widget
         * follows whatever the caller passes in.
         */
        public static boolean isShowingTextShadow(Context context, int appWidgetId,
                                                  boolean defaultValue) {
            return SimpleSettings.getBoolean(context, CLASS,
                    KEY_PREFIX + "." + appWidgetId + "." + KEY_SHOW_TEXT_SHADOW, defaultValue);
        }//isShowingTextShadow()

        public static void setShowBackground(Context context, int appWidgetId, boolean visible) {
            SimpleSettings.setValue(context, CLASS,
                    KEY_PREFIX + "." + appWidgetId + "." + KEY_SHOW_BACKGROUND, visible);
        }//setShowBackground()

        /**
         * Defaults to false, the only visibility flag here that is off until it is set.
         */
        public static boolean isShowingBackground(Context context, int appWidgetId) {
            return SimpleSettings.getBoolean(context, CLASS,
                    KEY_PREFIX + "." + appWidgetId + "." + KEY_SHOW_BACKGROUND, false);
        }//isShowingBackground()

        public static void setBackgroundTransparency(Context context, int appWidgetId,
                                                     float value) {
            SimpleSettings.setValue(context, CLASS,
                    KEY_PREFIX + "." + appWidgetId + "." + KEY_BACKGROUND_TRANSPARENCY, value);
        }//setBackgroundTransparency()

        /**
         * Defaults to 0.2 when the widget has no stored value. The setter does not limit the
         * range.
         */
        public static float getBackgroundTransparency(Context context, int appWidgetId) {
            return SimpleSettings.getFloat(context, CLASS,
                    KEY_PREFIX + "." + appWidgetId + "." + KEY_BACKGROUND_TRANSPARENCY, .2f);
        }//getBackgroundTransparency()

        public static void setThemeIndex(Context context, int appWidgetId, int themeIndex) {
            SimpleSettings.setValue(context, CLASS,
                    KEY_PREFIX + "." + appWidgetId + "." + KEY_THEME_INDEX, themeIndex);
        }//setThemeIndex()

        /**
         * Returns the stored index without checking it. getTheme is the method that guards against
         * indexes outside the array.
         */
        public static int getThemeIndex(Context context, int appWidgetId) {
            return SimpleSettings.getInt(context, CLASS,
                    KEY_PREFIX + "." + appWidgetId + "." + KEY_THEME_INDEX, 0);
        }//getThemeIndex()

        public static AppWidgetTheme getTheme(Context context, int appWidgetId) {
            final AppWidgetTheme[] themes = AppWidgetTheme.getThemes(context);
            final int themeIndex = getThemeIndex(context, appWidgetId);
            // An index outside the array, such as 5 when there are three themes, gives the first
            // theme. This relies on getThemes returning at least one theme.
            return (themeIndex >= 0 && themeIndex < themes.length ? themes[themeIndex] : themes[0]);
        }//getTheme()

        public static void setTemperatureFontIndex(Context context, int appWidgetId, int index) {
            SimpleSettings.setValue(context, CLASS,
                    KEY_PREFIX + "." + appWidgetId + "." + KEY_TEMPERATURE_FONT_INDEX, index);
        }//setTemperatureFontIndex()

        /**
         * The caller supplies the default, and the index is returned without a range check.
         */
        public static int getTemperatureFontIndex(Context context, int appWidgetId,
                                                  int defaultIndex) {
            return SimpleSettings.getInt(context, CLASS,
                    KEY_PREFIX + "." + appWidgetId + "." + KEY_TEMPERATURE_FONT_INDEX, defaultIndex);
        }//getTemperatureFontIndex()

        public static void setNormalFontIndex(Context context, int appWidgetId, int index) {
            SimpleSettings.setValue(context, CLASS,
                    KEY_PREFIX + "." + appWidgetId + "." + KEY_NORMAL_FONT_INDEX, index);
        }//setNormalFontIndex()

        public static int getNormalFontIndex(Context context, int appWidgetId, int defaultIndex) {
            return SimpleSettings.getInt(context, CLASS,
                    KEY_PREFIX + "." + appWidgetId + "." + KEY_NORMAL_FONT_INDEX, defaultIndex);
        }//getNormalFontIndex()

        /**
         * Defaults to true when the widget has no stored value.
         */
        public static boolean getOpenSettingsOnTap(Context context, int appWidgetId) {
            return SimpleSettings.getBoolean(context, CLASS,
                    KEY_PREFIX + "." + appWidgetId + "." + KEY_OPEN_SETTINGS_ON_TAP, true);
        }//getOpenSettingsOnTap()

        public static void setOpenSettingsOnTap(Context context,
                                                int appWidgetId,
                                                boolean flag) {
            SimpleSettings.setValue(context, CLASS,
                    KEY_PREFIX + "." + appWidgetId + "." + KEY_OPEN_SETTINGS_ON_TAP,
                    flag);
        }//setOpenSettingsOnTap()

        /**
         * The color is stored as a plain int, and the caller's default is used while no value is
         * stored for this widget.
         */
        public static int getWeatherIconFilterColor(Context context,
                                                    int appWidgetId,
                                                    int defaultColor) {
            return SimpleSettings.getInt(context, CLASS,
                    KEY_PREFIX + "." + appWidgetId + "." + KEY_WEATHER_ICON_FILTER_COLOR,
                    defaultColor);
        }//getWeatherIconFilterColor()

        public static void setWeatherIconFilterColor(Context context,
                                                     int appWidgetId,
                                                     int color) {
            SimpleSettings.setValue(context, CLASS,
                    KEY_PREFIX + "." + appWidgetId + "." + KEY_WEATHER_ICON_FILTER_COLOR,
                    color);
        }//setWeatherIconFilterColor()

        /**
         * Builds a single delete operation that removes every key of this widget, using the
         * pattern "app_widgets.<id>.%". The trailing dot keeps widget 1 from matching widget 10's
         * keys. The shared measurement system and wind speed keys are left in place. The operation
         * is only returned, so the caller must apply it.
         */
        public static ContentProviderOperation getCpoToDeleteSettings(Context context,
                                                                      int appWidgetId) {
            return CPOBuilder.newDelete(SimpleContract.getContentUri(context, CLASS,
                    SimpleSettings.class))
                    .withSelection("key LIKE '" +
                            KEY_PREFIX + "." + appWidgetId + ".%'", null)
                    .build();
        }//getCpoToDeleteSettings()

        /**
         * Constants are saved by ordinal, so their order is part of the stored data format.
         */
        public enum MeasurementSystem {

            /** Imperial units. */
            IMPERIAL(WindSpeed.MILES_PER_HOUR),

            /** Metric system. */
            METRIC(WindSpeed.KILOMETRES_PER_HOUR, WindSpeed.METERS_PER_SECOND);

            /**
             * Character 0x00b0 is the degree sign, so this gives "°F". The Celsius constant below
             * is built the same way.
             */
            public static final String DEGREE_FAHRENHEIT = (char) 0x00b0 + "F";

            public static final String DEGREE_CELSIUS = (char) 0x00b0 + "C";

            public static final String ATMOSPHERIC_PRESSURE_UNIT = "hPa";

            /**
             * @param kelvin the temperature in Kelvin (K) to convert
             * @return value in degree Celsius (&deg;C)
             */
            public static double kelvinToCelsius(double kelvin) {
                // For example, 300 K gives 26.85 °C.
                return kelvin - 273.15;
            }//kelvinToCelsius()

            /**
             * @param kelvin the temperature in Kelvin (K) to convert
             * @return value in degree Fahrenheit (&deg;F)
             */
            public static double kelvinToFahrenheit(double kelvin) {
                // For example, 273.15 K gives 9 × 273.15 / 5 − 459.67 = 32 °F.
                return 9.0 * kelvin / 5.0 - 459.67;
            }//kelvinToFahrenheit()

            /**
             * @param meters the length in meters (m) to be converted
             * @return value in miles
             */
            public static double metersToMiles(double meters) {
                // One mile is 1609.344 m, so 3218.688 m gives 2 miles.
                return meters / 1609.344;
            }//metersToMiles()

            /**
             * These are the wind speed units listed for each system: one for IMPERIAL, two for
             * METRIC. The array is public and can be changed by callers.
             */
            public final WindSpeed[] windSpeeds;

            MeasurementSystem(WindSpeed... windSpeeds) {
                this.windSpeeds = windSpeeds;
            }//MeasurementSystem()

        }//MeasurementSystem

        /**
         * Like MeasurementSystem, these constants are saved by ordinal.
         */
        public enum WindSpeed {

            /** Miles per hour. */
            MILES_PER_HOUR("mph"),

            /** Kilometres per hour. */
            KILOMETRES_PER_HOUR("kmh"),

            /** Metres per second. */
            METERS_PER_SECOND("m/s");

            public final String displayUnit;

            WindSpeed(String displayUnit) {
                this.displayUnit = displayUnit;
            }//WindSpeed()

            @Override
            public String toString() {
                // String concatenation therefore shows the unit itself, for example "mph" rather
                // than the constant's name.
                return displayUnit;
            }//toString()

        }//WindSpeed

    }//AppWidgets

    /**
     * This class provides some values to connect to OpenWeatherMap.
     */
    public static final class OpenWeatherMap {

        public static final String API_KEY = "YOUR_OPENWEATHERMAP_API_KEY";

        /**
         * The default base address, with the APPID query parameter already added. getWebServiceUri
         * returns it whenever the system property is unset or empty.
         */
        public static final Uri WEB_SERVICE_URI =
                Uri.parse("http://api.openweathermap.org/data/2.5").buildUpon()
                        .appendQueryParameter("APPID", API_KEY)
                        .build();

        /**
         * The same name is used in the literal inside WEB_SERVICE_URI, so both paths send the key
         * under one parameter name.
         */
        public static final String HTTP_PARAM_APPID = "APPID";

        public static final String HTTP_PARAM_ID = "id";

        public static final String HTTP_PARAM_CNT = "cnt";

        /**
         * The system property that points the web service at another server, such as a stand-in
         * on this machine ("http://127.0.0.1:8090/data/2.5"). Without it, the real address is used.
         */
        public static final String PROPERTY_WEB_SERVICE_URI = "openweathermap.uri";

        /**
         * @return the address of {@link #PROPERTY_WEB_SERVICE_URI} with the same APPID, or else
         *         {@link #WEB_SERVICE_URI}.
         */
        public static Uri getWebServiceUri() {
            // The property is read on every call, so setting it at runtime affects later requests
            // without a restart.
            final String uri = System.getProperty(PROPERTY_WEB_SERVICE_URI);
            // An address taken from the property gets the same APPID parameter added, so requests
            // built from either source carry the key.
            return TextUtils.isEmpty(uri) ? WEB_SERVICE_URI : Uri.parse(uri).buildUpon()
                    .appendQueryParameter(HTTP_PARAM_APPID, API_KEY)
                    .build();
        }//getWebServiceUri()

        /** Minimum period between updates of Current Weather. */
        public static final long MIN_PERIOD_CURRENT_WEATHER_UPDATE = 1000/*ms*/ * 60/*s*/ * 10/*m*/;

        /** Minimum period between updates of 5-day Forecast. */
        public static final long MIN_PERIOD_5_DAY_FORECAST_UPDATE = 1000/*ms*/ * 60/*s*/ * 60/*m*/ * 3/*h*/;

        /**
         * @param cityId the city ID.
         * @return the Uri to connect to services.
         */
        public static final Uri buildCurrentWeatherUri(long cityId) {
            // Adds "weather" after the base path, for example
            // ".../data/2.5/weather?APPID=…&id=42". The APPID parameter stays ahead of id.
            return getWebServiceUri().buildUpon()
                    .appendPath("weather")
                    .appendQueryParameter(HTTP_PARAM_ID, Long.toString(cityId))
                    .build();
        }//buildCurrentWeatherUri()

        public static final Uri build5dayForecastUri(long cityId) {
            // Adds "forecast/daily" and asks for five entries through cnt=5, along with the city
            // ID.
            return getWebServiceUri().buildUpon()
                    .appendPath("forecast")
                    .appendPath("daily")
                    .appendQueryParameter(HTTP_PARAM_ID, Long.toString(cityId))
                    .appendQueryParameter(HTTP_PARAM_CNT, Integer.toString(5))
                    .build();
        }//build5dayForecastUri()

        /**
         * Chooses between day and night icons.
         *
         * @param icon this value in JSON
         * @param calendar specify the time you get the icon
         * @return this method returns the code matching day and night with the following algorithm:
         *         <ul>
         *         <li>if icon is null or empty, it returns this value.</li>
         *         <li>the last character will always be removed.</li>
         *         <li>day is only from 07:00 to 16:59</li>
         *         <li>otherwise, it will be the night icon</li>
         *         </ul>
         */
        @Nullable
        public static String fixWeatherIcon(@Nullable String icon, Calendar calendar) {
            // A null or empty icon is returned unchanged. Any other icon must have at least one
            // character, which substring removes.
            if (!TextUtils.isEmpty(icon)) {
                // Removes the last character, so "10d" becomes "10" before the new suffix is
                // added.
                icon = icon.substring(0, icon.length() - 1);
                char dayOrNight = 'n';
                // The hour follows the calendar's own time zone, so the caller's Calendar decides
                // which hour counts as local.
                int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
                // Hours 7 through 16 count as day: at 16:59 "01n" becomes "01d", and at 17:00
                // "01d" becomes "01n".
                if (hourOfDay >= 7 && hourOfDay <= 16)
                    dayOrNight = 'd';
                icon += dayOrNight;
            }
            return icon;
        }//fixWeatherIcon()

        private OpenWeatherMap() {
        }//OpenWeatherMap

    }//OpenWeatherMap

}//LibSettings
