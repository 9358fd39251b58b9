/*
 * Lets the user configure one digital clock app widget, chosen by an int argument, and stores the
 * choices only when OK is pressed. The Bundle from getSettings serves as a draft. reloadSettings
 * fills every control from the draft where a key exists and otherwise from LibSettings for that
 * widget. The spinner, switch, toolbar and Messenger handlers write each change back into the
 * draft and call saveSettings. Colour and launch-target choices come back from ColorPickerDialog
 * and FragmentActivityPicker as messages to the Messenger this class hands out. OK copies every
 * draft key present into LibSettings, starts the updater service and finishes with the widget id;
 * Cancel finishes with RESULT_CANCELED.
 */
package com.pririrex.libs.app_widgets.digital_clock.fragments;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;

import com.pririrex.libs.app_widgets.digital_clock.R;
import com.pririrex.libs.app_widgets.digital_clock.services.DigitalClockAppWidgetsUpdaterService;
import com.pririrex.libs.app_widgets.digital_clock.utils.LibSettings;
import com.pririrex.libs.commons.fragments.ColorPickerDialog;
import com.pririrex.libs.commons.fragments.FragmentActivityPicker;
import com.pririrex.libs.commons.utils.BatterySavingUtils;
import com.pririrex.libs.commons.utils.Spinners;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.MessengerProvider;
import bratania.android.res.Font;

import java.util.Calendar;

/**
 * Implements MessengerProvider so that the dialogs it opens can send their results back through
 * getMessenger.
 */
public class FragmentActivityAppWidgetSettings extends Fad7 implements MessengerProvider<Fad7> {

    private static final String CLASSNAME = FragmentActivityAppWidgetSettings.class.getName();
    /**
     * Key under which the id of the clicked colour control is stored in the colour dialog's
     * arguments. The result handler reads it to tell whether the picked colour is for the
     * background or the text.
     */
    private static final String EXTRA_COLOR_ACTION_ID = CLASSNAME + ".COLOR_ACTION_ID";

    /**
     * Task ids given to the two dialogs. The Messenger handler switches on the sender's task id to
     * tell an activity pick from a colour pick.
     */
    private static final int TASK_ID_PICK_ACTIVITY = 0;
    private static final int TASK_ID_PICK_COLOR = 1;

    /**
     * Keys of the draft Bundle. Except for the four index keys that reloadSettings seeds, an
     * absent key makes reloadSettings fall back to the stored value and makes OK leave the stored
     * value unchanged.
     */
    private static final String KEY_THEME_INDEX = "theme_index";
    private static final String KEY_BACKGROUND_COLOR = "background_color";
    private static final String KEY_BACKGROUND_INDEX = "background_index";
    private static final String KEY_TEXT_COLOR = "text_color";
    private static final String KEY_TIME_FORMAT_INDEX = "time_format_index";
    private static final String KEY_DATE_FORMAT_INDEX = "date_format_index";
    private static final String KEY_SHOW_DATE = "show_date";
    private static final String KEY_HIGHLIGHT_DAY = "highlight_day";
    private static final String KEY_APP_SHORTCUT = "app_shortcut";
    private static final String KEY_SHOW_BUTTON_SETTINGS = "show_button_settings";
    private static final String KEY_FONT_INDEX = "font_index";
    private static final String KEY_AM_PM_FONT_INDEX = "am_pm_font_index";
    private static final String KEY_DATE_FONT_INDEX = "date_font_index";

    /**
     * Argument key holding the id of the app widget being configured; getAppWidgetId reads it.
     */
    public static final String EXTRA_APP_WIDGET_ID = CLASSNAME + ".APP_WIDGET_ID";

    @Override
    protected Object getSettingsId() {
        // The class name is the id, so every instance of this screen gives the base class the same
        // settings id.
        return CLASSNAME;
    }

    /**
     * Container of the theme spinner, hidden when the theme list has a single entry.
     */
    private View mViewGroupThemes;
    private Spinner mSpinnerThemes;
    private Spinner mSpinnerFonts;
    private Spinner mSpinnerTimeFormats;
    private Spinner mSpinnerDateFormats;
    private Spinner mSpinnerAmpmFonts;
    private Spinner mSpinnerDateFonts;
    private Spinner mSpinnerBackgrounds;
    private CompoundButton mSwitchShowDate;
    private CompoundButton mSwitchHighlightDay;
    private Toolbar mToolbarShortcut;
    private CompoundButton mSwitchShowButtonSettings;
    private ImageView mImageBgrColor;
    private ImageView mImageTextColor;

    /**
     * Theme picked by the draft theme index from mThemes and reassigned on each reloadSettings.
     * The click handler also uses it for default colours.
     */
    private LibSettings.AppWidgets.Theme mTheme;
    private LibSettings.AppWidgets.Theme[] mThemes;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(
                R.layout.nw__digital_clock_app_widget__fragment__activity_app_widget_settings,
                container,
                false);

        // Only references are kept here; contents and listeners are set by reloadSettings.
        mViewGroupThemes = v.findViewById(R.id.nw__digital_clock_app_widget__view_group__themes);
        mSpinnerThemes = v.findViewById(R.id.nw__digital_clock_app_widget__spinner__themes);
        mSpinnerFonts = v.findViewById(
                R.id.nw__digital_clock_app_widget__spinner__fonts);
        mSpinnerTimeFormats = v.findViewById(R.id.nw__digital_clock_app_widget__spinner__time_formats);
        mSpinnerDateFormats = v.findViewById(R.id.nw__digital_clock_app_widget__spinner__date_formats);
        mSpinnerAmpmFonts = v.findViewById(R.id.nw__digital_clock_app_widget__spinner__am_pm_fonts);
        mSpinnerDateFonts = v.findViewById(R.id.nw__digital_clock_app_widget__spinner__date_fonts);
        mSpinnerBackgrounds = v.findViewById(R.id.nw__digital_clock_app_widget__spinner__backgrounds);
        mSwitchShowDate = v.findViewById(R.id.nw__digital_clock_app_widget__switch__date);
        mSwitchHighlightDay = v.findViewById(R.id.nw__digital_clock_app_widget__switch__highlight_day);
        mToolbarShortcut = v.findViewById(R.id.nw__digital_clock_app_widget__toolbar__shortcut);
        mSwitchShowButtonSettings = v.findViewById(R.id.nw__digital_clock_app_widget__switch__app_widget_button_settings);
        mImageBgrColor = v.findViewById(R.id.nw__digital_clock_app_widget__image__bgr_color);
        mImageTextColor = v.findViewById(R.id.nw__digital_clock_app_widget__image__text_color);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // reloadSettings looks up views through getView(), which returns the inflated layout only
        // once onCreateView has returned, so it runs here.
        reloadSettings();
    }

    /**
     * Reloads contents for all widgets in this group view.
     */
    private void reloadSettings() {
        // The draft Bundle outlives this call, so values chosen earlier survive a reload triggered
        // by a theme change. Each control reads the draft first and LibSettings second.
        final int appWidgetId = getAppWidgetId();
        final Bundle settings = getSettings();

        // The four index keys are seeded into the draft from storage, so the plain getInt calls
        // below find them.
        if (!settings.containsKey(KEY_THEME_INDEX)) {
            settings.putInt(KEY_THEME_INDEX,
                    LibSettings.DigitalClockAppWidgets.i.getThemeIndex(getContext(), appWidgetId));
        }

        if (!settings.containsKey(KEY_FONT_INDEX)) {
            settings.putInt(KEY_FONT_INDEX,
                    LibSettings.DigitalClockAppWidgets.i.getFontIndex(getContext(), appWidgetId));
        }

        if (!settings.containsKey(KEY_AM_PM_FONT_INDEX)) {
            settings.putInt(KEY_AM_PM_FONT_INDEX,
                    LibSettings.DigitalClockAppWidgets.i.getAmpmFontIndex(getContext(), appWidgetId));
        }

        if (!settings.containsKey(KEY_DATE_FONT_INDEX)) {
            settings.putInt(KEY_DATE_FONT_INDEX,
                    LibSettings.DigitalClockAppWidgets.i.getDateFontIndex(getContext(), appWidgetId));
        }

        mThemes = LibSettings.AppWidgets.getThemes(getContext());
        // Every theme-dependent part below depends on this choice: fonts, time and date formats,
        // backgrounds and default colours.
        mTheme = mThemes[settings.getInt(KEY_THEME_INDEX)];

        // One adapter feeds all three font spinners, so they offer the same fonts in the same
        // order.
        final ArrayAdapter<Font<?>> fontArrayAdapter
                = Spinners.newSimpleArrayAdapter(getContext(), mTheme.fonts);

        // Each control has its listener removed before its value is set and restored afterwards,
        // so filling the screen does not write its own values back into the draft.
        mSpinnerFonts.setOnItemSelectedListener(null);
        mSpinnerFonts.setAdapter(fontArrayAdapter);
        mSpinnerFonts.setSelection(settings.getInt(KEY_FONT_INDEX), false);
        mSpinnerFonts.setOnItemSelectedListener(mSpinnersOnItemSelectedListener);

        mSpinnerAmpmFonts.setOnItemSelectedListener(null);
        mSpinnerAmpmFonts.setAdapter(fontArrayAdapter);
        mSpinnerAmpmFonts.setSelection(settings.getInt(KEY_AM_PM_FONT_INDEX), false);
        mSpinnerAmpmFonts.setOnItemSelectedListener(mSpinnersOnItemSelectedListener);

        mSpinnerDateFonts.setOnItemSelectedListener(null);
        mSpinnerDateFonts.setAdapter(fontArrayAdapter);
        mSpinnerDateFonts.setSelection(settings.getInt(KEY_DATE_FONT_INDEX), false);
        mSpinnerDateFonts.setOnItemSelectedListener(mSpinnersOnItemSelectedListener);

        //  Themes
        if (mThemes.length > 1) {
            mSpinnerThemes.setOnItemSelectedListener(null);
            {
                CharSequence[] displayNames = new CharSequence[mThemes.length];
                for (int i = 0; i < mThemes.length; i++) {
                    displayNames[i] = mThemes[i].colorScheme.getTitle(getContext());
                }
                mSpinnerThemes.setAdapter(Spinners.newSimpleArrayAdapter(getContext(), displayNames));
            }
            mSpinnerThemes.setSelection(settings.getInt(KEY_THEME_INDEX), false);
            // The theme listener is attached only after queued UI work has run. Selecting a theme
            // calls reloadSettings, so a selection event raised while the new adapter is laid out
            // would otherwise rebuild the whole screen once more.
            mSpinnerThemes.post(new Runnable() {
                @Override
                public void run() {
                    mSpinnerThemes.setOnItemSelectedListener(mSpinnersOnItemSelectedListener);
                }
            });

            mViewGroupThemes.setVisibility(View.VISIBLE);

        } else mViewGroupThemes.setVisibility(View.GONE);

        //  Time formats
        mSpinnerTimeFormats.setOnItemSelectedListener(null);
        {
            // Previews are rendered for today at 23:59:00.000, a time past noon where 12-hour and
            // 24-hour formats differ visibly, for example 11:59 PM against 23:59.
            Calendar c = Calendar.getInstance();
            for (int f : new int[]{Calendar.MILLISECOND, Calendar.SECOND}) c.set(f, 0);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.HOUR_OF_DAY, 23);

            CharSequence[] items = new CharSequence[mTheme.timeFormats.length];
            for (int i = 0; i < items.length; i++)
                items[i] = mTheme.timeFormats[i].format(c.getTimeInMillis());

            mSpinnerTimeFormats.setAdapter(Spinners.newSimpleArrayAdapter(getContext(), items));
        }
        // The time and date format indexes are read without a widget id, unlike the other options.
        mSpinnerTimeFormats.setSelection(settings.containsKey(KEY_TIME_FORMAT_INDEX)
                ? settings.getInt(KEY_TIME_FORMAT_INDEX)
                : LibSettings.DigitalClockAppWidgets.i.getTimeFormatIndex(getContext()), false);
        mSpinnerTimeFormats.setOnItemSelectedListener(mSpinnersOnItemSelectedListener);

        //  Show date?
        mSwitchShowDate.setOnCheckedChangeListener(null);
        // Switches follow the same rule: the draft value if its key exists, else the stored value
        // for this widget.
        mSwitchShowDate.setChecked(settings.containsKey(KEY_SHOW_DATE)
                ? settings.getBoolean(KEY_SHOW_DATE)
                : LibSettings.DigitalClockAppWidgets.i.isDateShown(getContext(), appWidgetId));
        mSwitchShowDate.setOnCheckedChangeListener(mCompoundButtonsOnCheckedChangeListener);

        mSwitchHighlightDay.setOnCheckedChangeListener(null);
        mSwitchHighlightDay.setChecked(settings.containsKey(KEY_HIGHLIGHT_DAY)
                ? settings.getBoolean(KEY_HIGHLIGHT_DAY)
                : LibSettings.DigitalClockAppWidgets.i.isHighlightDay(getContext(), appWidgetId));
        mSwitchHighlightDay.setOnCheckedChangeListener(mCompoundButtonsOnCheckedChangeListener);

        //  Date format
        mSpinnerDateFormats.setOnItemSelectedListener(null);
        {
            // Date previews use the current moment, unlike the fixed time used for time formats.
            final long currentTime = System.currentTimeMillis();
            CharSequence[] items = new CharSequence[mTheme.dateFormats.length];
            for (int i = 0; i < items.length; i++)
                items[i] = mTheme.dateFormats[i].format(currentTime);

            mSpinnerDateFormats.setAdapter(Spinners.newSimpleArrayAdapter(getContext(), items));
        }
        mSpinnerDateFormats.setSelection(settings.containsKey(KEY_DATE_FORMAT_INDEX)
                ? settings.getInt(KEY_DATE_FORMAT_INDEX)
                : LibSettings.DigitalClockAppWidgets.i.getDateFormatIndex(getContext()), false);
        mSpinnerDateFormats.setOnItemSelectedListener(mSpinnersOnItemSelectedListener);

        //  Shortcut
        // A theme change reloads the screen, which would inflate the menu once more.
        mToolbarShortcut.getMenu().clear();
        mToolbarShortcut.inflateMenu(R.menu.nw__digital_clock_app_widget__fragment_activity_app_widget_settings__toolbar__shortcut);
        mToolbarShortcut.setOnMenuItemClickListener(mToolbarShortcutOnMenuItemClickListener);
        // The title depends on the draft shortcut, so it is recomputed on each reload.
        updateAppShortcutDisplayName();

        //  Show settings button on app widget?
        mSwitchShowButtonSettings.setOnCheckedChangeListener(null);
        mSwitchShowButtonSettings.setChecked(settings.containsKey(KEY_SHOW_BUTTON_SETTINGS)
                ? settings.getBoolean(KEY_SHOW_BUTTON_SETTINGS)
                : LibSettings.DigitalClockAppWidgets.i.isButtonSettingsShown(getContext(), appWidgetId));
        mSwitchShowButtonSettings.setOnCheckedChangeListener(mCompoundButtonsOnCheckedChangeListener);

        //  Background
        mImageBgrColor.setVisibility(mTheme.backgroundDrawableResIds != null ? View.GONE : View.VISIBLE);
        mSpinnerBackgrounds.setVisibility(mTheme.backgroundDrawableResIds != null ? View.VISIBLE : View.GONE);
        if (mTheme.backgroundDrawableResIds != null) {
            mSpinnerBackgrounds.setOnItemSelectedListener(null);
            {
                // The spinner gets one label per entry of the theme's display-name array.
                CharSequence[] items = new CharSequence[mTheme.backgroundDisplayNameResIds.length];
                for (int i = 0; i < mTheme.backgroundDisplayNameResIds.length; i++)
                    items[i] = getString(mTheme.backgroundDisplayNameResIds[i]);
                mSpinnerBackgrounds.setAdapter(Spinners.newSimpleArrayAdapter(getContext(), items));
            }
            {
                // A stored index outside the theme's drawable range, for example 5 when the theme
                // has 3 drawables, is replaced by 0 before use.
                int selectedBgrIdx = LibSettings.DigitalClockAppWidgets.i.getBackgroundIndex(getContext(), appWidgetId);
                if (selectedBgrIdx < 0 || selectedBgrIdx >= mTheme.backgroundDrawableResIds.length)
                    selectedBgrIdx = 0;
                mSpinnerBackgrounds.setSelection(settings.containsKey(KEY_BACKGROUND_INDEX)
                                ? settings.getInt(KEY_BACKGROUND_INDEX)
                                : selectedBgrIdx,
                        false);
            }
            mSpinnerBackgrounds.setOnItemSelectedListener(mSpinnersOnItemSelectedListener);

        } else {
            // The stored colour is read with the theme's background colour passed in as the third
            // argument.
            int bgrColor = settings.containsKey(KEY_BACKGROUND_COLOR)
                    ? settings.getInt(KEY_BACKGROUND_COLOR)
                    : LibSettings.DigitalClockAppWidgets.i.getBackgroundColor(getContext(), appWidgetId, mTheme.backgroundColor);
            mImageBgrColor.setImageDrawable(new ColorDrawable(bgrColor));
        }

        //  Text color
        {
            int fontColor = settings.containsKey(KEY_TEXT_COLOR)
                    ? settings.getInt(KEY_TEXT_COLOR)
                    : LibSettings.DigitalClockAppWidgets.i.getTextColor(getContext(), appWidgetId);
            // A text colour of 0 means the theme's colour scheme colour. Without this, the swatch
            // would show a transparent ColorDrawable.
            if (fontColor == 0) fontColor = mTheme.colorScheme.color;
            mImageTextColor.setImageDrawable(new ColorDrawable(fontColor));
        }

        for (View v : new View[]{mImageBgrColor, mImageTextColor})
            v.setOnClickListener(mButtonsOnClickListener);

        //  Buttons
        for (int resId : new int[]{
                R.id.nw__digital_clock_app_widget__text__text_color,
                R.id.nw__digital_clock_app_widget__text__bgr,
                R.id.nw__digital_clock_app_widget__button__cancel,
                R.id.nw__digital_clock_app_widget__button__ok}) {
            final View v = getView().findViewById(resId);
            // The background label opens the picker only when the theme uses a plain colour. With
            // drawable backgrounds its listener is cleared, which also drops one set by an earlier
            // reload.
            if (resId == R.id.nw__digital_clock_app_widget__text__bgr) {
                v.setOnClickListener(mTheme.backgroundDrawableResIds != null ? null : mButtonsOnClickListener);
            } else v.setOnClickListener(mButtonsOnClickListener);
        }

        //  Protected apps settings for Huawei phones
        final boolean hasProtectedApps = BatterySavingUtils.hasHuaweiProtectedAppsSetting(getContext());
        // The protected-apps card and its text are shown only where BatterySavingUtils reports
        // that setting. The button listener is set only in that case.
        if (hasProtectedApps) {
            getView().findViewById(R.id.nw__digital_clock_app_widget__button__protected_apps__show)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BatterySavingUtils.showHuaweiProtectedApps(getContext());
                        }
                    });
        }
        getView().findViewById(R.id.nw__digital_clock_app_widget__text__protected_apps)
                .setVisibility(hasProtectedApps ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.nw__digital_clock_app_widget__card__protected_apps)
                .setVisibility(hasProtectedApps ? View.VISIBLE : View.GONE);
    }

    private int getAppWidgetId() {
        // Falls back to AppWidgetManager.INVALID_APPWIDGET_ID when the argument is missing.
        return getArguments().getInt(EXTRA_APP_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    /**
     * A null component means the default date and time settings, so the title says so and the item
     * that resets to it is hidden. Otherwise the title is the activity's label from
     * PackageManager, or an HTML message when the activity is not found.
     */
    private void updateAppShortcutDisplayName() {
        final ComponentName appShortcut;

        final MenuItem menuItemDateTime
                = mToolbarShortcut.getMenu().findItem(R.id.nw__digital_clock_app_widget__action__date_time);
        {
            final Bundle settings = getSettings();
            // containsKey is tested rather than the value, so a null put into the draft by the
            // reset item still overrides the stored shortcut.
            appShortcut = settings.containsKey(KEY_APP_SHORTCUT)
                    ? settings.getParcelable(KEY_APP_SHORTCUT)
                    : LibSettings.DigitalClockAppWidgets.i.getAppShortcut(getContext(), getAppWidgetId());
        }

        if (appShortcut == null) {
            mToolbarShortcut.setTitle(R.string.nw__digital_clock_app_widget__text__date_time_settings);
            menuItemDateTime.setVisible(false);

        } else {
            menuItemDateTime.setVisible(true);

            CharSequence title;
            try {
                final ActivityInfo activityInfo = getContext().getPackageManager().getActivityInfo(appShortcut, 0);
                title = activityInfo.loadLabel(getContext().getPackageManager());

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                title = Html.fromHtml(getString(R.string.nw__digital_clock_app_widget__html__app_not_found));
            }

            mToolbarShortcut.setTitle(title);
        }
    }

    /**
     * Handles every spinner: the parent's view id picks the draft key, the position becomes the
     * new index, and the draft is saved.
     */
    private final AdapterView.OnItemSelectedListener mSpinnersOnItemSelectedListener
            = new AdapterView.OnItemSelectedListener() {

        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Log.d(CLASSNAME, "mSpinnersOnItemSelectedListener.onItemSelected() >> " + parent);

            final Bundle settings = getSettings();
            final int parentId = parent.getId();

            if (parentId == R.id.nw__digital_clock_app_widget__spinner__themes) {
                // A theme change also overwrites the draft background and text colours with the
                // new theme's defaults. It then rebuilds the screen, which reads these keys, so
                // the swatches, fonts, formats and backgrounds follow the new theme.
                settings.putInt(KEY_THEME_INDEX, position);
                //  Also update the text color and background color
                final LibSettings.AppWidgets.Theme theme = mThemes[position];
                settings.putInt(KEY_BACKGROUND_COLOR, theme.backgroundColor);
                settings.putInt(KEY_TEXT_COLOR, theme.colorScheme.color);

                reloadSettings();

            } else if (parentId == R.id.nw__digital_clock_app_widget__spinner__fonts) {
                settings.putInt(KEY_FONT_INDEX, position);
            }
            else if(parentId == R.id.nw__digital_clock_app_widget__spinner__am_pm_fonts) {
                settings.putInt(KEY_AM_PM_FONT_INDEX, position);
            }
            else if(parentId == R.id.nw__digital_clock_app_widget__spinner__date_fonts) {
                settings.putInt(KEY_DATE_FONT_INDEX, position);
            }
            else if(parentId == R.id.nw__digital_clock_app_widget__spinner__date_formats) {
                settings.putInt(KEY_DATE_FORMAT_INDEX, position);
            }
            else if(parentId == R.id.nw__digital_clock_app_widget__spinner__time_formats) {
                settings.putInt(KEY_TIME_FORMAT_INDEX, position);
            }
            else if(parentId == R.id.nw__digital_clock_app_widget__spinner__backgrounds) {
                settings.putInt(KEY_BACKGROUND_INDEX, position);
            }

            saveSettings(settings);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Same pattern for the three switches: the button's view id picks the boolean draft key.
     */
    private final CompoundButton.OnCheckedChangeListener mCompoundButtonsOnCheckedChangeListener
            = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            final Bundle settings = getSettings();
            final int id = buttonView.getId();

            if (id == R.id.nw__digital_clock_app_widget__switch__date) {
                settings.putBoolean(KEY_SHOW_DATE, isChecked);

            } else if (id == R.id.nw__digital_clock_app_widget__switch__highlight_day) {
                settings.putBoolean(KEY_HIGHLIGHT_DAY, isChecked);

            } else if (id == R.id.nw__digital_clock_app_widget__switch__app_widget_button_settings) {
                settings.putBoolean(KEY_SHOW_BUTTON_SETTINGS, isChecked);
            }

            saveSettings(settings);
        }
    };

    /**
     * Serves the colour swatches and labels, Cancel and OK, telling them apart by view id.
     */
    private final View.OnClickListener mButtonsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Bundle settings = getSettings();
            final int appWidgetId = getAppWidgetId();
            final int id = v.getId();

            if (id == R.id.nw__digital_clock_app_widget__image__bgr_color
                    || id == R.id.nw__digital_clock_app_widget__image__text_color
                    || id == R.id.nw__digital_clock_app_widget__text__text_color
                    || id == R.id.nw__digital_clock_app_widget__text__bgr) {
                // The picker starts from the colour the swatch currently shows: the draft value,
                // else the stored value.
                final int curColor;
                if (id == R.id.nw__digital_clock_app_widget__image__bgr_color
                        || id == R.id.nw__digital_clock_app_widget__text__bgr) {
                    curColor = settings.containsKey(KEY_BACKGROUND_COLOR)
                            ? settings.getInt(KEY_BACKGROUND_COLOR)
                            : LibSettings.DigitalClockAppWidgets.i.getBackgroundColor(getContext(), appWidgetId, mTheme.backgroundColor);
                } else {
                    final int textColor = settings.containsKey(KEY_TEXT_COLOR)
                            ? settings.getInt(KEY_TEXT_COLOR)
                            : LibSettings.DigitalClockAppWidgets.i.getTextColor(getContext(), appWidgetId);
                    // 0 stands for the theme's colour, which the swatch shows.
                    curColor = textColor != 0 ? textColor : mTheme.colorScheme.color;
                }

                // The dialog reports back through this fragment's Messenger. The arguments of the
                // object returned by show receive the clicked view id, which the handler reads
                // back to route the picked colour.
                new ColorPickerDialog()
                        .setInitialColor(curColor)
                        .setTaskId(TASK_ID_PICK_COLOR)
                        .addMessengerProviders(FragmentActivityAppWidgetSettings.this)
                        .setPositiveButton(android.R.string.ok)
                        .setNegativeButton(android.R.string.cancel)
                        .show(getFragmentManager())
                        .getArguments().putInt(EXTRA_COLOR_ACTION_ID, id);

            } else if (id == R.id.nw__digital_clock_app_widget__button__cancel) {
                // Cancel writes nothing to LibSettings, so draft changes are not applied.
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();

            } else if (id == R.id.nw__digital_clock_app_widget__button__ok) {
                // Each option is written only if its key is in the draft, so options absent from
                // it keep their stored values.
                if (settings.containsKey(KEY_THEME_INDEX))
                    LibSettings.DigitalClockAppWidgets.i.setThemeIndex(
                            getContext(), appWidgetId, settings.getInt(KEY_THEME_INDEX));

                if (settings.containsKey(KEY_FONT_INDEX))
                    LibSettings.DigitalClockAppWidgets.i.setFontIndex(
                            getContext(), appWidgetId, settings.getInt(KEY_FONT_INDEX));

                if (settings.containsKey(KEY_AM_PM_FONT_INDEX))
                    LibSettings.DigitalClockAppWidgets.i.setAmpmFontIndex(
                            getContext(),appWidgetId, settings.getInt(KEY_AM_PM_FONT_INDEX) );

                if (settings.containsKey(KEY_DATE_FONT_INDEX))
                    LibSettings.DigitalClockAppWidgets.i.setDateFontIndex(getContext(),
                            appWidgetId, settings.getInt(KEY_DATE_FONT_INDEX));

                // The shared time and date format indexes are read before they are overwritten, so
                // a change can be detected below.
                final int lastTimeFormatIndex = LibSettings.DigitalClockAppWidgets.i
                        .getTimeFormatIndex(getContext());
                if (settings.containsKey(KEY_TIME_FORMAT_INDEX))
                    LibSettings.DigitalClockAppWidgets.i.setTimeFormatIndex(
                            getContext(), settings.getInt(KEY_TIME_FORMAT_INDEX));

                final int lastDateFormatIndex = LibSettings.DigitalClockAppWidgets.i
                        .getDateFormatIndex(getContext());

                if (settings.containsKey(KEY_SHOW_DATE))
                    LibSettings.DigitalClockAppWidgets.i.setDateShown(
                            getContext(), appWidgetId, settings.getBoolean(KEY_SHOW_DATE));

                if (settings.containsKey(KEY_HIGHLIGHT_DAY))
                    LibSettings.DigitalClockAppWidgets.i.setHighlightDay(
                            getContext(), appWidgetId, settings.getBoolean(KEY_HIGHLIGHT_DAY));

                if (settings.containsKey(KEY_DATE_FORMAT_INDEX))
                    LibSettings.DigitalClockAppWidgets.i.setDateFormatIndex(
                            getContext(), settings.getInt(KEY_DATE_FORMAT_INDEX));

                if (settings.containsKey(KEY_APP_SHORTCUT))
                    LibSettings.DigitalClockAppWidgets.i.setAppShortcut(
                            getContext(), appWidgetId, settings.getParcelable(KEY_APP_SHORTCUT));

                if (settings.containsKey(KEY_SHOW_BUTTON_SETTINGS))
                    LibSettings.DigitalClockAppWidgets.i.setButtonSettingsShown(
                            getContext(), appWidgetId, settings.getBoolean(KEY_SHOW_BUTTON_SETTINGS));

                if (settings.containsKey(KEY_BACKGROUND_COLOR))
                    LibSettings.DigitalClockAppWidgets.i.setBackgroundColor(
                            getContext(), appWidgetId, settings.getInt(KEY_BACKGROUND_COLOR));

                if (settings.containsKey(KEY_TEXT_COLOR))
                    LibSettings.DigitalClockAppWidgets.i.setTextColor(
                            getContext(), appWidgetId, settings.getInt(KEY_TEXT_COLOR));

                if(settings.containsKey(KEY_BACKGROUND_INDEX))
                    LibSettings.DigitalClockAppWidgets.i.setBackgroundIndex(
                            getContext(), appWidgetId, settings.getInt(KEY_BACKGROUND_INDEX));

                //  Format changes are global, so all app widgets get updated then
                final int[] appWidgetIds;
                // Bundle.getInt yields 0 for a key the draft lacks. Example: stored time index 1
                // and draft time index 0 differ, so appWidgetIds is null for the service; with
                // both pairs equal, only this widget's id is passed.
                if (lastDateFormatIndex != settings.getInt(KEY_DATE_FORMAT_INDEX)
                        || lastTimeFormatIndex != settings.getInt(KEY_TIME_FORMAT_INDEX)) {
                    appWidgetIds = null;
                } else appWidgetIds = new int[]{appWidgetId};

                DigitalClockAppWidgetsUpdaterService.startToUpdateAppWidgets(getContext(), appWidgetIds);
                // RESULT_OK carrying EXTRA_APPWIDGET_ID is the result the app widget configuration
                // flow expects for the widget to be placed.
                getActivity().setResult(Activity.RESULT_OK, new Intent()
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
                getActivity().finish();
            }
        }
    };

    /**
     * The pick item opens the activity picker, whose result arrives in mFad7Messenger. The
     * date_time item stores a null shortcut in the draft, meaning the default date and time
     * settings, and refreshes the title.
     */
    private final Toolbar.OnMenuItemClickListener mToolbarShortcutOnMenuItemClickListener
            = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Returns true only for the two handled items, leaving others unconsumed.
            boolean result = false;

            if (item.getItemId() == R.id.nw__digital_clock_app_widget__action__pick_activity) {
                new FragmentActivityPicker(FragmentActivityAppWidgetSettings.this, TASK_ID_PICK_ACTIVITY)
                        .show(getFragmentManager());
                result = true;

            } else if (item.getItemId() == R.id.nw__digital_clock_app_widget__action__date_time) {
                getSettings().putParcelable(KEY_APP_SHORTCUT, null);
                updateAppShortcutDisplayName();
                result = true;
            }

            return result;
        }
    };

    /**
     * Receives results from both dialogs. msg.obj is the sending dialog, its task id tells which
     * dialog it is and msg.what tells which event. Any message, handled or not, ends with
     * saveSettings.
     */
    private final Messenger mFad7Messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final Fad7 dialog = (Fad7) msg.obj;
            final int taskId = dialog.getTaskId();
            final Bundle settings = getSettings();
            switch (taskId) {
                case TASK_ID_PICK_ACTIVITY: {
                    switch (msg.what) {
                        case FragmentActivityPicker.MSG_ACTIVITY_PICKED:
                            // The picked ComponentName is read from the picker dialog's own
                            // arguments.
                            getSettings().putParcelable(KEY_APP_SHORTCUT,
                                    dialog.getArguments().getParcelable(FragmentActivityPicker.EXTRA_ACTIVITY_COMPONENT_NAME));
                            updateAppShortcutDisplayName();
                            break;
                    }
                }
                break;

                case TASK_ID_PICK_COLOR: {
                    switch (msg.what) {
                        case ColorPickerDialog.MSG_COLOR_PICKED: {
                            // Value 0 of the dialog holds the picked colour. The swatch changes at
                            // once, while LibSettings changes only on OK.
                            final int newColor = dialog.getIntValue(0);
                            final int colorActionId = dialog.getArguments().getInt(EXTRA_COLOR_ACTION_ID);
                            // Both the swatch and the label of a colour lead here, so either id
                            // selects the same draft key.
                            if (colorActionId == R.id.nw__digital_clock_app_widget__image__bgr_color
                                    || colorActionId == R.id.nw__digital_clock_app_widget__text__bgr) {
                                settings.putInt(KEY_BACKGROUND_COLOR, newColor);
                                mImageBgrColor.setImageDrawable(new ColorDrawable(newColor));

                            } else if (colorActionId == R.id.nw__digital_clock_app_widget__image__text_color
                                    || colorActionId == R.id.nw__digital_clock_app_widget__text__text_color) {
                                settings.putInt(KEY_TEXT_COLOR, newColor);
                                mImageTextColor.setImageDrawable(new ColorDrawable(newColor));
                            }
                        }
                        break;
                    }
                }
                break;
            }

            saveSettings(settings);
        }
    });

    @Override
    public Messenger getMessenger(Fad7 sender) {
        // Every dialog gets the same Messenger whatever the sender; the handler separates them by
        // task id.
        return mFad7Messenger;
    }
}
