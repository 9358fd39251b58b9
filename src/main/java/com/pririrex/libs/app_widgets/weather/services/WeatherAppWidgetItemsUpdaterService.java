/*
 * Supplies the rows of a weather app widget's collection view. The service gives each widget id a
 * ViewsFactory. Its onDataSetChanged reads that widget's settings, its city and time zone, and the
 * stored weather and forecast JSON from content providers into fields. getViewAt then takes the
 * row's layout, and one of four update methods draws text and icons onto new bitmaps using the
 * theme's typefaces, sets them into the layout's image views and paints the root background.
 * Bitmaps made for a row are held in a cache and recycled in the next getViewAt call or in
 * onDestroy, so drawing depends on onDataSetChanged having filled the fields first.
 */
package com.pririrex.libs.app_widgets.weather.services;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Binder;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.pririrex.libs.app_widgets.weather.R;
import com.pririrex.libs.app_widgets.weather.providers.OpenWeatherMapCitiesProvider;
import com.pririrex.libs.app_widgets.weather.providers.WeatherProvider;
import com.pririrex.libs.app_widgets.weather.utils.AppWidgetTheme;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;
import com.pririrex.libs.commons.services.BaseAppWidgetRemoteViewsService;
import com.pririrex.libs.commons.utils.Colors;
import com.pririrex.libs.commons.utils.TextSize;

import bratania.android.simpleprovider.SimpleContract;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherAppWidgetItemsUpdaterService extends BaseAppWidgetRemoteViewsService {

    private static final String CLASSNAME = WeatherAppWidgetItemsUpdaterService.class.getName();

    /**
     * The value is built from the fully qualified class name, which gives this class its own
     * action string.
     */
    public static final String ACTION_UPDATE_APP_WIDGETS = CLASSNAME + ".UPDATE_APP_WIDGETS";

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Each factory serves one widget. An intent without the extra yields INVALID_APPWIDGET_ID,
        // and every settings lookup in the factory then uses that id.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                                             AppWidgetManager.INVALID_APPWIDGET_ID);

        return new ViewsFactory(appWidgetId);
    }

    /**
     * Holds per-widget state that onDataSetChanged fills and the drawing methods read. The one
     * mPaint is shared by all rows, so each drawing method first calls resetPaint and then sets
     * its own alignment, style, size and typeface before measuring.
     */
    public class ViewsFactory implements RemoteViewsFactory {

        /**
         * Ordered layout ids of the rows to show. Each layout is added at most once, which lets
         * getItemId use the layout id itself as a stable id.
         */
        private final List<Integer> mLayoutIds = new ArrayList<>();
        /**
         * Declared as ArrayList rather than List because pollBitmapCache relies on ArrayList.clone
         * to take a snapshot of it.
         */
        private final ArrayList<Bitmap> mBitmapCache = new ArrayList<>();
        private final int mAppWidgetId;
        private final AppWidgetManager mAppWidgetManager;
        private final int mScreenSizeXxxhdpi;
        private final Paint mPaint = new TextPaint();
        private final Rect mRect = new Rect();
        private float mTextSizeSmall;
        private float mTextSizeNormal;
        private float mMarginMedium;
        private float mMarginLarge;
        private float mMarginXlarge;
        private float mBackgroundTransparency;
        private boolean mShowingBackground;
        private boolean mShowingTextShadow;
        /**
         * Stays true until the first onDataSetChanged reads the widget's setting. It decides
         * whether getViewAt attaches a fill-in intent to the row root.
         */
        private boolean openSettingsOnTap = true;
        private JSONObject mWeather;
        private JSONObject mWeatherCondition;
        private JSONObject mWeatherMain;
        /**
         * Raw JSON as stored by the weather provider. mWeatherJson is parsed once in
         * onDataSetChanged, while mForecastJson is parsed again on every update5dayForecast call.
         */
        private String mWeatherJson;
        private String mForecastJson;
        /**
         * Zone id read from the cities provider's time-zone table. When it is null, the forecast
         * and sunrise/sunset rows fall back to the device default zone.
         */
        private String mTimeZoneId;
        private String mSymbolNa;
        private LibSettings.AppWidgets.MeasurementSystem mMeasurementSystem;
        private int mScreenSize;
        /**
         * Updated only when the theme supports icon tinting. It is read only under that same
         * condition, so a stale value is never drawn.
         */
        private int weatherIconFilterColor;
        private Typeface mMainTypeface;
        private Typeface mTemperatureTypeface;
        private AppWidgetTheme mAppWidgetTheme;
        private AppWidgetTheme.ThemeData mThemeData;
        private AppWidgetTheme.Font mTemperatureFont;
        private AppWidgetTheme.Font mMainFont;
        private LibSettings.AppWidgets.WindSpeed mWindSpeed;

        private OpenWeatherMapCitiesProvider.City mCity;

        /**
         * Runs inside onGetViewFactory, before onCreate. Only values that need no per-widget
         * settings are read here.
         */
        public ViewsFactory(int appWidgetId) {
            mAppWidgetId = appWidgetId;
            mAppWidgetManager = AppWidgetManager.getInstance(getContext());
            mScreenSizeXxxhdpi = getResources().getInteger(R.integer.nw_commons__screen_size__xxxhdpi);
        }

        @Override
        public void onCreate() {
            // Anti-aliasing set here lasts for the factory's life, because resetPaint never
            // changes it. The dimensions read below are fixed for the factory, while everything
            // that depends on settings is reloaded in onDataSetChanged.
            mPaint.setAntiAlias(true);
            mTextSizeSmall = getResources().getDimension(R.dimen.nw_commons__font_size_small);
            mTextSizeNormal = getResources().getDimension(R.dimen.nw_commons__font_size_normal);
            mMarginMedium = getResources().getDimension(R.dimen.nw_commons__margin_medium);
            mMarginLarge = getResources().getDimension(R.dimen.nw_commons__margin_large);
            mMarginXlarge = getResources().getDimension(R.dimen.nw_commons__margin_xlarge);
        }

        @Override
        public void onDataSetChanged() {
            // The provider queries and settings reads below run under this app's identity instead
            // of the binder caller's. The finally block restores the caller's identity even if a
            // step throws.
            final long token = Binder.clearCallingIdentity();

            try {
                final boolean isShowingHeader = LibSettings.AppWidgets.isShowingHeader(getContext(), mAppWidgetId);
                final boolean isShowingPressureHumidityWind = LibSettings.AppWidgets.isShowingPressureHumidityWind(
                        getContext(), mAppWidgetId);
                final boolean isShowing5dayForecast = LibSettings.AppWidgets.isShowing5dayForecast(getContext(),
                                                                                                   mAppWidgetId);
                final boolean isShowingSunriseSunset = LibSettings.AppWidgets.isShowingSunriseSunset(getContext(),
                                                                                                    mAppWidgetId);

                // The list is rebuilt from scratch on every data change. Its order sets the row
                // order: header, pressure/humidity/wind, forecast, sunrise/sunset.
                mLayoutIds.clear();

                if (isShowingHeader)
                    mLayoutIds.add(R.layout.nw__weather_app_widget__app_widget__header);
                if (isShowingPressureHumidityWind)
                    mLayoutIds.add(R.layout.nw__weather_app_widget__app_widget__pressure_humidity_wind);
                if (isShowing5dayForecast)
                    mLayoutIds.add(R.layout.nw__weather_app_widget__app_widget__forecast);
                if (isShowingSunriseSunset)
                    mLayoutIds.add(R.layout.nw__weather_app_widget__app_widget__sunrise_sunset);

                // With every section turned off, the widget still shows the header row, so
                // getCount is never zero after a refresh.
                if (mLayoutIds.isEmpty())
                    mLayoutIds.add(R.layout.nw__weather_app_widget__app_widget__header);

                mAppWidgetTheme = LibSettings.AppWidgets.getTheme(getContext(), mAppWidgetId);
                mThemeData = mAppWidgetTheme.parseThemeData(getContext());
                mMeasurementSystem = LibSettings.AppWidgets.getMeasurementSystem(getContext());
                mShowingTextShadow = LibSettings.AppWidgets.isShowingTextShadow(getContext(), mAppWidgetId, false);
                mShowingBackground = LibSettings.AppWidgets.isShowingBackground(getContext(), mAppWidgetId);
                mBackgroundTransparency = LibSettings.AppWidgets.getBackgroundTransparency(getContext(), mAppWidgetId);
                mWindSpeed = LibSettings.AppWidgets.getWindSpeed(getContext());

                final long cityId = LibSettings.AppWidgets.getCityId(getContext(), mAppWidgetId);

                final Uri cityUri = SimpleContract.getContentItemUri(getContext(), OpenWeatherMapCitiesProvider.class,
                                                                     OpenWeatherMapCitiesProvider.Cities.class,
                                                                     cityId);
                // Looks up the city by the stored id. With no cursor or no row, mCity becomes
                // null, and the header later shows the NA symbol in place of the city name.
                final Cursor cursorCity = getContentResolver().query(cityUri, null, null, null, null);
                if (cursorCity != null && cursorCity.moveToFirst()) {
                    mCity = OpenWeatherMapCitiesProvider.cursorToCity(cursorCity);
                } else {
                    mCity = null;
                }
                if (cursorCity != null) {
                    cursorCity.close();
                }

                mTimeZoneId = null;
                // A tzid of -1 marks a city with no linked time zone, so no second query is made
                // and mTimeZoneId stays null.
                if (mCity != null && mCity.tzid != -1) {
                    final Uri uriTimeZone = SimpleContract.getContentItemUri(getContext(),
                                                                             OpenWeatherMapCitiesProvider.class,
                                                                             OpenWeatherMapCitiesProvider.TimeZones.class,
                                                                             mCity.tzid);
                    final Cursor cursorTimeZone = getContentResolver().query(uriTimeZone, null, null, null, null);
                    if (cursorTimeZone != null && cursorTimeZone.moveToFirst()) {
                        // Takes the zone id string from the "id" column of the first matching row.
                        mTimeZoneId = cursorTimeZone.getString(cursorTimeZone.getColumnIndex("id"));
                    }
                    if (cursorTimeZone != null) {
                        cursorTimeZone.close();
                    }
                }

                // Placeholder text used wherever a value is missing: city name, temperature,
                // pressure, humidity or wind.
                mSymbolNa = getString(R.string.nw__weather_app_widget__symbol__na);

                final Uri uriToQuery = SimpleContract.getContentItemUri(getContext(), WeatherProvider.class,
                                                                        WeatherProvider.Weather.class,
                                                                        cityId);
                // A city without downloaded weather shows none, not the previous city's.
                mWeatherJson = mForecastJson = null;
                mWeather = mWeatherCondition = mWeatherMain = null;
                final Cursor cursor = getContentResolver().query(uriToQuery, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        mWeatherJson = cursor.getString(cursor.getColumnIndex("weather_of_day"));
                        mForecastJson = cursor.getString(cursor.getColumnIndex("five_day_forecast"));

                        try {
                            // Parsing goes in order and stops at the first failure. For example,
                            // if "weather" is absent, optJSONArray returns null and the chained
                            // call throws, which leaves mWeather set but mWeatherCondition and
                            // mWeatherMain null. The catch keeps that partial state.
                            mWeather = TextUtils.isEmpty(mWeatherJson) ? null : new JSONObject(mWeatherJson);
                            mWeatherCondition =
                                    mWeather != null ? mWeather.optJSONArray("weather").optJSONObject(0) : null;
                            mWeatherMain = mWeather != null ? mWeather.optJSONObject("main") : null;
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    cursor.close();
                }

                int fontIndex = LibSettings.AppWidgets.getTemperatureFontIndex(getContext(), mAppWidgetId,
                                                                               mThemeData.defaultTemperatureFontIndex);
                // A stored index outside the theme's list falls back to the first font. For
                // example, a saved index of 7 with three fonts gives index 0.
                if (fontIndex < 0 || fontIndex >= mThemeData.temperatureFonts.size())
                    fontIndex = 0;
                mTemperatureFont = mThemeData.temperatureFonts.get(fontIndex);

                fontIndex = LibSettings.AppWidgets.getNormalFontIndex(getContext(), mAppWidgetId,
                                                                      mThemeData.defaultFontIndex);
                if (fontIndex < 0 || fontIndex >= mThemeData.fonts.size())
                    fontIndex = 0;
                mMainFont = mThemeData.fonts.get(fontIndex);

                // Both typefaces are resolved once per data change and reused for every row and
                // every measuring pass.
                mTemperatureTypeface = mTemperatureFont.getTypeface(getContext());
                mMainTypeface = mMainFont.getTypeface(getContext());

                mScreenSize = getResources().getInteger(R.integer.nw_commons__screen_size);
                openSettingsOnTap = LibSettings.AppWidgets.getOpenSettingsOnTap(getContext(), mAppWidgetId);

                // Without theme support the color is not read. The drawing methods then pass a
                // null paint to drawBitmap, so icons keep their own colors.
                if (mThemeData.supportChangingIconFilterColor)
                    weatherIconFilterColor =
                            LibSettings.AppWidgets.getWeatherIconFilterColor(getContext(), mAppWidgetId,
                                                                             mThemeData.defaultIconColor);

            } finally {
                Binder.restoreCallingIdentity(token);
            }
        }

        @Override
        public int getCount() {
            // One list item per enabled section, in the order built by onDataSetChanged.
            return mLayoutIds.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // Takes the bitmaps left from the previous row before any new ones are added. They are
            // recycled only after this row is built below.
            final List<Bitmap> lastBitmapCache = pollBitmapCache();

            // The layout id picks the row type. updateRemoteViews reads it back from the
            // RemoteViews to choose the drawing method.
            final RemoteViews remoteViews = new RemoteViews(getPackageName(), mLayoutIds.get(position));

            updateRemoteViews(remoteViews);

            // The fill-in intent carries only the widget id. It is merged into a template set
            // elsewhere and fires on a tap of the row root.
            if (openSettingsOnTap) {
                final Intent fillInIntent = new Intent();
                fillInIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                remoteViews.setOnClickFillInIntent(R.id.nw__weather_app_widget__root, fillInIntent);
            }

            // Between calls, the cache holds the bitmaps of the row built most recently. onDestroy
            // recycles those.
            for (Bitmap b : lastBitmapCache)
                b.recycle();
            System.gc();

            return remoteViews;
        }

        @Override
        public RemoteViews getLoadingView() {
            return new RemoteViews(getPackageName(), R.layout.nw__weather_app_widget__app_widget__loading_view);
        }

        @Override
        public int getViewTypeCount() {
            // Matches the four row layouts that onDataSetChanged can add.
            return 4;
        }

        @Override
        public long getItemId(int position) {
            // The layout resource id serves as the item id, which is unique because no layout is
            // added twice.
            return mLayoutIds.get(position);
        }

        @Override
        public boolean hasStableIds() {
            // Holds only because item ids are layout ids and each appears at most once.
            return true;
        }

        @Override
        public void onDestroy() {
            Log.d(CLASSNAME, "onDestroy()");

            // Recycles the bitmaps of the last row drawn, which getViewAt would otherwise free
            // only on its next call.
            clearBitmapCache();
        }

        /**
         * A null from decodeBitmapResource is skipped, so the cache never holds null entries.
         */
        protected void addBitmapToCache(@Nullable Bitmap bitmap) {
            if (bitmap != null)
                mBitmapCache.add(bitmap);
        }

        /**
         * Returns a shallow copy of the list and empties the cache in one synchronized step. The
         * caller owns the returned bitmaps and recycles them.
         */
        protected synchronized List<Bitmap> pollBitmapCache() {
            final List<Bitmap> result = (List<Bitmap>) mBitmapCache.clone();
            mBitmapCache.clear();
            return result;
        }

        protected synchronized void clearBitmapCache() {
            for (Bitmap b : mBitmapCache)
                b.recycle();

            mBitmapCache.clear();
            System.gc();
        }

        /**
         * Clears state from the previous row's drawing. The shadow is applied only when the widget
         * shows text shadows and the theme's shadow color is nonzero. Otherwise a zero-radius,
         * zero-color layer removes any shadow left on the shared paint.
         */
        protected void resetPaint() {
            if (mShowingTextShadow && mThemeData.fontShadowColor != 0)
                mPaint.setShadowLayer(mThemeData.fontShadowRadius, mThemeData.fontShadowDx, mThemeData.fontShadowDy,
                                      mThemeData.fontShadowColor);
            else
                mPaint.setShadowLayer(0f, 0f, 0f, 0);

            // Typeface.create with NORMAL yields the main typeface's regular style. Text size and
            // color go back to the small size and the theme color.
            mPaint.setTypeface(Typeface.create(mMainTypeface, Typeface.NORMAL));
            mPaint.setTextSize(mTextSizeSmall);
            mPaint.setColor(mAppWidgetTheme.colorScheme.color);
        }

        @Nullable
        protected Bitmap decodeBitmapResource(@DrawableRes int resId) {
            return BitmapFactory.decodeResource(getResources(), resId);
        }

        /**
         * Measures with whatever typeface and size mPaint currently has, so callers must set both
         * first. Width is zero for null or empty text. The height is descent minus ascent, and the
         * line height is bottom minus top plus leading, which is normally the larger of the two.
         */
        @NonNull
        private TextSize getTextSize(@Nullable String text) {
            final Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
            return new TextSize(TextUtils.isEmpty(text) ? 0 : mPaint.measureText(text),
                                fontMetrics.descent - fontMetrics.ascent,
                                fontMetrics.bottom - fontMetrics.top + fontMetrics.leading);
        }

        /**
         * Dispatches on the layout id. An id that matches none of the four branches still gets its
         * background painted.
         */
        private void updateRemoteViews(RemoteViews remoteViews) {
            final int layoutId = remoteViews.getLayoutId();

            if (layoutId == R.layout.nw__weather_app_widget__app_widget__header) {
                updateHeader(remoteViews);
            } else if (layoutId == R.layout.nw__weather_app_widget__app_widget__pressure_humidity_wind) {
                updatePressureHumidityWind(remoteViews);
            } else if (layoutId == R.layout.nw__weather_app_widget__app_widget__forecast) {
                update5dayForecast(remoteViews);
            } else if (layoutId == R.layout.nw__weather_app_widget__app_widget__sunrise_sunset) {
                updateSunriseSunset(remoteViews);
            }

            // The alpha passed is the transparency setting scaled to 0–255 when the background is
            // shown, and 0 otherwise. For example, 0.5 gives (int) 127.5 = 127.
            final int bgrColor = Colors.newColorWithAlpha(mThemeData.backgroundColor,
                                                          mShowingBackground ? (int) (mBackgroundTransparency * 255f) :
                                                                  0);
            remoteViews.setInt(R.id.nw__weather_app_widget__root, "setBackgroundColor", bgrColor);
        }

        /**
         * @param remoteViews <code>R.layout.nw__weather_app_widget__app_widget__header</code>.
         */
        private void updateHeader(@NonNull RemoteViews remoteViews) {
            // A missing condition yields resource 0. The check for a value above zero then skips
            // decoding, and the header is drawn without an icon.
            final int resWeatherConditionImage = mWeatherCondition != null ? mThemeData.getResImgWeatherCondition(
                    mWeatherCondition.optString("icon")) : 0;
            // The temperature is read in Kelvin. NaN marks it as missing and selects the NA symbol
            // below.
            final double tempInKelvin = mWeatherMain != null ? mWeatherMain.optDouble("temp") : Double.NaN;
            String description;
            try {
                // A single space stands in for a missing description, so the description line
                // still takes up height in the layout.
                description = (mWeatherCondition == null ? " " : mWeatherCondition.optString("description"));
                if (description != null)
                    description = description.toUpperCase();
            } catch (Throwable t) {
                t.printStackTrace();
                description = " ";
            }
            //tinh toan kich thuoc bitmap
            resetPaint();
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setStyle(Paint.Style.FILL);
            final float rawTextSizeCityName =
                    getResources().getDimension(R.dimen.nw__weather_app_widget__app_widget__text_size__city_name);
            final float rawTextSizeTemp =
                    getResources().getDimension(R.dimen.nw__weather_app_widget__app_widget__text_size__temperature);

            final String temperature;
            // Only the imperial and metric systems convert the Kelvin value. Any other system
            // shows "0". The "%,.0f" format rounds to a whole number with grouping separators.
            if (Double.isNaN(tempInKelvin)) {
                temperature = mSymbolNa;
            } else {
                switch (mMeasurementSystem) {
                    case IMPERIAL:
                        temperature = String.format("%,.0f",
                                                    LibSettings.AppWidgets.MeasurementSystem.kelvinToFahrenheit(
                                                            tempInKelvin));
                        break;
                    case METRIC:
                        temperature = String.format("%,.0f",
                                                    LibSettings.AppWidgets.MeasurementSystem.kelvinToCelsius(
                                                            tempInKelvin));
                        break;

                    default:
                        temperature = Integer.toString(0);
                        break;
                }
            }

            // The icon bitmap is cached so the next getViewAt recycles it. Unlike the other rows,
            // the header does not recycle it here.
            final Bitmap bmpWeatherCondition = resWeatherConditionImage > 0 ?
                    decodeBitmapResource(resWeatherConditionImage) :
                    null;
            addBitmapToCache(bmpWeatherCondition);

            final String cityName = mCity != null ? mCity.name : mSymbolNa;

            // Starting at 1×1 keeps the bitmap size above zero even when every piece of text is
            // empty, since Bitmap.createBitmap rejects a zero width or height.
            int bmpWidth = 1;
            int bmpHeight = 1;

            mPaint.setTypeface(mMainTypeface);
            mPaint.setTextSize(rawTextSizeCityName);
            final TextSize textSizeCityName = getTextSize(cityName);
            // Width is the largest of the pieces stacked in the column. Height adds up the city
            // line, the icon plus its extra-large margin, the description line plus a margin, and
            // the temperature line plus a margin. The draw pass below moves y by the same amounts.
            bmpWidth = (int) Math.max(bmpWidth, textSizeCityName.width);
            bmpHeight += (int) textSizeCityName.lineHeight;

            if (bmpWeatherCondition != null) {
                bmpWidth = Math.max(bmpWidth, bmpWeatherCondition.getWidth());
                bmpHeight += (int) Math.ceil(bmpWeatherCondition.getHeight() + mMarginXlarge);
            }

            mPaint.setTextSize(mTextSizeNormal);
            final TextSize textSizeDescription = getTextSize(description);
            bmpWidth = (int) Math.max(bmpWidth, textSizeDescription.width);
            bmpHeight += (int) Math.ceil(textSizeDescription.lineHeight + mMarginMedium);

            mPaint.setTypeface(mTemperatureTypeface);
            mPaint.setTextSize(rawTextSizeTemp);
            final TextSize textSizeTemp = getTextSize(temperature);
            // Widening to 2.5 times the number's width plus a margin leaves room beside the
            // centered temperature, where the unit icon is drawn.
            bmpWidth = (int) Math.max(bmpWidth, textSizeTemp.width * 2.5f + mMarginMedium);
            bmpHeight += (int) Math.ceil(textSizeTemp.lineHeight + mMarginMedium);

            final Bitmap bmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
            addBitmapToCache(bmp);
            final Canvas canvas = new Canvas(bmp);

            float x, y = 0;

            // Cho nay ve cityName
            mPaint.setTypeface(mMainTypeface);
            mPaint.setTextSize(rawTextSizeCityName);
            // Everything in the column is horizontally centered on half the bitmap width, because
            // the text align is CENTER.
            x = bmpWidth / 2f;
            y += textSizeCityName.lineHeight;
            // The baseline sits (lineHeight − height) / 2 above the bottom of the line slot. For
            // example, a 50 px slot with 40 px glyph height puts it at 45. fontDx and fontDy are
            // fractions of the text size, so a fontDy of 0.1 at 40 px moves the text 4 px down.
            canvas.drawText(cityName,
                            x + mMainFont.fontDx * mPaint.getTextSize(),
                            y - (textSizeCityName.lineHeight - textSizeCityName.height) / 2f +
                                    mMainFont.fontDy * mPaint.getTextSize(), mPaint);
            // Cho nay ve icon thoi tiet
            if (bmpWeatherCondition != null) {
                x = (bmpWidth - bmpWeatherCondition.getWidth()) / 2f;
                y += mMarginXlarge;

                // A SRC_IN filter keeps the icon's alpha and replaces its color with the chosen
                // tint. The filter is removed right after drawing so later text on the shared
                // paint keeps its own color.
                if (mThemeData.supportChangingIconFilterColor)
                    mPaint.setColorFilter(new PorterDuffColorFilter(weatherIconFilterColor, PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(bmpWeatherCondition, x, y, mThemeData.supportChangingIconFilterColor ? mPaint : null);
                if (mThemeData.supportChangingIconFilterColor)
                    mPaint.setColorFilter(null);

                y += bmpWeatherCondition.getHeight();
            }

            x = bmpWidth / 2f;
            // This matches the description's height term. The margin falls above the description,
            // and the baseline formula then works from the bottom of its slot.
            y += textSizeDescription.lineHeight + mMarginMedium;
            mPaint.setTextSize(mTextSizeNormal);
            mPaint.setTypeface(Typeface.create(mMainTypeface, Typeface.NORMAL));
            canvas.drawText(description,
                            x + mMainFont.fontDx * mPaint.getTextSize(),
                            y - (textSizeDescription.lineHeight - textSizeDescription.height) / 2f +
                                    mMainFont.fontDy * mPaint.getTextSize(), mPaint);

            x = bmpWidth / 2f;
            // After this step, y is the bottom of the temperature slot. The unit icon below is
            // placed relative to that point.
            y += textSizeTemp.lineHeight + mMarginMedium;
            mPaint.setTypeface(mTemperatureTypeface);
            mPaint.setTextSize(rawTextSizeTemp);
            canvas.drawText(temperature,
                            x + mTemperatureFont.fontDx * mPaint.getTextSize(),
                            y - (textSizeTemp.lineHeight - textSizeTemp.height) / 2f +
                                    mTemperatureFont.fontDy * mPaint.getTextSize(), mPaint);

            final Bitmap bmpTempUnit;
            // Systems other than imperial and metric get no unit icon. A null icon is skipped by
            // both addBitmapToCache and the drawing step.
            switch (mMeasurementSystem) {
                case IMPERIAL:
                    bmpTempUnit = decodeBitmapResource(mThemeData.resIcFahrenheit);
                    break;
                case METRIC:
                    bmpTempUnit = decodeBitmapResource(mThemeData.resIcCelsius);
                    break;

                default:
                    bmpTempUnit = null;
                    break;
            }
            addBitmapToCache(bmpTempUnit);
            if (bmpTempUnit != null) {
                if (mThemeData.supportChangingIconFilterColor)
                    mPaint.setColorFilter(new PorterDuffColorFilter(weatherIconFilterColor, PorterDuff.Mode.SRC_IN));
                // The icon starts just right of the centered number: center + half the text width
                // + half a medium margin.
                x = bmpWidth / 2f + textSizeTemp.width / 2f + mMarginMedium / 2f;
                // Centers the icon on the temperature line. For example, with a slot bottom of
                // 200, a line height of 60 and an icon height of 20, the icon top is 200 − 40 =
                // 160, so the icon spans 160–180 around the line center at 170.
                canvas.drawBitmap(bmpTempUnit, x, y - (textSizeTemp.lineHeight + bmpTempUnit.getHeight()) / 2f,
                                  mThemeData.supportChangingIconFilterColor ? mPaint : null);
                if (mThemeData.supportChangingIconFilterColor)
                    mPaint.setColorFilter(null);
            }
            remoteViews.setImageViewBitmap(R.id.nw__weather_app_widget__image__header, bmp);
        }

        /**
         * @param remoteViews <code>R.layout.nw__weather_app_widget__app_widget__pressure_humidity_wind</code>.
         */
        private void updatePressureHumidityWind(@NonNull RemoteViews remoteViews) {
            final double pressure, humidity, windSpeed;
            // Without a "main" object all three values are NaN and show NA. With "main" present
            // but no "wind" object, wind speed is 0.0 and shows as "0" in the chosen unit.
            if (mWeatherMain != null) {
                pressure = mWeatherMain.optDouble("pressure");
                humidity = mWeatherMain.optDouble("humidity");

                final JSONObject weatherWind = mWeather != null ? mWeather.optJSONObject("wind") : null;
                windSpeed = weatherWind != null ? weatherWind.optDouble("speed") : 0.0;
            } else {
                pressure =
                windSpeed =
                humidity = Double.NaN;
            }

            // Pressure is shown as whole hPa, and humidity as a whole percent, for example 65
            // becomes "65%". The "%%" in the format prints a literal percent sign.
            final String[] texts = new String[]{Double.isNaN(pressure) ? mSymbolNa :
                    String.format("%,.0f %s", pressure, "hPa"),
                                                Double.isNaN(humidity) ? mSymbolNa :
                                                        String.format("%,.0f%%", humidity),
                                                mSymbolNa       // default to NA
            };
            // note: "windSpeed" is in meter/sec
            if (!Double.isNaN(windSpeed)) {
                // A wind-speed setting that matches none of the three cases leaves the NA
                // placeholder in place.
                switch (mWindSpeed) {
                    case METERS_PER_SECOND:
                        texts[2] = String.format("%,.0f %s", windSpeed, mWindSpeed.displayUnit);
                        break;
                    case MILES_PER_HOUR:
                        // 3.6E06 × speed / 1000 is the distance in meters per hour. For example, 5
                        // m/s gives 18000, which metersToMiles then converts.
                        texts[2] =
                                String.format("%,.0f %s",
                                              LibSettings.AppWidgets.MeasurementSystem.metersToMiles(
                                                      3.6E06 * windSpeed / 1000.0),
                                              mWindSpeed.displayUnit);
                        break;
                    case KILOMETRES_PER_HOUR:
                        // 3.6E06 × speed / 10⁶ reduces to speed × 3.6, so 5 m/s is shown as "18
                        // km/h" with the unit's own label.
                        texts[2] =
                                String.format("%,.0f %s",
                                              3.6E06 * windSpeed / 1000.0 / 1000.0,
                                              mWindSpeed.displayUnit);
                        break;
                }
            }

            // The three arrays are parallel: index 0 is pressure, 1 humidity and 2 wind, each
            // tying a text to its image view and its icon.
            final int[] viewIds = new int[]{R.id.nw__weather_app_widget__image__pressure,
                                            R.id.nw__weather_app_widget__image__humidity,
                                            R.id.nw__weather_app_widget__image__wind
            };
            final int[] resIcons = new int[]{mThemeData.resIcThermometer_50pct,
                    mThemeData.resIcHumidity,
                    mThemeData.resIcWind
            };

            resetPaint();
            mPaint.setTextAlign(Paint.Align.LEFT);
            mPaint.setStyle(Paint.Style.FILL);
            // Each entry becomes its own bitmap, with the icon on the left and the text after it.
            // All three use the small text size and the main typeface set by resetPaint.
            for (int index = 0; index < texts.length; index++) {
                final TextSize textSize = getTextSize(texts[index]);
                final Bitmap tmpBmp = decodeBitmapResource(resIcons[index]);
                // Width is icon + medium margin + text width, rounded up. Height is the larger of
                // the icon height and the line height. For example, a 24 px icon, an 8 px margin
                // and 50.3 px of text give 83 px.
                final Bitmap bmp = Bitmap.createBitmap(
                        (int) Math.ceil(tmpBmp.getWidth() + mMarginMedium + textSize.width),
                        (int) Math.ceil(Math.max(tmpBmp.getHeight(), textSize.lineHeight)),
                        Bitmap.Config.ARGB_8888);
                addBitmapToCache(bmp);
                final Canvas canvas = new Canvas(bmp);

                if (mThemeData.supportChangingIconFilterColor)
                    mPaint.setColorFilter(new PorterDuffColorFilter(weatherIconFilterColor, PorterDuff.Mode.SRC_IN));
                // The icon is vertically centered: (bitmap height − icon height) / 2.
                canvas.drawBitmap(tmpBmp, 0, (bmp.getHeight() - tmpBmp.getHeight()) / 2f,
                                  mThemeData.supportChangingIconFilterColor ? mPaint : null);
                if (mThemeData.supportChangingIconFilterColor)
                    mPaint.setColorFilter(null);

                tmpBmp.recycle();

                // The baseline is h − (h − textHeight) / 2. For example, a 30 px bitmap with 20 px
                // glyph height puts the baseline at 25.
                canvas.drawText(texts[index],
                                tmpBmp.getWidth() + mMarginMedium + mMainFont.fontDx * mPaint.getTextSize(),
                                bmp.getHeight() - (bmp.getHeight() - textSize.height) / 2f +
                                        mMainFont.fontDy * mPaint.getTextSize(), mPaint);

                remoteViews.setImageViewBitmap(viewIds[index], bmp);
            }
        }

        /**
         * @param remoteViews <code>R.layout.nw__weather_app_widget__app_widget__forecast</code>.
         */
        private void update5dayForecast(@NonNull RemoteViews remoteViews) {
            // Day names are computed in the city's zone, so a forecast timestamp near midnight
            // gets the city's weekday and not the device's.
            final TimeZone timeZone = mTimeZoneId != null ? TimeZone.getTimeZone(mTimeZoneId) :
                    TimeZone.getDefault();

            resetPaint();
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setStyle(Paint.Style.FILL);

            final int[] imageViewIds = new int[]{
                    R.id.nw__weather_app_widget__image__forecast__next_day_1,
                    R.id.nw__weather_app_widget__image__forecast__next_day_2,
                    R.id.nw__weather_app_widget__image__forecast__next_day_3,
                    R.id.nw__weather_app_widget__image__forecast__next_day_4,
                    R.id.nw__weather_app_widget__image__forecast__next_day_5
            };

            final Calendar calendar = Calendar.getInstance(timeZone);
            // "EEE" gives the short weekday name in the default locale, which is upper-cased
            // below.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE");
            dateFormat.setTimeZone(timeZone);

            // Exactly five cells are always drawn. Entries the forecast list lacks stay null and
            // produce a blank cell.
            JSONObject[] weatherDays = new JSONObject[5];
            String[] dayNames = new String[weatherDays.length];

            try {
                final JSONObject weatherForecast = TextUtils.isEmpty(mForecastJson) ? null :
                        new JSONObject(mForecastJson);
                final JSONArray forecastList = weatherForecast != null ? weatherForecast.optJSONArray("list") : null;
                if (forecastList != null) {
                    // Reads at most five entries, fewer if the list is shorter. The "dt" value is
                    // in seconds, so it is multiplied by 1000 for Calendar.
                    for (int index = 0; index < Math.min(forecastList.length(), weatherDays.length); index++) {
                        final JSONObject weatherDay = forecastList.optJSONObject(index);
                        weatherDays[index] = weatherDay;
                        calendar.setTimeInMillis(weatherDay.optLong("dt") * 1000);
                        dayNames[index] = dateFormat.format(calendar.getTime()).toUpperCase();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            for (int index = 0; index < weatherDays.length; index++) {
                // Each cell is a vertical stack of day name, icon and temperature. Height starts
                // at 1 and grows by each piece present, so an empty cell is still 1 px plus one
                // line tall, because the day-name line is always counted.
                int bmpWidth = 1, bmpHeight = 1;
                mPaint.setTypeface(mMainTypeface);
                final TextSize dayNameTs = getTextSize(dayNames[index]);
                bmpWidth = (int) Math.ceil(Math.max(bmpWidth, dayNameTs.width));
                bmpHeight += (int) Math.ceil(dayNameTs.lineHeight);

                double temp = Double.NaN;
                String weatherCondition = null;
                boolean error = false; // set true if errors occur
                final JSONObject weatherDay = weatherDays[index];
                // A missing "temp" or "weather" field throws inside this block. The error flag
                // then drops the icon and temperature, but the day name parsed earlier is still
                // drawn.
                if (weatherDay != null) {
                    try {
                        temp = weatherDay.optJSONObject("temp").optDouble("day");

                        calendar.setTimeInMillis(weatherDay.optLong("dt") * 1000);
                        weatherCondition = weatherDay.optJSONArray("weather").optJSONObject(0).optString("icon");
                    } catch (Throwable t) {
                        t.printStackTrace();

                        error = true;
                    }
                }

                final String temperature;
                final int resWeatherConditionIcon;
                // The forecast uses the "day" temperature and puts the unit symbol in the text
                // itself, while the header uses a separate icon for the unit. Systems other than
                // imperial and metric show the NA symbol.
                if (weatherDay != null && !error) {
                    resWeatherConditionIcon = mThemeData.getResIcWeatherCondition(weatherCondition);
                    switch (mMeasurementSystem) {
                        case IMPERIAL:
                            temperature = String.format("%,.0f %s",
                                                        LibSettings.AppWidgets.MeasurementSystem.kelvinToFahrenheit(
                                                                temp),
                                                        "\u00B0F");
                            break;
                        case METRIC:
                            temperature = String.format("%,.0f %s",
                                                        LibSettings.AppWidgets.MeasurementSystem.kelvinToCelsius(
                                                                temp),
                                                        "\u00B0C");
                            break;
                        default:
                            temperature = mSymbolNa;
                            break;
                    }
                } else {
                    resWeatherConditionIcon = 0;
                    temperature = null;
                }

                // The forecast uses the theme's small-icon lookup (getResIcWeatherCondition). The
                // header uses getResImgWeatherCondition for its larger image.
                final Bitmap tmpBmp = resWeatherConditionIcon > 0 ? decodeBitmapResource(resWeatherConditionIcon) :
                        null;
                if (tmpBmp != null) {
                    // The float sum is truncated back to int by the compound assignment.
                    bmpHeight += mMarginMedium + tmpBmp.getHeight();
                }

                final TextSize tsTemperature;
                if (temperature != null) {
                    mPaint.setTypeface(Typeface.create(mMainTypeface, Typeface.NORMAL));
                    tsTemperature = getTextSize(temperature);
                    bmpWidth = (int) Math.ceil(Math.max(bmpWidth, tsTemperature.width));
                    bmpHeight += (int) Math.ceil(mMarginMedium + tsTemperature.lineHeight);
                } else {
                    tsTemperature = null;
                }

                // The cell bitmap is cached for the next getViewAt. The decoded icon is recycled
                // right after it is drawn.
                final Bitmap bmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
                addBitmapToCache(bmp);
                final Canvas canvas = new Canvas(bmp);
                float x;
                float y = 0;

                x = bmpWidth / 2f;
                // The same baseline offset as in the header: the bottom of the day-name slot,
                // raised by half the gap between line height and glyph height.
                y += dayNameTs.lineHeight - (dayNameTs.lineHeight - dayNameTs.height) / 2f;
                mPaint.setTypeface(mMainTypeface);
                // A day missing from the list has a null name. Its slot height is still reserved,
                // so icons and temperatures line up across the five cells.
                if (dayNames[index] != null) {
                    canvas.drawText(dayNames[index],
                                    x + mMainFont.fontDx * mPaint.getTextSize(),
                                    y + mMainFont.fontDy * mPaint.getTextSize(), mPaint);
                }

                if (tmpBmp != null) {
                    if (mThemeData.supportChangingIconFilterColor)
                        mPaint.setColorFilter(new PorterDuffColorFilter(weatherIconFilterColor, PorterDuff.Mode.SRC_IN));
                    x = (bmpWidth - tmpBmp.getWidth()) / 2f;
                    y += mMarginMedium;
                    canvas.drawBitmap(tmpBmp, x, y,
                                      mThemeData.supportChangingIconFilterColor ? mPaint : null);
                    y += tmpBmp.getHeight();
                    if (mThemeData.supportChangingIconFilterColor)
                        mPaint.setColorFilter(null);

                    tmpBmp.recycle();
                }

                if (temperature != null) {
                    x = bmpWidth / 2f;
                    // As in the header, the margin precedes the temperature line and y ends at the
                    // bottom of its slot.
                    y += mMarginMedium + tsTemperature.lineHeight;
                    mPaint.setTypeface(Typeface.create(mMainTypeface, Typeface.NORMAL));
                    canvas.drawText(temperature,
                                    x + mMainFont.fontDx * mPaint.getTextSize(),
                                    y - (tsTemperature.lineHeight - tsTemperature.height) / 2f +
                                            mMainFont.fontDy * mPaint.getTextSize(), mPaint);
                }
                remoteViews.setImageViewBitmap(imageViewIds[index], bmp);
            }
        }

        /**
         * @param remoteViews <code>R.layout.nw__weather_app_widget__app_widget__sunrise_sunset</code>.
         */
        private void updateSunriseSunset(@NonNull RemoteViews remoteViews) {
            final JSONObject weatherSys;
            final long sunrise, sunset;
            // The "sys" times are epoch seconds, converted to milliseconds. A missing "sys" object
            // leaves both at 0.
            if (mWeather != null &&
                    (weatherSys = mWeather.optJSONObject("sys")) != null) {
                sunrise = weatherSys.optLong("sunrise") * 1000;
                sunset = weatherSys.optLong("sunset") * 1000;
            } else {
                sunrise =
                sunset = 0;
            }

            final TimeZone timeZone = mTimeZoneId != null ? TimeZone.getTimeZone(mTimeZoneId) :
                    TimeZone.getDefault();
            final Calendar calendar = Calendar.getInstance(timeZone);
            // Gives 12-hour time with an AM/PM marker in the city's zone, for example "6:05 AM".
            final SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a");
            dateFormat.setTimeZone(timeZone);

            final String[] texts = new String[2];
            calendar.setTimeInMillis(sunrise);
            // A time of 0 or below yields null text. getTextSize then measures zero width, and the
            // text is not drawn below.
            texts[0] = sunrise > 0 ? dateFormat.format(calendar.getTime()) : null;
            calendar.setTimeInMillis(sunset);
            texts[1] = sunset > 0 ? dateFormat.format(calendar.getTime()) : null;

            // Index 0 is sunrise and 1 is sunset, tying each time to its image view and icon.
            final int[] viewIds = new int[]{R.id.nw__weather_app_widget__image__sunrise,
                                            R.id.nw__weather_app_widget__image__sunset
            };
            final int[] resIcons = new int[]{mThemeData.resIcSunrise, mThemeData.resIcSunset};

            resetPaint();
            mPaint.setTextAlign(Paint.Align.LEFT);
            mPaint.setStyle(Paint.Style.FILL);
            // Each time gets its own bitmap, sized like the pressure row: icon + margin + text
            // wide, and the taller of icon and line high.
            for (int index = 0; index < texts.length; index++) {
                final TextSize textSize = getTextSize(texts[index]);
                final Bitmap tmpBmp = decodeBitmapResource(resIcons[index]);
                final Bitmap bmp = Bitmap.createBitmap(
                        (int) Math.ceil(tmpBmp.getWidth() + mMarginMedium + textSize.width),
                        (int) Math.ceil(Math.max(tmpBmp.getHeight(), textSize.lineHeight)),
                        Bitmap.Config.ARGB_8888);
                addBitmapToCache(bmp);
                final Canvas canvas = new Canvas(bmp);

                if (mThemeData.supportChangingIconFilterColor)
                    mPaint.setColorFilter(new PorterDuffColorFilter(weatherIconFilterColor, PorterDuff.Mode.SRC_IN));
                // The sunrise icon sits at the left edge and the sunset icon at the right edge, so
                // the two bitmaps are mirror images.
                if (index == 0)
                    canvas.drawBitmap(tmpBmp, 0, (bmp.getHeight() - tmpBmp.getHeight()) / 2f,
                                      mThemeData.supportChangingIconFilterColor ? mPaint : null);
                else
                    canvas.drawBitmap(tmpBmp, bmp.getWidth() - tmpBmp.getWidth(),
                                      (bmp.getHeight() - tmpBmp.getHeight()) / 2f,
                                      mThemeData.supportChangingIconFilterColor ? mPaint : null);
                if (mThemeData.supportChangingIconFilterColor)
                    mPaint.setColorFilter(null);

                // Skipped when there is no time. The bitmap then holds only the icon plus an empty
                // margin.
                if (textSize.width > 0) {
                    // Sunrise text starts after the icon and margin. Sunset text starts at x = 0,
                    // ahead of its icon, and takes only the vertical font offset.
                    if (index == 0)
                        canvas.drawText(texts[index],
                                        tmpBmp.getWidth() + mMarginMedium +
                                                mMainFont.fontDx * mPaint.getTextSize(),
                                        bmp.getHeight() - (bmp.getHeight() - textSize.height) / 2f +
                                                mMainFont.fontDy * mPaint.getTextSize(), mPaint);
                    else
                        canvas.drawText(texts[index],
                                        0,
                                        bmp.getHeight() - (bmp.getHeight() - textSize.height) / 2f +
                                                mMainFont.fontDy * mPaint.getTextSize(), mPaint);
                }

                // The decoded icon is freed here, while the composed bitmap stays in the cache
                // until the next getViewAt recycles it.
                tmpBmp.recycle();

                remoteViews.setImageViewBitmap(viewIds[index], bmp);
            }
        }
    }

}
