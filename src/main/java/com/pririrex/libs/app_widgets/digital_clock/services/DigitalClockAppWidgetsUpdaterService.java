package com.pririrex.libs.app_widgets.digital_clock.services;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.pririrex.libs.app_widgets.digital_clock.ActivityAppWidgetSettings;
import com.pririrex.libs.app_widgets.digital_clock.R;
import com.pririrex.libs.app_widgets.digital_clock.receivers.DigitalClockAppWidgetProvider;
import com.pririrex.libs.app_widgets.digital_clock.utils.LibSettings;
import com.pririrex.libs.app_widgets.digital_clock.utils.LibSettings.AppWidgets.Theme;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;
import com.pririrex.libs.commons.utils.Bitmaps;

import bratania.android.res.Font;
import bratania.android.wake_lock_service.WakeLockService;

import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Updates the {@link RemoteViews} of digital clock app widgets from their settings and themes: the
 * current time (AM/PM in its own font), the date, the background, the settings button and the tap.
 */
public class DigitalClockAppWidgetsUpdaterService extends WakeLockService {

    private static final String CLASSNAME = DigitalClockAppWidgetsUpdaterService.class.getName();

    public static final String ACTION_UPDATE_APP_WIDGETS = CLASSNAME + ".UPDATE_APP_WIDGETS";

    /**
     * Extra: the {@code int[]} of app widget IDs; without it, all digital clock app widgets.
     */
    public static final String EXTRA_APP_WIDGET_IDS = CLASSNAME + ".APP_WIDGET_IDS";

    /**
     * Starts the service to update app widgets.
     *
     * @param context      the context.
     * @param appWidgetIds the app widget IDs, or {@code null} to update all digital clock app widgets.
     */
    public static void startToUpdateAppWidgets(@NonNull Context context, @Nullable int[] appWidgetIds) {
        IntentBuilder builder = new IntentBuilder(context, DigitalClockAppWidgetsUpdaterService.class,
                ACTION_UPDATE_APP_WIDGETS, null);
        if (appWidgetIds != null)
            builder.getIntent().putExtra(EXTRA_APP_WIDGET_IDS, appWidgetIds);
        builder.start();
    }//startToUpdateAppWidgets()

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !ACTION_UPDATE_APP_WIDGETS.equals(intent.getAction()))
            return super.onStartCommand(intent, flags, startId);

        final int[] appWidgetIds = intent.hasExtra(EXTRA_APP_WIDGET_IDS)
                ? intent.getIntArrayExtra(EXTRA_APP_WIDGET_IDS)
                : AppWidgetUtils.getAppWidgetIdsAsArray(this, new Class[]{DigitalClockAppWidgetProvider.class});
        executeCommand(new Runnable() {
            @Override
            public void run() {
                final Date now = new Date();
                for (int appWidgetId : appWidgetIds) {
                    if (Thread.currentThread().isInterrupted())
                        break;
                    AppWidgetManager.getInstance(getContext()).updateAppWidget(appWidgetId,
                            newRemoteViews(getContext(), appWidgetId, now));
                }
            }
        });
        return START_NOT_STICKY;
    }//onStartCommand()

    /**
     * Builds the views of one app widget.
     *
     * @param context     the context.
     * @param appWidgetId the app widget ID.
     * @param now         the time to show.
     * @return the views.
     */
    @NonNull
    private static RemoteViews newRemoteViews(@NonNull Context context, int appWidgetId, @NonNull Date now) {
        final LibSettings.DigitalClockAppWidgets settings = LibSettings.DigitalClockAppWidgets.i;
        final Theme theme = settings.getTheme(context, appWidgetId);
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        final float timeTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                Theme.TIME_MIN_TEXT_SIZE_SP, dm);
        final float smallTextSize = Theme.getTextSizeForDate(timeTextSize);
        final float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Theme.CONTENT_PADDING_DP, dm);
        int textColor = settings.getTextColor(context, appWidgetId);
        // 0 means no colour chosen: the theme's colour.
        if (textColor == 0) textColor = theme.colorScheme.color;

        final RemoteViews result = new RemoteViews(context.getPackageName(),
                R.layout.nw__digital_clock_app_widget__app_widget);

        //  Time, with AM/PM in its own font
        final LibSettings.DateFormat timeFormat = theme.timeFormats[
                index(settings.getTimeFormatIndex(context), theme.timeFormats.length)];
        final String time = timeFormat.format(now);
        final Font<?> font = theme.fonts[index(settings.getFontIndex(context, appWidgetId), theme.fonts.length)];
        final Font<?> ampmFont = theme.fonts[index(settings.getAmpmFontIndex(context, appWidgetId),
                theme.fonts.length)];
        final String[] timeParts = split(timeFormat, time, now, java.text.DateFormat.Field.AM_PM);
        final Bitmap timeBitmap = timeParts == null
                ? drawLine(context, textColor, time, font, timeTextSize, false)
                : drawLine(context, textColor, timeParts[0], font, timeTextSize, false,
                timeParts[1], ampmFont, smallTextSize, false, timeParts[2], font, timeTextSize, false);
        result.setImageViewBitmap(R.id.nw__digital_clock_app_widget__image__time, timeBitmap);
        result.setContentDescription(R.id.nw__digital_clock_app_widget__image__time, time);

        //  Date, with the day of week highlighted
        Bitmap dateBitmap = null;
        if (settings.isDateShown(context, appWidgetId)) {
            final LibSettings.DateFormat dateFormat = theme.dateFormats[
                    index(settings.getDateFormatIndex(context), theme.dateFormats.length)];
            final String date = dateFormat.format(now);
            final int dateFontIndex = settings.getDateFontIndex(context, appWidgetId);
            final Font<?> dateFont = theme.fonts[index(dateFontIndex, theme.fonts.length)];
            final String[] dateParts = settings.isHighlightDay(context, appWidgetId)
                    ? split(dateFormat, date, now, java.text.DateFormat.Field.DAY_OF_WEEK) : null;
            if (dateParts == null)
                dateBitmap = drawLine(context, textColor, date, dateFont, smallTextSize, false);
            else {
                // Without highlight fonts, the day is drawn in bold.
                final Font<?> highlightFont = theme.highlightFonts != null
                        ? theme.highlightFonts[index(dateFontIndex, theme.highlightFonts.length)] : dateFont;
                dateBitmap = drawLine(context, textColor, dateParts[0], dateFont, smallTextSize, false,
                        dateParts[1], highlightFont, smallTextSize, theme.highlightFonts == null,
                        dateParts[2], dateFont, smallTextSize, false);
            }
            result.setImageViewBitmap(R.id.nw__digital_clock_app_widget__image__date, dateBitmap);
            result.setContentDescription(R.id.nw__digital_clock_app_widget__image__date, date);
            result.setViewVisibility(R.id.nw__digital_clock_app_widget__image__date, View.VISIBLE);
        } else result.setViewVisibility(R.id.nw__digital_clock_app_widget__image__date, View.GONE);

        //  Background
        if (theme.backgroundDrawableResIds != null) {
            result.setImageViewResource(R.id.nw__digital_clock_app_widget__image__background,
                    theme.backgroundDrawableResIds[index(settings.getBackgroundIndex(context, appWidgetId),
                            theme.backgroundDrawableResIds.length)]);
        } else {
            // The size of the app widget, or else of its content.
            final Bundle options = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId);
            int width = Math.round(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) * dm.density);
            int height = Math.round(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) * dm.density);
            if (width <= 0 || height <= 0) {
                width = Math.round(Math.max(timeBitmap.getWidth(), dateBitmap != null ? dateBitmap.getWidth() : 0)
                        + padding * 4);
                height = Math.round(timeBitmap.getHeight() + (dateBitmap != null ? dateBitmap.getHeight() : 0)
                        + padding * 4);
            }
            result.setImageViewBitmap(R.id.nw__digital_clock_app_widget__image__background,
                    drawBackground(theme, settings.getBackgroundColor(context, appWidgetId, theme.backgroundColor),
                            width, height, padding));
        }

        //  Settings button
        final boolean buttonSettingsShown = settings.isButtonSettingsShown(context, appWidgetId);
        result.setViewVisibility(R.id.nw__digital_clock_app_widget__button__settings,
                buttonSettingsShown ? View.VISIBLE : View.GONE);
        if (buttonSettingsShown) {
            if (theme.resIcAppWidgetSettings != 0)
                result.setImageViewResource(R.id.nw__digital_clock_app_widget__image__settings,
                        theme.resIcAppWidgetSettings);
            result.setInt(R.id.nw__digital_clock_app_widget__image__settings, "setImageAlpha",
                    Theme.IC_APP_WIDGET_SETTINGS_ALPHA);
            result.setTextColor(R.id.nw__digital_clock_app_widget__text__settings, textColor);
            result.setOnClickPendingIntent(R.id.nw__digital_clock_app_widget__button__settings,
                    PendingIntent.getActivity(context, appWidgetId,
                            ActivityAppWidgetSettings.newIntentToUpdateAppWidget(context, appWidgetId),
                            PendingIntent.FLAG_UPDATE_CURRENT));
        }

        //  Tap: the app shortcut, or the date settings
        final ComponentName appShortcut = settings.getAppShortcut(context, appWidgetId);
        final Intent tap = appShortcut != null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(appShortcut)
                : new Intent(Settings.ACTION_DATE_SETTINGS);
        result.setOnClickPendingIntent(R.id.nw__digital_clock_app_widget__content,
                PendingIntent.getActivity(context, appWidgetId, tap.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_UPDATE_CURRENT));

        return result;
    }//newRemoteViews()

    /**
     * @return {@code index} if it is in {@code [0, length)}, else {@code 0}.
     */
    private static int index(int index, int length) {
        return index >= 0 && index < length ? index : 0;
    }//index()

    /**
     * Splits a formatted text into the parts before, of and after a field of the format's pattern.
     *
     * @return the three parts, or {@code null} if the text has no such field.
     */
    @Nullable
    private static String[] split(@NonNull LibSettings.DateFormat format, @NonNull String text,
                                  @NonNull Date date, @NonNull java.text.DateFormat.Field field) {
        AttributedCharacterIterator it = new SimpleDateFormat(format.pattern).formatToCharacterIterator(date);
        // The text style changes the case of the text, so only the positions are taken from here.
        if (it.getEndIndex() != text.length())
            return null;
        for (char c = it.first(); c != CharacterIterator.DONE; c = it.next()) {
            if (it.getAttribute(field) != null) {
                int start = it.getRunStart(field), end = it.getRunLimit(field);
                return new String[]{text.substring(0, start), text.substring(start, end), text.substring(end)};
            }
        }
        return null;
    }//split()

    /**
     * Draws parts of a line of text side by side on one baseline, and trims the result.
     *
     * @param parts groups of four: the text, its {@link Font}, its text size and whether it is bold.
     *              Empty texts are left out.
     */
    @NonNull
    private static Bitmap drawLine(@NonNull Context context, int color, @NonNull Object... parts) {
        final List<Bitmap> bitmaps = new ArrayList<>();
        final List<Float> baselines = new ArrayList<>();
        float width = 0, ascent = 0, descent = 0;
        for (int i = 0; i < parts.length; i += 4) {
            final String text = (String) parts[i];
            if (text.isEmpty()) continue;
            final Font<?> font = (Font<?>) parts[i + 1];
            final float textSize = (Float) parts[i + 2];
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            paint.setTextSize(textSize);
            paint.setTypeface(font.getTypeface(context));
            paint.setFakeBoldText((Boolean) parts[i + 3]);
            final Bitmap bitmap = Bitmaps.drawText(text, font, paint, false);
            // Where Bitmaps.drawText puts the baseline.
            final float baseline = bitmap.getHeight() - paint.getFontMetrics().bottom
                    - font.paddingBottom * textSize + textSize * font.dy;
            bitmaps.add(bitmap);
            baselines.add(baseline);
            width += bitmap.getWidth();
            ascent = Math.max(ascent, baseline);
            descent = Math.max(descent, bitmap.getHeight() - baseline);
        }

        final Bitmap result = Bitmap.createBitmap(Math.max(1, Math.round(width)),
                Math.max(1, Math.round(ascent + descent)), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(result);
        float x = 0;
        for (int i = 0; i < bitmaps.size(); i++) {
            canvas.drawBitmap(bitmaps.get(i), x, ascent - baselines.get(i), null);
            x += bitmaps.get(i).getWidth();
            bitmaps.get(i).recycle();
        }
        return Bitmaps.trim(result);
    }//drawLine()

    /**
     * Draws the background of a theme without a list of backgrounds: its colour, in its shape, over
     * its shadow.
     */
    @NonNull
    private static Bitmap drawBackground(@NonNull Theme theme, int color, int width, int height, float shadowSize) {
        final Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(result);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final float radius = theme.backgroundThemecraftShape ? theme.backgroundThemecraftShapeCornerRadius : 0;
        final RectF rect = new RectF(0, 0, width, height);
        if (theme.backgroundShadowColor != 0) {
            paint.setColor(theme.backgroundShadowColor);
            canvas.drawRoundRect(rect, radius, radius, paint);
            if (theme.backgroundShadowColorVerticalGravity == Theme.GRAVITY_TOP) rect.top += shadowSize;
            else rect.bottom -= shadowSize;
        }
        paint.setColor(color);
        canvas.drawRoundRect(rect, radius, radius, paint);
        return result;
    }//drawBackground()

}//class DigitalClockAppWidgetsUpdaterService
