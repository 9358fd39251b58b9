/*
 * Configuration screen for a weather app widget, showing a main settings tab and an effects tab in
 * a ViewPager. The adapter passes the widget id to both fragments. OK asks the main fragment
 * whether the settings can be committed, commits both fragments' settings and chooses which
 * widgets to refresh. That is only this widget, unless the measurement system or wind speed
 * changed, in which case it is every weather widget with this one first. It then returns RESULT_OK
 * with the id, finishes and starts the updater service. Cancel returns RESULT_CANCELED, and a
 * permissions handler asks for fine location.
 */
package com.pririrex.libs.app_widgets.weather.activities;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.pririrex.libs.app_widgets.weather.R;
import com.pririrex.libs.app_widgets.weather.fragments.AppWidgetExtraSettingsFragment;
import com.pririrex.libs.app_widgets.weather.fragments.AppWidgetSettingsFragment;
import com.pririrex.libs.app_widgets.weather.receivers.WeatherAppWidgetProvider;
import com.pririrex.libs.app_widgets.weather.services.WeatherAppWidgetsUpdaterService;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;
import com.pririrex.libs.commons.activities.BaseActivityAppWidgetSettings;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;

import bratania.android.fad7.ActivityWithFragments;

import java.util.ArrayList;
import java.util.List;

public class ActivityAppWidgetSettings extends BaseActivityAppWidgetSettings {
  private ViewPager mPager;
  private final View.OnClickListener mButtonsOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      final int id = v.getId();
      if (id == R.id.nw__weather_app_widget__button__ok) {
          List<Fragment> lFragments = getSupportFragmentManager().getFragments();
          // With no attached fragments the click does nothing and the activity stays open.
          if (lFragments == null || lFragments.isEmpty()) return;
          boolean canCommitSettings = false;
          for (Fragment fragment : lFragments) {
            if (fragment instanceof AppWidgetSettingsFragment) {
              // Only the first AppWidgetSettingsFragment found decides. If none is attached,
              // canCommitSettings stays false and nothing is committed.
              canCommitSettings = ((AppWidgetSettingsFragment) fragment).canCommitSettings(true);
              break;
            }
          }
          if (canCommitSettings) {
            final int appWidgetId = getAppWidgetId();
            // These getters take no widget id, so the values are shared by all widgets. They are
            // read before the commits so that a change can be detected afterwards.
            final LibSettings.AppWidgets.MeasurementSystem lastMeasurementSystem = LibSettings.AppWidgets.getMeasurementSystem(ActivityAppWidgetSettings.this);
            final LibSettings.AppWidgets.WindSpeed lastWindSpeed = LibSettings.AppWidgets.getWindSpeed(ActivityAppWidgetSettings.this);
            AppWidgetExtraSettingsFragment.commitSettings(ActivityAppWidgetSettings.this, appWidgetId);
            AppWidgetSettingsFragment.commitSettings(ActivityAppWidgetSettings.this, appWidgetId);
            final int[] lWidgetIds;
            // If neither shared value changed, only this widget is refreshed. If, say, the
            // measurement system switched, every WeatherAppWidgetProvider widget is refreshed,
            // because all of them show units.
            if (LibSettings.AppWidgets.getMeasurementSystem(ActivityAppWidgetSettings.this) == lastMeasurementSystem &&
                LibSettings.AppWidgets.getWindSpeed(ActivityAppWidgetSettings.this) == lastWindSpeed) {
              lWidgetIds = new int[]{appWidgetId};
            } else {
              List<Integer> list = AppWidgetUtils.getAppWidgetIds(ActivityAppWidgetSettings.this, new Class[]{WeatherAppWidgetProvider.class});
              //  Put our working app widget Id to first element of the list.
              list.remove((Integer) appWidgetId);
              // The id is inserted even when it was not in the list, so the array always starts
              // with the widget being configured.
              list.add(0, appWidgetId);
              lWidgetIds = new int[list.size()];
              for (int i = 0; i < lWidgetIds.length; i++) lWidgetIds[i] = list.get(i);
            }
            // For ACTION_APPWIDGET_CONFIGURE, the host keeps a newly added widget only if it gets
            // RESULT_OK with EXTRA_APPWIDGET_ID.
            setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
            finish();
            // finish() only schedules the end of the activity, so the activity can still serve as
            // the context that starts the updater.
            WeatherAppWidgetsUpdaterService.IntentBuilder.newAppWidgetsUpdater(ActivityAppWidgetSettings.this, lWidgetIds).setShowUpdateProgress(true).start();
          }
      } else if (id == R.id.nw__weather_app_widget__button__cancel) {
          // A canceled configure result makes the host drop a widget that is being added.
          setResult(RESULT_CANCELED);
          finish();
      }
    }
  };

  //********************************************************************************************//
  //------------------------------------------------------------------------< STATIC MEMBERS >----//
  //********************************************************************************************//

  /**
   * Creates a new intent to update an app widget ID with ID = {@code appWidgetId}.
   *
   * @return a new {@link Intent} instance
   */
  public static final Intent newIntentToUpdateAppWidget(Context context, int appWidgetId) {
    // The intent is explicit, so it opens this activity with the configure action and the widget
    // id extra.
    Intent result = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, null, context, ActivityAppWidgetSettings.class)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    //  Unique data per app widget ID, so that Intent#filterEquals tells these intents apart
    result.setData(Uri.parse(result.toUri(Intent.URI_INTENT_SCHEME)));
    return result;
  }


  //********************************************************************************************//
  //--------------------------------------------------------------------------< INHERITED METHODS
  //********************************************************************************************//

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The views looked up below come from this layout, and it is assigned before super.onCreate()
    // runs.
    assignIntentBuilder().setLayoutId(R.layout.nw__weather_app_widget__activity__app_widget_settings);
    super.onCreate(savedInstanceState);
    // If the base class has already finished the activity, the pager, buttons and permissions
    // handler are not set up.
    if (isFinishing()) return;

    mPager = findViewById(R.id.nw__weather_app_widget__pager);
    TabLayout tabLayout = findViewById(R.id.nw__weather_app_widget__tab);
    mPager.setAdapter(new FragmentAdapter(getSupportFragmentManager(), getAppWidgetId()));
    tabLayout.setupWithViewPager(mPager);

    // Both buttons share one listener that branches on the clicked view's id.
    for (int id : new int[]{R.id.nw__weather_app_widget__button__ok, R.id.nw__weather_app_widget__button__cancel})
      findViewById(id).setOnClickListener(mButtonsOnClickListener);

    // When the permission is denied the activity stays open, no denial explanation is shown, and
    // approval needs no extra action.
    setPermissionsHandler(new ActivityWithFragments.PermissionsHandler() {
      @Override
      public boolean shouldFinishWhenRequestingPermissionsNotApproved() {
        return false;
      }

      @Override
      public CharSequence getPermissionsDetailsMessage() {
        return getString(R.string.nw__weather_app_widget__msg__app_widget__permissions_details);
      }

      @Override
      public CharSequence getUserDenialExplainingMessage() {
        return null;
      }

      @Override
      public String[] getPermissions() {
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
      }

      @Override
      public void onPermissionsApproved() {}
    });
  }

  @Override
  public boolean onSearchRequested() {
    // Forwards the search key only to an AppWidgetSettingsFragment in that container. Returning
    // false tells the system that no search UI was launched.
    final Fragment firstFragment = getSupportFragmentManager().findFragmentById(R.id.fad7_f5f48ccd__fragment);
    if (firstFragment instanceof AppWidgetSettingsFragment) ((AppWidgetSettingsFragment) firstFragment).onSearchRequested();
    return false;
  }

  //********************************************************************************************//
  //--------------------------------------------------------------------------< INNER CLASSES >----//
  //********************************************************************************************//

  private class FragmentAdapter extends FragmentStatePagerAdapter {
    /**
     * The list order sets the tab positions and must match mTitleIds: index 0 is the main page and
     * index 1 is the effects page.
     */
    private final List<ActivityWithFragments.FragmentInfo> mFragmentInfos = new ArrayList<>();
    private final int[] mTitleIds = new int[]{
        R.string.nw__weather_app_widget__main,
        R.string.nw__weather_app_widget__effects};

    public FragmentAdapter(FragmentManager fm, int appWidgetId) {
      super(fm);
      {
        Bundle args = new Bundle();
        args.putInt(AppWidgetSettingsFragment.EXTRA_APP_WIDGET_ID, appWidgetId);
        mFragmentInfos.add(new ActivityWithFragments.FragmentInfo(AppWidgetSettingsFragment.class, 0, args));
      }
      {
        Bundle args = new Bundle();
        args.putInt(AppWidgetExtraSettingsFragment.EXTRA_APP_WIDGET_ID, appWidgetId);
        mFragmentInfos.add(new ActivityWithFragments.FragmentInfo(AppWidgetExtraSettingsFragment.class, 0, args));
      }
    }

    @Override
    public Fragment getItem(int position) {
      ActivityWithFragments.FragmentInfo fragmentInfo = mFragmentInfos.get(position);
      Fragment result;
      try {
        // Any failure to create the fragment is rethrown unchecked, so a bad FragmentInfo crashes
        // the activity instead of leaving the page empty.
        result = fragmentInfo.newFragment();
      } catch (Throwable throwable) {
        throwable.printStackTrace();
        throw new RuntimeException(throwable);
      }
      // Arguments the fragment already has are kept, and on equal keys putAll overwrites them with
      // the adapter's values, such as the widget id.
      if (fragmentInfo.args != null) {
        Bundle args = result.getArguments();
        if (args == null) result.setArguments(fragmentInfo.args);
        else args.putAll(fragmentInfo.args);
      }
      // Each time the effects page is created, it gets the theme index stored for this widget
      // through the static setThemeIndex.
      if (result instanceof AppWidgetExtraSettingsFragment) {
        AppWidgetExtraSettingsFragment.setThemeIndex(ActivityAppWidgetSettings.this,
            LibSettings.AppWidgets.getThemeIndex(ActivityAppWidgetSettings.this, getAppWidgetId()));
      }
      return result;
    }

    @Override
    public int getCount() {
      // Two pages, one per FragmentInfo added in the constructor.
      return mFragmentInfos.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
      // The position indexes mTitleIds, so it has to stay as long as mFragmentInfos.
      return ActivityAppWidgetSettings.this.getString(mTitleIds[position]);
    }
  }//class FragmentAdapter
}
