package com.pririrex.libs.app_widgets.material_battery_widget.services;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.RemoteViews;

import com.pririrex.libs.app_widgets.material_battery_widget.R;
import com.pririrex.libs.app_widgets.material_battery_widget.activities.ActivityAppWidgetSettings;
import com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetTheme;
import com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetsSettings;

import bratania.android.wake_lock_service.WakeLockService;

/**
 * Draws the battery app widgets: reads the battery level, then draws each given widget in the
 * style of its theme ({@link AppWidgetTheme}) with its settings ({@link AppWidgetsSettings}) into
 * a bitmap, which is set on the widget.
 */
public class MaterialBatteryAppWidgetsUpdaterService extends WakeLockService {

    private static final String CLASSNAME = MaterialBatteryAppWidgetsUpdaterService.class.getName();

    private static final String ACTION_UPDATE_APP_WIDGETS = CLASSNAME + ".UPDATE_APP_WIDGETS";

    private static final String EXTRA_APP_WIDGET_IDS = CLASSNAME + ".APP_WIDGET_IDS";
    private static final String EXTRA_FORCE_UPDATE = CLASSNAME + ".FORCE_UPDATE";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_UPDATE_APP_WIDGETS.equals(intent.getAction())) {
            executeCommand(new AppWidgetsUpdater(intent));
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }//onStartCommand()

    /**
     * Gets the battery level from the sticky battery broadcast.
     *
     * @return the level in percent, or {@code -1} if the system has not sent it.
     */
    private int getBatteryPercent() {
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) return -1;
        return battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
                / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
    }//getBatteryPercent()

    /**
     * Updates the app widgets of one command.
     */
    private class AppWidgetsUpdater implements Runnable {

        private final Intent mIntent;

        AppWidgetsUpdater(@NonNull Intent intent) {
            mIntent = intent;
        }//constructor()

        @Override
        public void run() {
            final int[] appWidgetIds = mIntent.getIntArrayExtra(EXTRA_APP_WIDGET_IDS);
            final boolean force = mIntent.getBooleanExtra(EXTRA_FORCE_UPDATE, false);
            final int percent = getBatteryPercent();
            if (appWidgetIds == null || percent < 0) return;

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getContext());
            for (int appWidgetId : appWidgetIds) {
                if (Thread.currentThread().isInterrupted()) return;

                // An ID without a widget is skipped, and so is an unchanged level unless forced.
                AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
                if (appWidgetInfo == null) continue;
                if (!force && percent == AppWidgetsSettings.getLastBatteryPercent(getContext(), appWidgetId))
                    continue;

                appWidgetManager.updateAppWidget(appWidgetId, newRemoteViews(appWidgetInfo, appWidgetId, percent));
                AppWidgetsSettings.setLastBatteryPercent(getContext(), appWidgetId, percent);
            }

            sendPostPendingIntents(mIntent);
        }//run()
    }//AppWidgetsUpdater

    /**
     * Builds the views of one app widget. A tap opens the app shortcut or, with none, the widget's
     * settings; so does the settings button, when it is shown.
     */
    @NonNull
    private RemoteViews newRemoteViews(@NonNull AppWidgetProviderInfo appWidgetInfo, int appWidgetId, int percent) {
        final Context context = getContext();
        final AppWidgetTheme theme = AppWidgetTheme.getInstance(context, appWidgetInfo);

        RemoteViews remoteViews = new RemoteViews(getPackageName(), appWidgetInfo.initialLayout);
        remoteViews.setImageViewBitmap(R.id.mbw_31f102d8__app_widget__image,
                drawBattery(theme, appWidgetInfo, appWidgetId, percent));

        PendingIntent settingsIntent = PendingIntent.getActivity(context, appWidgetId,
                ActivityAppWidgetSettings.IntentBuilder.newAppWidgetUpdater(context, appWidgetId).build()
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT);
        ComponentName appShortcut = AppWidgetsSettings.getAppShortcut(context, appWidgetId);
        remoteViews.setOnClickPendingIntent(R.id.mbw_31f102d8__app_widget__root, appShortcut == null
                ? settingsIntent
                : PendingIntent.getActivity(context, appWidgetId, new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER).setComponent(appShortcut)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT));

        // A theme without a settings icon has no settings button.
        final boolean showingButtonSettings = theme.resIcAppWidgetSettings != 0
                && AppWidgetsSettings.isButtonSettingsShown(context, appWidgetId);
        remoteViews.setViewVisibility(R.id.mbw_31f102d8__app_widget__button_settings,
                showingButtonSettings ? View.VISIBLE : View.GONE);
        if (showingButtonSettings) {
            remoteViews.setImageViewResource(R.id.mbw_31f102d8__app_widget__button_settings__icon,
                    theme.resIcAppWidgetSettings);
            remoteViews.setInt(R.id.mbw_31f102d8__app_widget__button_settings__icon, "setImageAlpha",
                    AppWidgetTheme.IC_APP_WIDGET_SETTINGS_ALPHA);
            remoteViews.setOnClickPendingIntent(R.id.mbw_31f102d8__app_widget__button_settings, settingsIntent);
        }
        return remoteViews;
    }//newRemoteViews()

    /**
     * Draws the battery in the widget's size. Sizes are ratios of the shorter side; colours go from
     * the low one at 0% to the full one at 100%.
     */
    @NonNull
    private Bitmap drawBattery(@NonNull AppWidgetTheme theme, @NonNull AppWidgetProviderInfo appWidgetInfo,
                               int appWidgetId, int percent) {
        final Context context = getContext();

        // The size the home screen gives (dp), or the provider's minimal size (px) without it.
        Bundle options = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId);
        final float density = getResources().getDisplayMetrics().density;
        int width = Math.round(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) * density);
        int height = Math.round(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) * density);
        if (width <= 0 || height <= 0) {
            width = appWidgetInfo.minWidth;
            height = appWidgetInfo.minHeight;
        }
        final float unit = Math.min(width, height);

        final float backgroundPadding = theme.backgroundPaddingRatio * unit;
        final float borderSize = theme.hasBorder ? AppWidgetsSettings.getBorderSizeRatio(context, appWidgetId) * unit : 0;
        final float progressSize = AppWidgetsSettings.getProgressSizeRatio(context, appWidgetId) * unit;
        final float padding = theme.borderAndProgressPaddingRatio * unit;
        // Without a range of background colours only the low one is set.
        final int backgroundColor = theme.supportRangeOfBackgroundColors
                ? blend(AppWidgetsSettings.getBackgroundColorLow(context, appWidgetId),
                        AppWidgetsSettings.getBackgroundColorFull(context, appWidgetId), percent)
                : AppWidgetsSettings.getBackgroundColorLow(context, appWidgetId);
        final int borderColor = blend(AppWidgetsSettings.getBorderColorLow(context, appWidgetId),
                AppWidgetsSettings.getBorderColorFull(context, appWidgetId), percent);
        final int progressColor = blend(AppWidgetsSettings.getProgressColorLow(context, appWidgetId),
                AppWidgetsSettings.getProgressColorFull(context, appWidgetId), percent);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF body = new RectF(backgroundPadding, backgroundPadding, width - backgroundPadding, height - backgroundPadding);

        if (theme.appWidgetStyle == AppWidgetTheme.STYLE_CIRCLE) {
            // A ring, and the charge as an arc from the top, clockwise.
            final float radius = Math.min(body.width(), body.height()) / 2;
            final float cx = body.centerX(), cy = body.centerY();
            if (theme.hasBackground) {
                paint.setColor(backgroundColor);
                paint.setShadowLayer(backgroundPadding / 2, 0, 0, theme.backgroundShadowColor);
                canvas.drawCircle(cx, cy, radius, paint);
                paint.clearShadowLayer();
            }
            paint.setStyle(Paint.Style.STROKE);
            if (theme.hasBorder) {
                paint.setColor(borderColor);
                paint.setStrokeWidth(borderSize);
                canvas.drawCircle(cx, cy, radius - borderSize / 2, paint);
            }
            final float progressRadius = radius - borderSize - padding - progressSize / 2;
            paint.setColor(progressColor);
            paint.setStrokeWidth(progressSize);
            canvas.drawArc(new RectF(cx - progressRadius, cy - progressRadius, cx + progressRadius, cy + progressRadius),
                    -90, 360f * percent / 100, false, paint);
        } else {
            // The other styles: an upright battery with its top cap, the charge as a bar of the
            // progress size filled from the bottom.
            final float capWidth = theme.topCapWidthRatio * body.width();
            final float capHeight = theme.topCapHeightRatio * body.height();
            RectF cap = new RectF(body.centerX() - capWidth / 2, body.top, body.centerX() + capWidth / 2, body.top + capHeight);
            body.top += capHeight;
            if (theme.hasBackground) {
                paint.setColor(backgroundColor);
                paint.setShadowLayer(backgroundPadding / 2, 0, 0, theme.backgroundShadowColor);
                canvas.drawRect(body, paint);
                canvas.drawRect(cap, paint);
                paint.clearShadowLayer();
            }
            if (theme.hasBorder) {
                paint.setColor(borderColor);
                canvas.drawRect(cap, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(borderSize);
                canvas.drawRect(body.left + borderSize / 2, body.top + borderSize / 2,
                        body.right - borderSize / 2, body.bottom - borderSize / 2, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            RectF inner = new RectF(body);
            inner.inset(borderSize + padding, borderSize + padding);
            final float barWidth = Math.min(progressSize, inner.width());
            paint.setColor(progressColor);
            canvas.drawRect(inner.centerX() - barWidth / 2, inner.bottom - inner.height() * percent / 100,
                    inner.centerX() + barWidth / 2, inner.bottom, paint);
        }

        if (theme.hasText)
            drawPercent(canvas, theme, appWidgetId, percent, body.centerX(), body.centerY(), unit);
        return bitmap;
    }//drawBattery()

    /**
     * Draws the percentage centred on the given point, with the percent sign at half size.
     */
    private void drawPercent(@NonNull Canvas canvas, @NonNull AppWidgetTheme theme, int appWidgetId,
                             int percent, float cx, float cy, float unit) {
        final Context context = getContext();
        final float textSize = AppWidgetsSettings.getTextSizeRatio(context, appWidgetId) * unit;
        final String digits = Integer.toString(percent), symbol = "%";

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(blend(AppWidgetsSettings.getTextColorLow(context, appWidgetId),
                AppWidgetsSettings.getTextColorFull(context, appWidgetId), percent));
        paint.setTypeface(theme.assetFont != null ? Typeface.createFromAsset(getAssets(), theme.assetFont)
                : Typeface.DEFAULT);
        if (theme.textStrokeRatio > 0) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(theme.textStrokeRatio * textSize);
        }

        Rect digitsBounds = new Rect(), symbolBounds = new Rect();
        paint.setTextSize(textSize / 2);
        paint.getTextBounds(symbol, 0, symbol.length(), symbolBounds);
        final float symbolWidth = paint.measureText(symbol);
        paint.setTextSize(textSize);
        paint.getTextBounds(digits, 0, digits.length(), digitsBounds);
        final float digitsWidth = paint.measureText(digits);

        final float x = cx - (digitsWidth + symbolWidth) / 2 + theme.fontDx * textSize;
        final float baseline = cy - (digitsBounds.top + digitsBounds.bottom) / 2f + theme.fontDy * textSize;
        canvas.drawText(digits, x, baseline, paint);

        float symbolBaseline;
        switch (theme.percentSymbolVerticalGravity) {
            case AppWidgetTheme.GRAVITY_CENTER:
                symbolBaseline = baseline + (digitsBounds.top + digitsBounds.bottom) / 2f
                        - (symbolBounds.top + symbolBounds.bottom) / 2f;
                break;
            case AppWidgetTheme.GRAVITY_BOTTOM:
                symbolBaseline = baseline;
                break;
            default:
                symbolBaseline = baseline + digitsBounds.top - symbolBounds.top;
        }//end switch
        paint.setTextSize(textSize / 2);
        canvas.drawText(symbol, x + digitsWidth, symbolBaseline, paint);
    }//drawPercent()

    /**
     * @return the colour between the low one (at 0%) and the full one (at 100%), channel by channel.
     */
    private static int blend(int colorLow, int colorFull, int percent) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            final int low = colorLow >>> shift & 0xFF, full = colorFull >>> shift & 0xFF;
            result |= (low + (full - low) * percent / 100) << shift;
        }
        return result;
    }//blend()

    /**
     * Builds the intents that start the updater.
     */
    @SuppressWarnings("unchecked")
    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        /**
         * Creates a builder that updates app widgets; set their IDs with {@link #setAppWidgetIds(int...)}.
         *
         * @param context the context
         * @return the builder
         */
        @NonNull
        public static IntentBuilder newAppWidgetsUpdater(@NonNull Context context) {
            return new IntentBuilder(context);
        }//newAppWidgetsUpdater()

        private IntentBuilder(@NonNull Context context) {
            super(context, MaterialBatteryAppWidgetsUpdaterService.class, ACTION_UPDATE_APP_WIDGETS, null);
        }//constructor()

        /**
         * @param appWidgetIds ID(s) of app widget(s) to update
         * @return this builder
         */
        @NonNull
        public <T extends IntentBuilder> T setAppWidgetIds(@NonNull int... appWidgetIds) {
            getIntent().putExtra(EXTRA_APP_WIDGET_IDS, appWidgetIds);
            return (T) this;
        }//setAppWidgetIds()

        /**
         * @param force {@code true} to re-draw the app widgets even when the battery level did not
         *              change since their last drawing
         * @return this builder
         */
        @NonNull
        public <T extends IntentBuilder> T setForceUpdate(boolean force) {
            getIntent().putExtra(EXTRA_FORCE_UPDATE, force);
            return (T) this;
        }//setForceUpdate()
    }//IntentBuilder
}//MaterialBatteryAppWidgetsUpdaterService
