/*
 * Stores per-widget settings for the battery widget in a settings provider, giving each widget its
 * own keys by putting its id and a dot in front of each key name. Each setter writes one key, and
 * each getter reads it back with a fallback. Size ratios outside (0, 100] and colors read as 0
 * fall back to the widget's AppWidgetTheme, and a missing battery percent reads as -1.
 * getDeleteCpo builds one content provider delete that removes every key of a widget, so callers
 * can apply it in a batch.
 */
package com.pririrex.libs.app_widgets.material_battery_widget.tools;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.DatabaseUtils;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;

public class AppWidgetsSettings extends SimpleSettingsProvider {
  /**
   * Passed to every SimpleSettings call and to the content URI in getDeleteCpo, so reads, writes
   * and the bulk delete all go to this provider's store.
   */
  private static final Class<? extends SimpleSettingsProvider> CLASS = AppWidgetsSettings.class;

  // Keys are stored as "<appWidgetId>.<key>", so that getDeleteCpo() can match them by prefix.
  private static final String KEY_SEPARATOR = ".";

  /**
   * These suffixes are part of the stored key names, so renaming one leaves values already saved
   * under the old name unread.
   */
  private static final String KEY_LAST_BATTERY_PERCENT = "last_battery_percent";
  private static final String KEY_TEXT_SIZE_RATIO = "text_size_ratio";
  private static final String KEY_BORDER_SIZE_RATIO = "border_size_ratio";
  private static final String KEY_PROGRESS_SIZE_RATIO = "progress_size_ratio";
  private static final String KEY_BACKGROUND_COLOR_LOW = "background_color_low";
  private static final String KEY_BACKGROUND_COLOR_FULL = "background_color_full";
  private static final String KEY_TEXT_COLOR_LOW = "text_color_low";
  private static final String KEY_TEXT_COLOR_FULL = "text_color_full";
  private static final String KEY_BORDER_COLOR_LOW = "border_color_low";
  private static final String KEY_BORDER_COLOR_FULL = "border_color_full";
  private static final String KEY_PROGRESS_COLOR_LOW = "progress_color_low";
  private static final String KEY_PROGRESS_COLOR_FULL = "progress_color_full";
  private static final String KEY_APP_SHORTCUT = "app_shortcut";
  private static final String KEY_SHOW_BUTTON_SETTINGS = "show_button_settings";

  //********************************************************************************************//
  //--------------------------------------------------------------------------< VISIBLE METHODS >--//
  //********************************************************************************************//

  @Override
  protected String getDatabaseFileName() {
    return "material-battery-widget.app-widgets-settings.b000ebbf_e35d_4390_8892_d37096d149c9.sqlite";
  }

  public static void setLastBatteryPercent(@NonNull Context context, int appWidgetId, int percent) {
    // For appWidgetId 42 this writes the key "42.last_battery_percent".
    SimpleSettings.setValue(context, CLASS, appWidgetId + KEY_SEPARATOR + KEY_LAST_BATTERY_PERCENT, percent);
  }

  public static int getLastBatteryPercent(@NonNull Context context, int appWidgetId) {
    // Returns -1 when this widget has no stored percent yet.
    return SimpleSettings.getInt(context, CLASS, appWidgetId + KEY_SEPARATOR + KEY_LAST_BATTERY_PERCENT, -1);
  }

  public static void setTextSizeRatio(@NonNull Context context, int appWidgetId, float ratio) {
    SimpleSettings.setValue(context, CLASS, appWidgetId + KEY_SEPARATOR + KEY_TEXT_SIZE_RATIO, ratio);
  }

  public static float getTextSizeRatio(@NonNull Context context, int appWidgetId) {
    // The -1 default fails the range test, so a missing value uses the theme ratio. For example
    // 0.5 is returned as is, while 0 or 150 gives the theme's textSizeRatio.
    float ratio = SimpleSettings.getFloat(context, CLASS, appWidgetId + KEY_SEPARATOR + KEY_TEXT_SIZE_RATIO, -1);
    return ratio > 0 && ratio <= 100 ? ratio : AppWidgetTheme.getInstance(context, appWidgetId).textSizeRatio;
  }

  public static void setBorderSizeRatio(@NonNull Context context, int appWidgetId, float ratio) {
    SimpleSettings.setValue(context, CLASS, appWidgetId + KEY_SEPARATOR + KEY_BORDER_SIZE_RATIO, ratio);
  }

  public static float getBorderSizeRatio(@NonNull Context context, int appWidgetId) {
    // Same (0, 100] rule as the text size ratio, falling back to the theme's borderSizeRatio.
    float ratio = SimpleSettings.getFloat(context, CLASS, appWidgetId + KEY_SEPARATOR + KEY_BORDER_SIZE_RATIO, -1);
    return ratio > 0 && ratio <= 100 ? ratio : AppWidgetTheme.getInstance(context, appWidgetId).borderSizeRatio;
  }

  public static void setProgressSizeRatio(@NonNull Context context, int appWidgetId, float ratio) {
    SimpleSettings.setValue(context, CLASS, appWidgetId + KEY_SEPARATOR + KEY_PROGRESS_SIZE_RATIO, ratio);
  }

  public static float getProgressSizeRatio(@NonNull Context context, int appWidgetId) {
    // Same (0, 100] rule, falling back to the theme's progressSizeRatio.
    float ratio = SimpleSettings.getFloat(context, CLASS, appWidgetId + KEY_SEPARATOR + KEY_PROGRESS_SIZE_RATIO, -1);
    return ratio > 0 && ratio <= 100 ? ratio : AppWidgetTheme.getInstance(context, appWidgetId).progressSizeRatio;
  }

  public static void setBackgroundColorLow(@NonNull Context context, int appWidgetId, int color) {
    SimpleSettings.setValue(context, CLASS, appWidgetId + KEY_SEPARATOR + KEY_BACKGROUND_COLOR_LOW, color);
  }

  public static void setBackgroundColorFull(@NonNull Context context, int appWidgetId, int color) {
    SimpleSettings.setValue(context, CLASS, appWidgetId + KEY_SEPARATOR + KEY_BACKGROUND_COLOR_FULL, color);
  }

  public static int getBackgroundColorLow(@NonNull Context context, int appWidgetId) {
    // 0 is both the default and the fallback trigger, so a stored 0 (fully transparent black)
    // reads the same as no value and yields the theme color.
    int color = SimpleSettings.getInt(context, CLASS, appWidgetId + KEY_SEPARATOR + KEY_BACKGROUND_COLOR_LOW, 0);
    return color != 0 ? color : AppWidgetTheme.getInstance(context, appWidgetId).backgroundColor;
  }

  public static int getBackgroundColorFull(@NonNull Context context, int appWidgetId) {
    int color = SimpleSettings.getInt(context, CLASS, appWidgetId + KEY_SEPARATOR + KEY_BACKGROUND_COLOR_FULL, 0);
    // Low and full both fall back to the same theme backgroundColor, so a widget with neither
    // stored shows one background at every level.
    return color != 0 ? color : AppWidgetTheme.getInstance(context, appWidgetId).backgroundColor;
  }

  public static void setTextColorLow(@NonNull Context context, int appWidgetId, int color) {
    SimpleSettings.setValue(context, CLASS, appWidgetId + KEY_SEPARATOR + KEY_TEXT_COLOR_LOW, color);
  }

  public static int getTextColorLow(@NonNull Context context, int appWidgetId) {
    int color = SimpleSettings.getInt(context, CLASS, appWidgetId + KEY_SEPARATOR + KEY_TEXT_COLOR_LOW, 0);
    // Both text colors fall back to the theme's baseColor when the stored value is 0 or missing.
    return color != 0 ? color : AppWidgetTheme.getInstance(context, appWidgetId).baseColor;
  }

  public static void setTextColorFull(@NonNull Context context, int appWidgetId, int color) {
    SimpleSettings.setValue(context, CLASS, appWidgetId + KEY_SEPARATOR + KEY_TEXT_COLOR_FULL, color);
  }

  public static int getTextColorFull(@NonNull Context context, int appWidgetId) {
    int color = SimpleSettings.getInt(context, CLASS, appWidgetId + KEY_SEPARATOR + KEY_TEXT_COLOR_FULL, 0);
    return color != 0 ? color : AppWidgetTheme.getInstance(context, appWidgetId).baseColor;
  }

  public static void setBorderColorLow(@NonNull Context context, int appWidgetId, int color) {
    SimpleSettings.setValue(context, CLASS, appWidgetId + KEY_SEPARATOR + KEY_BORDER_COLOR_LOW, color);
  }

  public static int getBorderColorLow(@NonNull Context context, int appWidgetId) {
    int color = SimpleSettings.getInt(context, CLASS, appWidgetId + KEY_SEPARATOR + KEY_BORDER_COLOR_LOW, 0);
    // Both border colors share the theme's borderColor as their fallback.
    return color != 0 ? color : AppWidgetTheme.getInstance(context, appWidgetId).borderColor;
  }

  public static void setBorderColorFull(@NonNull Context context, int appWidgetId, int color) {
    SimpleSettings.setValue(context, CLASS, appWidgetId + KEY_SEPARATOR + KEY_BORDER_COLOR_FULL, color);
  }

  public static int getBorderColorFull(@NonNull Context context, int appWidgetId) {
    int color = SimpleSettings.getInt(context, CLASS, appWidgetId + KEY_SEPARATOR + KEY_BORDER_COLOR_FULL, 0);
    return color != 0 ? color : AppWidgetTheme.getInstance(context, appWidgetId).borderColor;
  }

  public static void setProgressColorLow(@NonNull Context context, int appWidgetId, int color) {
    SimpleSettings.setValue(context, CLASS, appWidgetId + KEY_SEPARATOR + KEY_PROGRESS_COLOR_LOW, color);
  }

  public static int getProgressColorLow(@NonNull Context context, int appWidgetId) {
    int color = SimpleSettings.getInt(context, CLASS, appWidgetId + KEY_SEPARATOR + KEY_PROGRESS_COLOR_LOW, 0);
    // Both progress colors share the theme's progressColor as their fallback.
    return color != 0 ? color : AppWidgetTheme.getInstance(context, appWidgetId).progressColor;
  }

  public static void setProgressColorFull(@NonNull Context context, int appWidgetId, int color) {
    SimpleSettings.setValue(context, CLASS, appWidgetId + KEY_SEPARATOR + KEY_PROGRESS_COLOR_FULL, color);
  }

  public static int getProgressColorFull(@NonNull Context context, int appWidgetId) {
    int color = SimpleSettings.getInt(context, CLASS, appWidgetId + KEY_SEPARATOR + KEY_PROGRESS_COLOR_FULL, 0);
    return color != 0 ? color : AppWidgetTheme.getInstance(context, appWidgetId).progressColor;
  }

  /**
   * @return the shortcut app's {@link ComponentName}, or {@code null} if no shortcut is set.
   */
  public static ComponentName getAppShortcut(Context context, int appWidgetId) {
    final String str = SimpleSettings.getValue(context, CLASS, appWidgetId + KEY_SEPARATOR + KEY_APP_SHORTCUT);
    // The value is the flattened "package/class" form written by setAppShortcut. A null or empty
    // string yields null without parsing.
    return TextUtils.isEmpty(str) ? null : ComponentName.unflattenFromString(str);
  }

  /**
   * @param value the shortcut app. If {@code null}, the stored shortcut is deleted.
   */
  public static void setAppShortcut(Context context, int appWidgetId, ComponentName value) {
    // A null shortcut removes the key instead of storing a value, so getAppShortcut then returns
    // null.
    if (value == null) SimpleSettings.deleteKey(context, CLASS, appWidgetId + KEY_SEPARATOR + KEY_APP_SHORTCUT);
    else SimpleSettings.setValue(context, CLASS, appWidgetId + KEY_SEPARATOR + KEY_APP_SHORTCUT, value.flattenToString());
  }

  public static boolean isButtonSettingsShown(Context context, int appWidgetId) {
    // The settings button stays hidden until a widget stores true for this key.
    return SimpleSettings.getBoolean(context, CLASS, appWidgetId + KEY_SEPARATOR + KEY_SHOW_BUTTON_SETTINGS, false);
  }

  public static void setButtonSettingsShown(Context context, int appWidgetId, boolean showingButtonSettings) {
    SimpleSettings.setValue(context, CLASS, appWidgetId + KEY_SEPARATOR + KEY_SHOW_BUTTON_SETTINGS, showingButtonSettings);
  }

  public static ContentProviderOperation getDeleteCpo(@NonNull Context context, int appWidgetId) {
    // sqlEscapeString quotes the pattern, so the selection compares column key with LIKE against
    // '<id>.%'. For widget 4 the pattern '4.%' matches "4.text_color_low" but not
    // "42.text_color_low", because the dot must follow the id directly.
    return CPOBuilder.newDelete(SimpleContract.getContentUri(context, CLASS, SimpleSettings.class))
        .withSelection(Strings.join("key", "LIKE", DatabaseUtils.sqlEscapeString(appWidgetId + ".%")), null)
        .build();
  }
}
