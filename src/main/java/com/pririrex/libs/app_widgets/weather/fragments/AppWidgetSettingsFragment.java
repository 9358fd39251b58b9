/*
 * Edits a draft of one weather widget's settings and copies that draft into the widget's stored
 * settings on request. Each control reads its start value from the draft Bundle returned by
 * getSettings, or from the stored AppWidgets value for the widget id in the arguments if the draft
 * lacks the key, and writes changes back with saveSettings. The static commitSettings reads the
 * draft under CLASSNAME, the same id getSettingsId returns, and writes only the keys the draft
 * holds. A city comes from the stored city id, from a clicked search suggestion, or from
 * AutoCityFinder, which waits for a device location and looks up the nearest city. The icon color
 * is chosen in a ColorPickerDialog whose result returns through fad7Messenger, and two content
 * observers show or hide the progress bar while suggestion queries run.
 */
package com.pririrex.libs.app_widgets.weather.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.BaseColumns;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.pririrex.libs.app_widgets.weather.R;
import com.pririrex.libs.app_widgets.weather.providers.OpenWeatherMapCitiesProvider;
import com.pririrex.libs.app_widgets.weather.providers.OpenWeatherMapCitiesSearchSuggestionProvider;
import com.pririrex.libs.app_widgets.weather.utils.AppWidgetTheme;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings.AppWidgets;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings.AppWidgets.MeasurementSystem;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings.AppWidgets.WindSpeed;
import com.pririrex.libs.commons.fragments.ColorPickerDialog;
import com.pririrex.libs.commons.utils.BatterySavingUtils;
import com.pririrex.libs.commons.utils.Spinners;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.MessengerProvider;
import bratania.android.geohash12.Geohash12;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.underdogs.NonNull;
import bratania.android.wake_lock_service.ToastsService;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Implements MessengerProvider so dialogs opened here can be handed this fragment and reach
 * fad7Messenger, which routes their results back into the draft.
 */
@SuppressLint("ValidFragment")
public class AppWidgetSettingsFragment extends Fad7
        implements MessengerProvider<Fad7> {

    /**
     * Serves both as the prefix of the argument key and as the settings id, so the draft this
     * fragment edits is the same one commitSettings reads.
     */
    private static final String CLASSNAME = AppWidgetSettingsFragment.class.getName();

    /**
     * Argument key read by getAppWidgetId; if it is missing, AppWidgetManager.INVALID_APPWIDGET_ID
     * is used as the widget id.
     */
    public static final String EXTRA_APP_WIDGET_ID = CLASSNAME + ".APP_WIDGET_ID";

    /*
     * TASKS
     * =====
     */
    private static final int TASK_ID_ICON_FILTER_COLOR_SELECTION = 0;

    /*
     * DATA
     * ====
     */
    private static final String SETTING_KEY__THEME_INDEX = "theme_index";

    private static final String SETTING_KEY__AUTO_FIND_CITY = "auto_find_city";

    /**
     * Holds the chosen city's id as a long; setCity removes the key when the city becomes null,
     * and onViewCreated treats -1 from storage as no city.
     */
    private static final String SETTING_KEY__CITY_ID = "city_id";

    private static final String SETTING_KEY__SHOW_HEADER = "show_header";

    private static final String SETTING_KEY__SHOW_PRESSURE_HUMIDITY_WIND
            = "show_pressure_humidity_wind";

    private static final String SETTING_KEY__SHOW_FORECAST = "show_forecast";

    private static final String SETTING_KEY__SHOW_SUNRISE_SUNSET = "show_sunrise_sunset";

    /**
     * Stored in the draft as a Serializable enum; commitSettings writes it through an AppWidgets
     * call that takes no widget id, unlike the per-widget keys.
     */
    private static final String SETTING_KEY__MEASUREMENT_SYSTEM = "measurement_system";

    /**
     * Stored as a Serializable WindSpeed taken from the wind spinner's adapter, which lists only
     * the speeds of the selected measurement system.
     */
    private static final String SETTING_KEY__WIND_SPEED = "wind_speed";

    private static final String SETTING_KEY__OPEN_SETTINGS_ON_TAP = "open_settings_on_tap";

    /**
     * Written to the draft only when a color is picked in the dialog; otherwise the swatch shows
     * the stored or theme default color and commitSettings leaves the stored color untouched.
     */
    private static final String SETTING_KEY__WEATHER_ICON_FILTER_COLOR = "weather_icon_filter_color";
    /*
     * DATA
     * ====
     */
    private final Handler mUiHandler = new Handler();

    /**
     * Receives results from dialogs that were given this fragment as a messenger provider; each
     * message is expected to carry the sending Fad7 in obj, is dispatched first by that object's
     * task id and then by msg.what.
     */
    private final Messenger fad7Messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final Fad7 fad7 = (Fad7) msg.obj;
            switch (fad7.getTaskId()) {
                case TASK_ID_ICON_FILTER_COLOR_SELECTION:
                    switch (msg.what) {
                        // Only MSG_COLOR_PICKED stores the picked color; any other code from the picker
                        // leaves the settings and the swatch unchanged.
                        case ColorPickerDialog.MSG_COLOR_PICKED: {
                            // The picked color is read as the dialog's int value at index 0, saved
                            // into the draft, and shown on the swatch at once so the screen
                            // matches the draft.
                            final int color = fad7.getIntValue(0);
                            final Bundle settings = getSettings();
                            settings.putInt(SETTING_KEY__WEATHER_ICON_FILTER_COLOR, color);
                            saveSettings(settings);
                            imageWeatherIconFilterColor.setImageDrawable(new ColorDrawable(color));
                        }
                        break;
                    }
                    break;
            }
        }
    });

    /*
     * VIEWS
     * =====
     */
    private Toolbar mToolbarCity;

    /**
     * Stays null until onViewCreated inflates the toolbar menu, which is why onSearchRequested
     * checks it; it is visible only while automatic city finding is off.
     */
    private MenuItem mMenuItemSearchCity;

    private SearchView mSearchViewCity;

    private View mViewGroupThemes;

    private Spinner mSpinnerThemes;

    private Spinner mSpinnerMeasurementSystems;

    private Spinner mSpinnerWindSpeeds;

    private ProgressBar mProgressBar;

    /**
     * Swatch whose click opens the color picker; its click listener is set in
     * updateWeatherIconFilterColor only for themes that support a custom icon color.
     */
    private ImageView imageWeatherIconFilterColor;

    private CompoundButton mSwitchAutoCity, mSwitchShow5dayForecast, mSwitchShowHeader,
            mSwitchShowPressureHumidityWind, mSwitchShowSunriseSunset, switchOpenSettingsOnTap;

    private View viewGroupWeatherIconFilterColor;

    /*
     * DATA
     * ====
     */
    private OpenWeatherMapCitiesProvider.City mCity;

    /**
     * At most one finder runs; startAutoCityFinder creates it only when this is null and
     * cancelAutoCityFinder clears it, both synchronized on the fragment.
     */
    private AutoCityFinder mAutoCityFinder;

    /**
     * Opening the city search turns automatic finding off; unchecking the switch runs the
     * checked-change listener, which cancels the finder and records false. Collapsing hides the
     * progress bar a running suggestion query may have shown.
     */
    private final MenuItemCompat.OnActionExpandListener mMenuItemSearchCityOnActionExpandListener
            = new MenuItemCompat.OnActionExpandListener() {

        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            if (mSwitchAutoCity.isChecked())
                mSwitchAutoCity.setChecked(false);

            // Returning true lets the action view expand; returning false would keep the search
            // closed.
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            mProgressBar.setVisibility(View.GONE);
            return true;
        }
    };

    private final SearchView.OnSuggestionListener mSearchViewCityOnSuggestionListener
            = new SearchView.OnSuggestionListener() {

        @Override
        public boolean onSuggestionSelect(int position) {
            // Returning false leaves keyboard or focus selection of a suggestion to SearchView's
            // default handling.
            return false;
        }

        @Override
        public boolean onSuggestionClick(int position) {
            // Rebuilds the city from the clicked suggestion row instead of letting SearchView
            // launch its search intent.
            final CursorAdapter cursorAdapter = mSearchViewCity.getSuggestionsAdapter();
            if (cursorAdapter != null) {
                final Cursor cursor = cursorAdapter.getCursor();
                if (cursor != null && cursor.moveToPosition(position)) {
                    // The extra-data column must hold two comma-separated longs, for example
                    // "123,456" splits into ["123", "456"]; a missing comma or a non-numeric part
                    // makes the indexing or parseLong below throw.
                    final String[] geohash_and_tzid = cursor
                            .getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA))
                            .split(Pattern.quote(","));
                    final long geohash = Long.parseLong(geohash_and_tzid[0]);
                    // The first number is passed to Geohash12.decode, and the two values it
                    // returns become the city's lat_lng arguments; the second number is the City
                    // constructor's last argument.
                    final double[] lat_lng = Geohash12.decode(geohash);
                    final OpenWeatherMapCitiesProvider.City city
                            = new OpenWeatherMapCitiesProvider.City(
                            cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)),
                            cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)),
                            cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)),
                            lat_lng[0], lat_lng[1], Long.parseLong(geohash_and_tzid[1]));
                    // setCity records the id in the draft, the search is closed, and automatic
                    // finding is switched off so a running finder cannot replace the chosen city.
                    setCity(city);
                    MenuItemCompat.collapseActionView(mMenuItemSearchCity);
                    mSwitchAutoCity.setChecked(false);
                }
            }

            // Returning true marks the click handled, so SearchView does not perform its own
            // default action for the suggestion.
            return true;
        }
    };

    /**
     * Shared by all three spinners and told apart by view id; each branch writes its key into the
     * draft, which is saved at the end.
     */
    private final AdapterView.OnItemSelectedListener mSpinnersOnItemSelectedListener
            = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            final Bundle settings = getSettings();

            final int id_parent = parent.getId();
            if (id_parent == R.id.nw__weather_app_widget__spinner__measurement_systems) {
                // Measurement-system changes are stored inside
                // updateMeasurementSystemsAndWindSpeeds, which also swaps the wind-speed list for
                // the new system.
                updateMeasurementSystemsAndWindSpeeds(false);
            } else if (id_parent == R.id.nw__weather_app_widget__spinner__wind_speeds) {
                settings.putSerializable(SETTING_KEY__WIND_SPEED,
                        (Serializable) parent.getAdapter().getItem(position));
            } else if (id_parent == R.id.nw__weather_app_widget__spinner__themes) {
                settings.putInt(SETTING_KEY__THEME_INDEX, position);
                // Picking a theme re-evaluates whether the icon color row is shown, and the theme
                // index is also passed to AppWidgetExtraSettingsFragment.setThemeIndex.
                updateWeatherIconFilterColor(AppWidgetTheme.getThemes(getContext())[position]);
                AppWidgetExtraSettingsFragment.setThemeIndex(getActivity(), position);
            }

            saveSettings(settings);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Shared by all six switches; each writes its boolean into the draft, and the auto-city switch
     * also starts or cancels the finder and toggles the search item.
     */
    private final CompoundButton.OnCheckedChangeListener mCompoundButtonsOnCheckedChangeListener
            = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            final Bundle settings = getSettings();

            final int id_buttonView = buttonView.getId();
            if (id_buttonView == R.id.nw__weather_app_widget__switch__auto_city) {
                mMenuItemSearchCity.setVisible(!isChecked);

                if (isChecked) {
                    // Any open search is closed before finding starts, so a typed search and the
                    // finder do not both set the city.
                    MenuItemCompat.collapseActionView(mMenuItemSearchCity);

                    startAutoCityFinder();
                } else {
                    cancelAutoCityFinder();

                    // With finding off and no city yet, the search is opened so the user can pick
                    // one; isResumed keeps this from happening while the screen is being set up.
                    if (getCity() == null && isResumed())
                        onSearchRequested();
                }

                settings.putBoolean(SETTING_KEY__AUTO_FIND_CITY, isChecked);
            } else if (id_buttonView == R.id.nw__weather_app_widget__switch__header) {
                settings.putBoolean(SETTING_KEY__SHOW_HEADER, isChecked);
            } else if (id_buttonView == R.id.nw__weather_app_widget__switch__pressure_humidity_wind) {
                settings.putBoolean(SETTING_KEY__SHOW_PRESSURE_HUMIDITY_WIND, isChecked);
            } else if (id_buttonView == R.id.nw__weather_app_widget__switch__5_day_forecast) {
                settings.putBoolean(SETTING_KEY__SHOW_FORECAST, isChecked);
            } else if (id_buttonView == R.id.nw__weather_app_widget__switch__sunrise_sunset) {
                settings.putBoolean(SETTING_KEY__SHOW_SUNRISE_SUNSET, isChecked);
            } else if (id_buttonView == R.id.nw__weather_app_widget__switch__open_settings_on_tap) {
                settings.putBoolean(SETTING_KEY__OPEN_SETTINGS_ON_TAP, isChecked);
            }

            saveSettings(settings);

            // At least one of the four content switches must stay on; the open-settings switch is
            // not counted. Turning off the last one, say the header with the other three off,
            // re-checks the header, which re-enters this listener and saves show_header as true.
            final boolean hasCheckedFields = mSwitchShowHeader.isChecked()
                    || mSwitchShow5dayForecast.isChecked()
                    || mSwitchShowPressureHumidityWind.isChecked()
                    || mSwitchShowSunriseSunset.isChecked();

            if (!hasCheckedFields) {
                mSwitchShowHeader.setChecked(true);
            }
        }
    };

    /**
     * Handles clicks on the color swatch by opening the picker preloaded with the color currently
     * in effect.
     */
    private final View.OnClickListener commandViewsOnClickListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = v.getId();

            if (id == R.id.nw__weather_app_widget__image__weather_icon_color) {
                final Bundle settings = getSettings();
                int iconFilterColor;
                // The draft color wins; otherwise the color is resolved from the stored value,
                // with the current theme's default color as fallback.
                if (settings.containsKey(SETTING_KEY__WEATHER_ICON_FILTER_COLOR))
                    iconFilterColor = settings.getInt(SETTING_KEY__WEATHER_ICON_FILTER_COLOR);
                else {
                    final int appWidgetId = getAppWidgetId();
                    final AppWidgetTheme[] appWidgetThemes = AppWidgetTheme.getThemes(getContext());

                    int appWidgetThemeIndex;
                    if (settings.containsKey(SETTING_KEY__THEME_INDEX))
                        appWidgetThemeIndex = settings.getInt(SETTING_KEY__THEME_INDEX);
                    else appWidgetThemeIndex = AppWidgets.getThemeIndex(getActivity(), appWidgetId);
                    // An out-of-range index falls back to the first theme, for example a stored
                    // index of 5 with three themes uses index 0.
                    if (appWidgetThemeIndex < 0 || appWidgetThemeIndex >= appWidgetThemes.length)
                        appWidgetThemeIndex = 0;
                    final AppWidgetTheme.ThemeData themeData = appWidgetThemes[appWidgetThemeIndex]
                            .parseThemeData(getContext());
                    iconFilterColor = AppWidgets.getWeatherIconFilterColor(getContext(),
                            appWidgetId, themeData.defaultIconColor);
                }

                // The task id makes the result come back under TASK_ID_ICON_FILTER_COLOR_SELECTION
                // in fad7Messenger, and adding this fragment as provider is what routes it there.
                new ColorPickerDialog()
                        .setInitialColor(iconFilterColor)
                        .setTaskId(TASK_ID_ICON_FILTER_COLOR_SELECTION)
                        .addMessengerProviders(AppWidgetSettingsFragment.this)
                        .setPositiveButton(android.R.string.ok)
                        .setNegativeButton(android.R.string.cancel)
                        .show(getFragmentManager());
            }
        }
    };

    /**
     * Registered on the suggestion provider's query-start URI; onChange runs on mUiHandler, and
     * the bar is shown only while the search is expanded.
     */
    private final ContentObserver mSearchSuggestionQueryStartListener
            = new ContentObserver(mUiHandler) {

        @Override
        public void onChange(boolean selfChange) {
            if (MenuItemCompat.isActionViewExpanded(mMenuItemSearchCity))
                mProgressBar.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Counterpart for the query-end URI; it hides the bar only while the search is expanded, and
     * collapsing the search hides it too.
     */
    private final ContentObserver mSearchSuggestionQueryEndListener
            = new ContentObserver(mUiHandler) {

        @Override
        public void onChange(boolean selfChange) {
            if (MenuItemCompat.isActionViewExpanded(mMenuItemSearchCity))
                mProgressBar.setVisibility(View.GONE);
        }
    };

    /**
     * Copies into AppWidgets only the keys present in the draft, so settings the user never
     * touched keep their stored values. Theme, city and the flags are written for appWidgetId;
     * measurement system and wind speed are written without it.
     */
    public static void commitSettings(Activity activity, int appWidgetId) {
        Bundle settings = getSettings(activity, CLASSNAME);

        if (settings.containsKey(SETTING_KEY__THEME_INDEX))
            AppWidgets.setThemeIndex(activity, appWidgetId, settings.getInt(SETTING_KEY__THEME_INDEX));

        if (settings.containsKey(SETTING_KEY__CITY_ID))
            AppWidgets.setCityId(activity, appWidgetId,
                    settings.getLong(SETTING_KEY__CITY_ID));

        if (settings.containsKey(SETTING_KEY__AUTO_FIND_CITY))
            AppWidgets.setUseAutoFindCity(activity, appWidgetId,
                    settings.getBoolean(SETTING_KEY__AUTO_FIND_CITY));

        if (settings.containsKey(SETTING_KEY__SHOW_HEADER))
            AppWidgets.setShowHeader(activity, appWidgetId,
                    settings.getBoolean(SETTING_KEY__SHOW_HEADER));

        if (settings.containsKey(SETTING_KEY__SHOW_PRESSURE_HUMIDITY_WIND))
            AppWidgets.setShowPressureHumidityWind(activity, appWidgetId,
                    settings.getBoolean(SETTING_KEY__SHOW_PRESSURE_HUMIDITY_WIND));

        if (settings.containsKey(SETTING_KEY__SHOW_FORECAST))
            AppWidgets.setShow5dayForecast(activity, appWidgetId,
                    settings.getBoolean(SETTING_KEY__SHOW_FORECAST));

        if (settings.containsKey(SETTING_KEY__SHOW_SUNRISE_SUNSET))
            AppWidgets.setShowSunriseSunset(activity, appWidgetId,
                    settings.getBoolean(SETTING_KEY__SHOW_SUNRISE_SUNSET));

        if (settings.containsKey(SETTING_KEY__MEASUREMENT_SYSTEM))
            AppWidgets.setMeasurementSystem(activity,
                    (MeasurementSystem) settings.getSerializable(SETTING_KEY__MEASUREMENT_SYSTEM));

        if (settings.containsKey(SETTING_KEY__WIND_SPEED))
            AppWidgets.setWindSpeed(activity,
                    (WindSpeed) settings.getSerializable(SETTING_KEY__WIND_SPEED));

        if (settings.containsKey(SETTING_KEY__OPEN_SETTINGS_ON_TAP))
            AppWidgets.setOpenSettingsOnTap(activity, appWidgetId,
                    settings.getBoolean(SETTING_KEY__OPEN_SETTINGS_ON_TAP));

        if (settings.containsKey(SETTING_KEY__WEATHER_ICON_FILTER_COLOR))
            AppWidgets.setWeatherIconFilterColor(activity, appWidgetId,
                    settings.getInt(SETTING_KEY__WEATHER_ICON_FILTER_COLOR));
    }

    /**
     * Returning CLASSNAME ties the draft used by getSettings and saveSettings to the one
     * commitSettings reads.
     */
    @Override
    protected Object getSettingsId() {
        return CLASSNAME;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout and finds views; listeners and initial values are set in
        // onViewCreated, after every field here is assigned.
        final View contentView
                = inflater.inflate(R.layout.nw__weather_app_widget__fragment__app_widget_settings,
                container, false);

        mProgressBar
                = contentView.findViewById(R.id.nw__weather_app_widget__progress_bar);
        mToolbarCity
                = contentView.findViewById(R.id.nw__weather_app_widget__toolbar__city);

        mViewGroupThemes = contentView.findViewById(R.id.nw__weather_app_widget__view_group__themes);
        mSpinnerThemes = contentView.findViewById(R.id.nw__weather_app_widget__spinner__themes);
        mSpinnerMeasurementSystems = contentView.findViewById(R.id.nw__weather_app_widget__spinner__measurement_systems);
        mSpinnerWindSpeeds = contentView.findViewById(R.id.nw__weather_app_widget__spinner__wind_speeds);

        viewGroupWeatherIconFilterColor
                = contentView.findViewById(R.id.nw__weather_app_widget__view_group__weather_icon_color);
        imageWeatherIconFilterColor = contentView
                .findViewById(R.id.nw__weather_app_widget__image__weather_icon_color);

        mSwitchAutoCity
                = contentView.findViewById(R.id.nw__weather_app_widget__switch__auto_city);
        mSwitchShow5dayForecast
                = contentView.findViewById(R.id.nw__weather_app_widget__switch__5_day_forecast);
        mSwitchShowHeader
                = contentView.findViewById(R.id.nw__weather_app_widget__switch__header);
        mSwitchShowPressureHumidityWind
                = contentView.findViewById(R.id.nw__weather_app_widget__switch__pressure_humidity_wind);
        mSwitchShowSunriseSunset
                = contentView.findViewById(R.id.nw__weather_app_widget__switch__sunrise_sunset);
        switchOpenSettingsOnTap
                = contentView.findViewById(R.id.nw__weather_app_widget__switch__open_settings_on_tap);

        return contentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every value below comes from the draft when it has the key, otherwise from the stored
        // per-widget setting, so a draft in progress takes precedence.
        final Bundle settings = getSettings();

        final int appWidgetId = getAppWidgetId();
        final AppWidgetTheme[] appWidgetThemes = AppWidgetTheme.getThemes(getContext());

        final boolean autoFindCity;
        if (settings.containsKey(SETTING_KEY__AUTO_FIND_CITY))
            autoFindCity = settings.getBoolean(SETTING_KEY__AUTO_FIND_CITY);
        else autoFindCity = AppWidgets.isUsingAutoFindCity(getContext(), appWidgetId);

        long cityId;

        if (settings.containsKey(SETTING_KEY__CITY_ID))
            cityId = settings.getLong(SETTING_KEY__CITY_ID);
        else cityId = AppWidgets.getCityId(getContext(), appWidgetId);

        // -1 means no city; otherwise the city row is looked up by id through the cities provider,
        // and if no row matches, the city stays null.
        if (cityId != -1L) {
            final Cursor cursor = getContext().getContentResolver()
                    .query(SimpleContract.getContentItemUri(getContext(),
                            OpenWeatherMapCitiesProvider.class,
                            OpenWeatherMapCitiesProvider.Cities.class,
                            cityId),
                            null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        setCity(OpenWeatherMapCitiesProvider.cursorToCity(cursor));
                    }
                } finally {
                    // Closed in finally so the cursor is released even if building the city
                    // throws.
                    cursor.close();
                }
            }
        }

        mToolbarCity.inflateMenu(R.menu.nw__weather_app_widget__fragment_activity_app_widget_settings__toolbar__city);

        mMenuItemSearchCity = mToolbarCity.getMenu().findItem(R.id.nw__weather_app_widget__action__search);
        MenuItemCompat.setOnActionExpandListener(mMenuItemSearchCity, mMenuItemSearchCityOnActionExpandListener);
        mSearchViewCity = (SearchView) MenuItemCompat.getActionView(mMenuItemSearchCity);
        mSearchViewCity.setOnSuggestionListener(mSearchViewCityOnSuggestionListener);
        final SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);
        // Suggestions and their query come from the searchable configuration of the hosting
        // activity's component.
        mSearchViewCity.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        // The listener is attached before setChecked(true) so that restoring automatic finding
        // also hides the search item, starts the finder and records true; when finding is off no
        // change event fires, so the item is made visible directly.
        mSwitchAutoCity.setOnCheckedChangeListener(mCompoundButtonsOnCheckedChangeListener);
        // Without fine location permission the stored auto-find flag is ignored. The switch stays
        // off, that off state is recorded so that OK stores what the screen showed, and manual
        // search stays available.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            if (autoFindCity)
                mSwitchAutoCity.setChecked(true);
            else mMenuItemSearchCity.setVisible(true);
        } else {
            settings.putBoolean(SETTING_KEY__AUTO_FIND_CITY, false);
            mMenuItemSearchCity.setVisible(true);
        }

        int appWidgetThemeIndex;
        // The theme picker is shown only when there is more than one theme; with exactly one,
        // index 0 is used and the row is hidden.
        if (appWidgetThemes.length > 1) {
            // The listener is removed while the adapter and selection are restored so the restored
            // position is not written back as a user choice.
            mSpinnerThemes.setOnItemSelectedListener(null);
            final CharSequence[] themeNames = new CharSequence[appWidgetThemes.length];
            for (int i = 0; i < appWidgetThemes.length; i++) {
                themeNames[i] = appWidgetThemes[i].colorScheme.getTitle(getContext());
            }
            mSpinnerThemes.setAdapter(Spinners.newSimpleArrayAdapter(getContext(), themeNames));

            if (settings.containsKey(SETTING_KEY__THEME_INDEX))
                appWidgetThemeIndex = settings.getInt(SETTING_KEY__THEME_INDEX);
            else appWidgetThemeIndex = AppWidgets
                    .getThemeIndex(getActivity(), appWidgetId);
            // Same clamp as in the swatch click handler, for example a stored index of -1 becomes
            // 0.
            if (appWidgetThemeIndex < 0 || appWidgetThemeIndex >= appWidgetThemes.length)
                appWidgetThemeIndex = 0;
            mSpinnerThemes.setSelection(appWidgetThemeIndex);

            // Re-attached in a posted runnable, so it runs after the setSelection above rather
            // than during this call.
            mSpinnerThemes.post(new Runnable() {
                @Override
                public void run() {
                    mSpinnerThemes.setOnItemSelectedListener(mSpinnersOnItemSelectedListener);
                }
            });

            mViewGroupThemes.setVisibility(View.VISIBLE);
        } else {
            appWidgetThemeIndex = 0;
            mViewGroupThemes.setVisibility(View.GONE);
        }
        // Relies on getThemes returning at least one theme, since index 0 is read when the picker
        // is hidden.
        updateWeatherIconFilterColor(appWidgetThemes[appWidgetThemeIndex]);

        /*
         * Set up spinners. Must set up measurement systems first.
         * ===
         */
        final MeasurementSystem measurementSystem;

        // Spinner positions must follow MeasurementSystem.values() order, because the ordinal is
        // used as the position here and the position as the index there.
        if (settings.containsKey(SETTING_KEY__MEASUREMENT_SYSTEM))
            measurementSystem = (MeasurementSystem)
                    settings.getSerializable(SETTING_KEY__MEASUREMENT_SYSTEM);
        else measurementSystem = AppWidgets.getMeasurementSystem(getContext());
        mSpinnerMeasurementSystems.setSelection(measurementSystem.ordinal());

        // Called with true before any spinner listener is attached; it writes the system and wind
        // speed into the draft and builds the wind list. A selection callback that later reports
        // the same system finds no change.
        updateMeasurementSystemsAndWindSpeeds(true);

        for (final Spinner spinner : new Spinner[]{mSpinnerMeasurementSystems, mSpinnerWindSpeeds}) {
            spinner.setOnItemSelectedListener(mSpinnersOnItemSelectedListener);
        }

        // These switches get their listener only after their values are restored below, so
        // restoring does not write to the draft or trigger the at-least-one-shown rule.
        mSwitchShowHeader.setChecked(settings.containsKey(SETTING_KEY__SHOW_HEADER)
                ? settings.getBoolean(SETTING_KEY__SHOW_HEADER)
                : AppWidgets.isShowingHeader(getContext(), appWidgetId));
        mSwitchShow5dayForecast.setChecked(settings.containsKey(SETTING_KEY__SHOW_FORECAST)
                ? settings.getBoolean(SETTING_KEY__SHOW_FORECAST)
                : AppWidgets.isShowing5dayForecast(getContext(), appWidgetId));
        mSwitchShowPressureHumidityWind.setChecked(settings.containsKey(SETTING_KEY__SHOW_PRESSURE_HUMIDITY_WIND)
                ? settings.getBoolean(SETTING_KEY__SHOW_PRESSURE_HUMIDITY_WIND)
                : AppWidgets.isShowingPressureHumidityWind(getContext(), appWidgetId));
        mSwitchShowSunriseSunset.setChecked(settings.containsKey(SETTING_KEY__SHOW_SUNRISE_SUNSET)
                ? settings.getBoolean(SETTING_KEY__SHOW_SUNRISE_SUNSET)
                : AppWidgets.isShowingSunriseSunset(getContext(), appWidgetId));

        switchOpenSettingsOnTap.setChecked(settings.containsKey(SETTING_KEY__OPEN_SETTINGS_ON_TAP)
                ? settings.getBoolean(SETTING_KEY__OPEN_SETTINGS_ON_TAP)
                : AppWidgets.getOpenSettingsOnTap(getContext(), appWidgetId));

        // The auto-city switch is left out because it was wired earlier.
        for (final CompoundButton button : new CompoundButton[]{mSwitchShow5dayForecast, mSwitchShowHeader,
                mSwitchShowPressureHumidityWind, mSwitchShowSunriseSunset, switchOpenSettingsOnTap})
            button.setOnCheckedChangeListener(mCompoundButtonsOnCheckedChangeListener);

        // Support for Huawei devices
        final boolean hasProtectedAppsSettings = BatterySavingUtils.hasHuaweiProtectedAppsSetting(getContext());
        // The button gets a listener only when the protected-apps setting exists; the text and
        // card are hidden in the other case, so the button stays unreachable.
        if (hasProtectedAppsSettings)
            getView().findViewById(R.id.nw__weather_app_widget__button__protected_apps__show)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BatterySavingUtils.showHuaweiProtectedApps(getContext());
                        }
                    });
        getView().findViewById(R.id.nw__weather_app_widget__text__protected_apps)
                .setVisibility(hasProtectedAppsSettings ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.nw__weather_app_widget__card__protected_apps)
                .setVisibility(hasProtectedAppsSettings ? View.VISIBLE : View.GONE);
    }

    /**
     * The observers are registered here and unregistered in onDestroy, so they stay active across
     * view recreation until the fragment is destroyed.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final ContentResolver contentResolver = getContext().getContentResolver();
        contentResolver.registerContentObserver(
                OpenWeatherMapCitiesSearchSuggestionProvider.URI_QUERY_START,
                false, mSearchSuggestionQueryStartListener);
        contentResolver.registerContentObserver(
                OpenWeatherMapCitiesSearchSuggestionProvider.URI_QUERY_END,
                false, mSearchSuggestionQueryEndListener);
    }

    @Override
    public void onDestroy() {
        final ContentResolver contentResolver = getContext().getContentResolver();
        for (ContentObserver contentObserver : new ContentObserver[]{
                mSearchSuggestionQueryStartListener,
                mSearchSuggestionQueryEndListener})
            contentResolver.unregisterContentObserver(contentObserver);

        // Cancelling stops a running finder so its callbacks do not reach a destroyed fragment's
        // views.
        cancelAutoCityFinder();

        super.onDestroy();
    }

    /**
     * Every dialog gets the same messenger, whatever Fad7 is passed in; fad7Messenger tells
     * results apart by task id.
     */
    @Override
    public Messenger getMessenger(@NonNull Fad7 fad7) {
        return fad7Messenger;
    }

    /**
     * Requires arguments to be set on the fragment; a missing id yields INVALID_APPWIDGET_ID.
     */
    private int getAppWidgetId() {
        return getArguments().getInt(EXTRA_APP_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    /**
     * Shows the color row only for themes that allow a custom icon color; it displays the draft
     * color or else the stored color with the theme default as fallback, and writes nothing to the
     * draft.
     */
    private void updateWeatherIconFilterColor(@NonNull AppWidgetTheme appWidgetTheme) {
        final AppWidgetTheme.ThemeData themeData = appWidgetTheme.parseThemeData(getContext());
        if (themeData.supportChangingIconFilterColor) {
            viewGroupWeatherIconFilterColor.setVisibility(View.VISIBLE);
            final Bundle settings = getSettings();
            final int color;
            if (settings.containsKey(SETTING_KEY__WEATHER_ICON_FILTER_COLOR))
                color = settings.getInt(SETTING_KEY__WEATHER_ICON_FILTER_COLOR);
            else color = AppWidgets.getWeatherIconFilterColor(getContext(),
                    getAppWidgetId(), themeData.defaultIconColor);

            imageWeatherIconFilterColor.setImageDrawable(new ColorDrawable(color));
            imageWeatherIconFilterColor.setOnClickListener(commandViewsOnClickListener);
        } else viewGroupWeatherIconFilterColor.setVisibility(View.GONE);
    }

    /**
     * Does nothing before onViewCreated has created the search menu item.
     */
    public void onSearchRequested() {
        if (mMenuItemSearchCity != null) {
            MenuItemCompat.expandActionView(mMenuItemSearchCity);
        }
    }

    /**
     * @param notifyUser if true, users will be notified when the settings can not be committed because
     *                   of incomplete input data.
     * @return <b>true</b> if all requirement input data are valid. <b>False</b> to otherwise.
     */
    public boolean canCommitSettings(boolean notifyUser) {
        // A chosen city is the only requirement; every other setting has a stored fallback.
        final boolean ok = getCity() != null;

        if (!ok && notifyUser)
            ToastsService.toastShort(getContext(), R.string.nw__weather_app_widget__msg__choose_a_city);

        return ok;
    }

    /**
     * A new task is created on each start, since an AsyncTask instance can be executed only once.
     */
    private synchronized void startAutoCityFinder() {
        if (mAutoCityFinder == null) {
            mAutoCityFinder = new AutoCityFinder();
            mAutoCityFinder.execute();
        }
    }

    private synchronized void cancelAutoCityFinder() {
        if (mAutoCityFinder != null) {
            // cancel(true) interrupts the background sleep, and onCancelled then runs instead of
            // onPostExecute; clearing the field lets the next start create a fresh task.
            mAutoCityFinder.cancel(true);
            mAutoCityFinder = null;
        }
    }

    /**
     * Compares by reference, so passing the current city object does nothing; null clears the
     * toolbar titles and removes the city id from the draft.
     */
    private void setCity(OpenWeatherMapCitiesProvider.City city) {
        if (mCity != city) {
            mCity = city;
            mToolbarCity.setTitle(mCity != null ? mCity.name : null);
            mToolbarCity.setSubtitle(mCity != null ? mCity.country : null);

            final Bundle settings = getSettings();
            if (city != null)
                settings.putLong(SETTING_KEY__CITY_ID, city.id);
            else settings.remove(SETTING_KEY__CITY_ID);
            saveSettings(settings);
        }
    }

    private OpenWeatherMapCitiesProvider.City getCity() {
        return mCity;
    }

    /**
     * With initialization true, it stores the selected system and the wind speed (draft value,
     * else stored) and builds the wind list; otherwise it acts only when the system differs from
     * the draft.
     */
    private void updateMeasurementSystemsAndWindSpeeds(boolean initialization) {
        final int pos = mSpinnerMeasurementSystems.getSelectedItemPosition();
        // Returns early while the spinner has no selection, so nothing is stored.
        if (pos == AdapterView.INVALID_POSITION)
            return;

        final Bundle settings = getSettings();
        final MeasurementSystem selectedMeasurementSystem
                = MeasurementSystem.values()[pos];

        if (initialization) {
            settings.putSerializable(SETTING_KEY__MEASUREMENT_SYSTEM, selectedMeasurementSystem);
            final WindSpeed windSpeed;
            if (settings.containsKey(SETTING_KEY__WIND_SPEED))
                windSpeed = (WindSpeed) settings.getSerializable(SETTING_KEY__WIND_SPEED);
            else {
                windSpeed = AppWidgets.getWindSpeed(getContext());
                settings.putSerializable(SETTING_KEY__WIND_SPEED, windSpeed);
            }
            saveSettings(settings);
            mSpinnerWindSpeeds.setAdapter(Spinners.newSimpleArrayAdapter(getContext(),
                    selectedMeasurementSystem.windSpeeds));
            // Picks the stored wind speed's position in the new list, or position 0 when the
            // system does not offer that speed.
            int windPos = 0;
            for (int i = 0; i < selectedMeasurementSystem.windSpeeds.length; i++) {
                if (selectedMeasurementSystem.windSpeeds[i] == windSpeed) {
                    windPos = i;
                    break;
                }
            }
            mSpinnerWindSpeeds.setSelection(windPos);
            return;
        }

        // Enums are compared by reference, which is exact for enum constants; an unchanged system
        // keeps the current wind list and its selection.
        if (selectedMeasurementSystem != settings.getSerializable(SETTING_KEY__MEASUREMENT_SYSTEM)) {
            settings.putSerializable(SETTING_KEY__MEASUREMENT_SYSTEM, selectedMeasurementSystem);
            saveSettings(settings);
            mSpinnerWindSpeeds.setAdapter(Spinners.newSimpleArrayAdapter(getContext(),
                    selectedMeasurementSystem.windSpeeds));
        }
    }

    /**
     * Requests one location update from every provider on the main thread, waits in the background
     * until one arrives, then looks up the nearest city and sets it on the main thread.
     */
    private class AutoCityFinder extends AsyncTask<Void, Void, OpenWeatherMapCitiesProvider.City>
            implements LocationListener {

        private LocationManager mLocationManager;

        /**
         * Written by onLocationChanged on the main thread and read by the background loop;
         * volatile makes the write visible there.
         */
        private volatile Location mLocation = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);

            mLocationManager = (LocationManager) getContext()
                    .getSystemService(Context.LOCATION_SERVICE);

            // Updates are delivered on the main looper because the background thread running
            // doInBackground has no looper of its own.
            for (String provider : mLocationManager.getAllProviders())
                mLocationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
        }

        @Override
        protected OpenWeatherMapCitiesProvider.City doInBackground(Void... params) {
            // Polls every 500 ms with no time limit; a location arriving after 1.2 s is seen at
            // the check after the third sleep, at about 1.5 s.
            final int delay = 500;

            // Wait until a location arrives or the task is cancelled
            while ((mLocation == null)) {
                if (isCancelled()) return null;

                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }

            OpenWeatherMapCitiesProvider.City result = null;

            if (mLocation != null) {

                // The nearest-city lookup runs on the background thread, off the main thread.
                result = OpenWeatherMapCitiesProvider
                        .findNearestCity(getContext(), mLocation);
            }

            return result;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            removeLocationUpdates();
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(OpenWeatherMapCitiesProvider.City result) {
            super.onPostExecute(result);

            // A null result, when no location arrived or no city was found, leaves the current
            // city unchanged.
            if (result != null && !isCancelled()) {
                setCity(result);
            }

            // Removes the remaining single-update requests, since only one provider's answer is
            // needed and the others could still arrive.
            removeLocationUpdates();
            mProgressBar.setVisibility(View.GONE);
        }

        private void removeLocationUpdates() {
            // mLocationManager is set in onPreExecute, so it is non-null whenever this runs from
            // onCancelled or onPostExecute.
            mLocationManager.removeUpdates(this);
        }

        @Override
        public void onLocationChanged(Location location) {
            // Only the latest location is kept; the background loop reads it on its next check.
            mLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
