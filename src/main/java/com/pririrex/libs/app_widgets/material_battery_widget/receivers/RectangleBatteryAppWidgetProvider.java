package com.pririrex.libs.app_widgets.material_battery_widget.receivers;

/**
 * The provider for Rectangle app widget. It behaves as the circle one; AppWidgetTheme gives it the
 * rectangle theme.
 */
public class RectangleBatteryAppWidgetProvider extends CircleBatteryAppWidgetProvider {
}//RectangleBatteryAppWidgetProvider
