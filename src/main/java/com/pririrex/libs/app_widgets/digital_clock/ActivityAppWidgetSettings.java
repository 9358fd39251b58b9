package com.pririrex.libs.app_widgets.digital_clock;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pririrex.libs.app_widgets.digital_clock.fragments.FragmentActivityAppWidgetSettings;
import com.pririrex.libs.commons.activities.BaseActivityAppWidgetSettings;

/**
 * Settings activity for the Digital Clock widget.
 */
public class ActivityAppWidgetSettings extends BaseActivityAppWidgetSettings {

  /**
   * Creates a new intent to configure the given app widget.
   *
   * @param context Context required to prepare intent
   * @param appWidgetId ID of the widget to configure
   * @return An Intent with the action, the widget ID and unique data
   */
  public static final Intent newIntentToUpdateAppWidget(Context context, int appWidgetId) {
    final Intent result =
        new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, null, context,
            ActivityAppWidgetSettings.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    // The intent's own URI string becomes its data. Extras are ignored when intents are compared,
    // so each widget ID gives a distinct intent.
    result.setData(Uri.parse(result.toUri(Intent.URI_INTENT_SCHEME)));
    return result;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    // The fragment and its widget ID are set before the superclass's onCreate runs.
    Bundle bundle = new Bundle();
    bundle.putInt(FragmentActivityAppWidgetSettings.EXTRA_APP_WIDGET_ID, getAppWidgetId());
    assignIntentBuilder().setFragment(FragmentActivityAppWidgetSettings.class, bundle);
    super.onCreate(savedInstanceState);
  }
}
