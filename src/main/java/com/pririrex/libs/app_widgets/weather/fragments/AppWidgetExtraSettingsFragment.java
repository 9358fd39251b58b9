/*
 * Lets the user pick per-widget fonts, text shadow, background and background transparency,
 * keeping the choices in a pending Bundle (obtained with getSettings and stored with saveSettings)
 * instead of writing them straight to LibSettings. Each control listener reads that bundle, writes
 * its own key and saves it back, while onViewCreated and reloadFonts fill the controls from a
 * pending value first and from LibSettings second. The hosting activity calls setThemeIndex to
 * switch the previewed theme, which stores the index and broadcasts locally so a live fragment
 * rebuilds its font spinners. It later calls commitSettings to copy whichever keys were set into
 * LibSettings for one widget id.
 */
package com.pririrex.libs.app_widgets.weather.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.pririrex.libs.app_widgets.weather.R;
import com.pririrex.libs.app_widgets.weather.utils.AppWidgetTheme;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;
import com.pririrex.libs.commons.utils.Spinners;

import bratania.android.fad7.Fad7;

/**
 * Extra settings. The parent activity needs to call static method {@link #commitSettings(Activity, int)} to apply
 * the settings.
 */
@SuppressLint("ValidFragment")
public class AppWidgetExtraSettingsFragment extends Fad7 {

    /**
     * Serves as the settings id shared by the static methods and getSettingsId, and as the prefix
     * of the argument key and the reload action.
     */
    private static final String CLASSNAME = AppWidgetExtraSettingsFragment.class.getName();

    /**
     * Argument key for the widget id; getAppWidgetId falls back to
     * AppWidgetManager.INVALID_APPWIDGET_ID when it is absent.
     */
    public static final String EXTRA_APP_WIDGET_ID = CLASSNAME + ".APP_WIDGET_ID";

    /**
     * Keys in the pending bundle; the theme index is written only by setThemeIndex, read only by
     * reloadFonts and never copied by commitSettings.
     */
    private static final String SETTING_KEY__THEME_INDEX = "theme_index";
    private static final String SETTING_KEY__TEMPERATURE_FONT_INDEX = "temperature_font_index";
    private static final String SETTING_KEY__NORMAL_FONT_INDEX = "normal_font_index";
    @SuppressWarnings("ConstantNamingConvention")
    private static final String SETTING_KEY__TEXT_SHADOW = "text_shadow";
    @SuppressWarnings("ConstantNamingConvention")
    private static final String SETTING_KEY__BACKGROUND = "background";
    @SuppressWarnings("ConstantNamingConvention")
    private static final String SETTING_KEY__BACKGROUND_TRANSPARENCY = "background_transparency";
    /**
     * Upper end of the stored transparency; the seek bar's 0..25 range maps linearly onto 0..0.5,
     * so each step is 2%.
     */
    private static final float SEEKBAR_BACKGROUND_TRANSPARENCY_MAX_PERCENTAGE = 0.5f;

    private static final int SEEKBAR_BACKGROUND_TRANSPARENCY_MAX_VALUE = 25;

    private Spinner mSpinnerNormalFonts;
    private Spinner mSpinnerTemperatureFonts;
    private CompoundButton mSwitchTextShadow;
    private CompoundButton mSwitchBgr;
    private SeekBar mSeekBarBgrTransparency;
    private TextView mTextBgrTransparency;

    private static final String ACTION_RELOAD_THEME = CLASSNAME + ".RELOAD_THEME";
    /**
     * Receives ACTION_RELOAD_THEME, which setThemeIndex sends through LocalBroadcastManager.
     */
    private final BroadcastReceiver mInternalReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Without a view, onViewCreated() reloads the fonts from the pending theme index.
            if (ACTION_RELOAD_THEME.equals(action) && getView() != null)
                reloadFonts();
        }

    };
    /**
     * Stores the chosen position under the key of whichever font spinner fired; a spinner with any
     * other id saves the bundle unchanged.
     */
    private final AdapterView.OnItemSelectedListener mSpinnersOnItemSelectedListener = new AdapterView
            .OnItemSelectedListener() {

        @Override
        public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
            final Bundle settings = getSettings();

            final int viewId = parent.getId();
            if (viewId == R.id.nw__weather_app_widget__spinner__temperature_fonts)
                settings.putSerializable(SETTING_KEY__TEMPERATURE_FONT_INDEX, position);
            else if (viewId == R.id.nw__weather_app_widget__spinner__normal_fonts)
                settings.putSerializable(SETTING_KEY__NORMAL_FONT_INDEX, position);
            saveSettings(settings);
        }

        @Override
        public void onNothingSelected(final AdapterView<?> parent) {
        }

    };
    /**
     * Records the text shadow and background switches under their own keys; the listener is
     * attached only after each switch gets its initial state.
     */
    private final CompoundButton.OnCheckedChangeListener mCompoundButtonsOnCheckedChangeListener = new
            CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            final Bundle settings = getSettings();

            final int viewId = buttonView.getId();
            if (viewId == R.id.nw__weather_app_widget__switch__text_shadow)
                settings.putBoolean(SETTING_KEY__TEXT_SHADOW, isChecked);
            else if (viewId == R.id.nw__weather_app_widget__switch__bgr)
                settings.putBoolean(SETTING_KEY__BACKGROUND, isChecked);
            saveSettings(settings);
        }

    };
    private final SeekBar.OnSeekBarChangeListener mSeekBarsOnChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            final Bundle settings = getSettings();

            if (seekBar.getId() == R.id.nw__weather_app_widget__seek_bar__bgr_transparency) {
                // Maps progress to a fraction, e.g. progress 10 gives 10 / 25 * 0.5 = 0.2 and
                // progress 25 gives 0.5.
                float percentage = (float) progress / SEEKBAR_BACKGROUND_TRANSPARENCY_MAX_VALUE *
                        SEEKBAR_BACKGROUND_TRANSPARENCY_MAX_PERCENTAGE;
                // Only user moves are stored, so the setProgress call in onViewCreated refreshes
                // the label without turning the truncated LibSettings value into a pending change
                // that commitSettings would write back.
                if (fromUser)
                    settings.putFloat(SETTING_KEY__BACKGROUND_TRANSPARENCY, percentage);
                // Shows the fraction as a whole percentage, e.g. 0.2 becomes "20%".
                mTextBgrTransparency.setText(String.format("%.0f%%", percentage * 100));
            }
            saveSettings(settings);
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
        }

    };

    /**
     * Commit settings into library's shared preferences.
     *
     * @param context      the context.
     * @param appWidgetId  the app widget id.
     */
    public static void commitSettings(final Activity context, final int appWidgetId) {
        // A key is written only if it is in the pending bundle, so settings the user never touched
        // keep their stored values.
        @SuppressWarnings("deprecation") final Bundle settings = getSettings(context, CLASSNAME);

        if (settings.containsKey(SETTING_KEY__TEMPERATURE_FONT_INDEX))
            LibSettings.AppWidgets.setTemperatureFontIndex(context, appWidgetId, settings.getInt
                    (SETTING_KEY__TEMPERATURE_FONT_INDEX));
        if (settings.containsKey(SETTING_KEY__NORMAL_FONT_INDEX))
            LibSettings.AppWidgets.setNormalFontIndex(context, appWidgetId, settings.getInt(SETTING_KEY__NORMAL_FONT_INDEX));
        if (settings.containsKey(SETTING_KEY__TEXT_SHADOW))
            LibSettings.AppWidgets.setShowTextShadow(context, appWidgetId, settings.getBoolean
                    (SETTING_KEY__TEXT_SHADOW));
        if (settings.containsKey(SETTING_KEY__BACKGROUND))
            LibSettings.AppWidgets.setShowBackground(context, appWidgetId, settings.getBoolean
                    (SETTING_KEY__BACKGROUND));
        if (settings.containsKey(SETTING_KEY__BACKGROUND_TRANSPARENCY))
            LibSettings.AppWidgets.setBackgroundTransparency(context, appWidgetId, settings.getFloat
                    (SETTING_KEY__BACKGROUND_TRANSPARENCY));
    }

    /**
     * Set theme index to the settings.
     *
     * @param context    the context.
     * @param themeIndex theme index.
     */
    public static void setThemeIndex(final Activity context, final int themeIndex) {
        // The bundle can be null here; a new one is then created and registered with setSettings
        // before the index is put into it.
        @SuppressWarnings("deprecation") Bundle settings = getSettings(context, CLASSNAME);
        if (settings == null) {
            settings = new Bundle();
            setSettings(context, settings, CLASSNAME);
        }

        settings.putInt(SETTING_KEY__THEME_INDEX, themeIndex);
        // A fragment that is alive reloads its fonts at once; the pending index stays in the
        // bundle for later reads.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_RELOAD_THEME));
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Object getSettingsId() {
        // Same id the static methods pass to getSettings and setSettings.
        return CLASSNAME;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so theme changes reach the fragment for
        // its whole lifetime; while it has no view, the pending index waits for onViewCreated.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mInternalReceiver, new IntentFilter
                (ACTION_RELOAD_THEME));
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.nw__weather_app_widget__fragment__app_widget_extra_settings,
                container, false);

        mSpinnerNormalFonts = result.findViewById(R.id.nw__weather_app_widget__spinner__normal_fonts);
        mSpinnerTemperatureFonts = result.findViewById(R.id
                .nw__weather_app_widget__spinner__temperature_fonts);
        mSwitchTextShadow = result.findViewById(R.id.nw__weather_app_widget__switch__text_shadow);
        mSwitchBgr = result.findViewById(R.id.nw__weather_app_widget__switch__bgr);
        mSeekBarBgrTransparency = result.findViewById(R.id
                .nw__weather_app_widget__seek_bar__bgr_transparency);
        mTextBgrTransparency = result.findViewById(R.id.nw__weather_app_widget__text__bgr_transparency);
        return result;
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final int appWidgetId = getAppWidgetId();
        final Bundle settings = getSettings();

        reloadFonts();

        // Uses the pending value if any, otherwise the stored flag with false as default; the
        // state is set before the listener so it is not recorded as a choice.
        mSwitchTextShadow.setChecked(settings.containsKey(SETTING_KEY__TEXT_SHADOW) ? settings.getBoolean
                (SETTING_KEY__TEXT_SHADOW) : LibSettings.AppWidgets.isShowingTextShadow(getContext(), appWidgetId,
                false));
        mSwitchTextShadow.setOnCheckedChangeListener(mCompoundButtonsOnCheckedChangeListener);

        mSwitchBgr.setChecked(settings.containsKey(SETTING_KEY__BACKGROUND) ? settings.getBoolean
                (SETTING_KEY__BACKGROUND) : LibSettings.AppWidgets.isShowingBackground(getContext(), appWidgetId));
        mSwitchBgr.setOnCheckedChangeListener(mCompoundButtonsOnCheckedChangeListener);


        // The listener is attached before setProgress, so when the progress actually changes the
        // label is filled in, with fromUser false.
        mSeekBarBgrTransparency.setOnSeekBarChangeListener(mSeekBarsOnChangeListener);
        mSeekBarBgrTransparency.setMax(SEEKBAR_BACKGROUND_TRANSPARENCY_MAX_VALUE);
        float percentage = settings.containsKey(SETTING_KEY__BACKGROUND_TRANSPARENCY) ?
                settings.getFloat(SETTING_KEY__BACKGROUND_TRANSPARENCY) :
                LibSettings.AppWidgets.getBackgroundTransparency(getContext(), appWidgetId);
        // Inverse of the listener's mapping, truncated to an int: 0.2 gives 10, while 0.33 gives
        // 16.5, cut to 16, which the label shows as 32%.
        mSeekBarBgrTransparency.setProgress((int) (percentage *
                SEEKBAR_BACKGROUND_TRANSPARENCY_MAX_VALUE / SEEKBAR_BACKGROUND_TRANSPARENCY_MAX_PERCENTAGE));

    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate so the receiver does not outlive the fragment.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mInternalReceiver);
        super.onDestroy();
    }

    private void reloadFonts() {
        final Bundle settings = getSettings();
        final int appWidgetId = getAppWidgetId();

        final AppWidgetTheme theme;
        // A pending theme index from setThemeIndex wins over the theme stored for the widget.
        if (settings.containsKey(SETTING_KEY__THEME_INDEX)) {
            final AppWidgetTheme[] themes = AppWidgetTheme.getThemes(getContext());
            int index = settings.getInt(SETTING_KEY__THEME_INDEX);
            // Out-of-range indexes fall back to the first theme, e.g. index 5 with three themes
            // uses themes[0].
            if (index < 0 || index >= themes.length) index = 0;
            theme = themes[index];

        } else theme = LibSettings.AppWidgets.getTheme(getContext(), getAppWidgetId());
        final AppWidgetTheme.ThemeData themeData = theme.parseThemeData(getContext());

        //  Normal fonts
        if (themeData.fonts.size() > 1) {
            int index;
            // Order of preference: the pending index, then the stored index, then the theme's
            // defaultFontIndex.
            index = settings.containsKey(SETTING_KEY__NORMAL_FONT_INDEX) ? settings.getInt
                    (SETTING_KEY__NORMAL_FONT_INDEX)
                    : LibSettings.AppWidgets.getNormalFontIndex(getContext(), appWidgetId, themeData
                    .defaultFontIndex);

            mSpinnerNormalFonts.setAdapter(Spinners.newSimpleArrayAdapter(getContext(), themeData.fonts,
                    AppWidgetTheme.Font.class));
            // Selection is set before the listener is attached, as with the switches.
            mSpinnerNormalFonts.setSelection(index);
            mSpinnerNormalFonts.setOnItemSelectedListener(mSpinnersOnItemSelectedListener);
            getView().findViewById(R.id.nw__weather_app_widget__view_group__normal_fonts).setVisibility(View.VISIBLE);
        }
        else getView().findViewById(R.id.nw__weather_app_widget__view_group__normal_fonts).setVisibility(View.GONE);

        //  Temperature fonts
        if (themeData.temperatureFonts.size() > 1) {
            int index;
            index = settings.containsKey(SETTING_KEY__TEMPERATURE_FONT_INDEX) ? settings.getInt
                    (SETTING_KEY__TEMPERATURE_FONT_INDEX)
                    : LibSettings.AppWidgets.getTemperatureFontIndex(getContext(), appWidgetId, themeData
                    .defaultTemperatureFontIndex);

            mSpinnerTemperatureFonts.setAdapter(Spinners.newSimpleArrayAdapter(getContext(), themeData
                    .temperatureFonts, AppWidgetTheme.Font.class));
            mSpinnerTemperatureFonts.setSelection(index);
            mSpinnerTemperatureFonts.setOnItemSelectedListener(mSpinnersOnItemSelectedListener);
            getView().findViewById(R.id.nw__weather_app_widget__view_group__temperature_fonts).setVisibility(View
                    .VISIBLE);
        }
        else getView().findViewById(R.id.nw__weather_app_widget__view_group__temperature_fonts).setVisibility(View.GONE);
    }

    private int getAppWidgetId() {
        // Read from the fragment arguments each time rather than cached in a field.
        return getArguments().getInt(EXTRA_APP_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }
}
