/*
 * Edits the look and launch options of one battery app widget, and keeps every pending change in a
 * settings bundle until commitSettings copies it into AppWidgetsSettings for a widget id. The
 * widget's AppWidgetTheme, resolved in onCreate, decides which sections appear: text, border and
 * background sections show only when the theme has them, and progress colors hide for the lines
 * style with zero padding. onViewCreated seeds the bundle with stored values for any missing color
 * key and positions the seek bars. After that, the seek-bar, switch, toolbar and click listeners
 * write user changes into the same bundle through saveSettings. The color and activity pickers
 * report back later through fad7Messenger, which routes each result by task id and by the view id
 * stored with the dialog.
 */
package com.pririrex.libs.app_widgets.material_battery_widget.fragments;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pririrex.libs.app_widgets.material_battery_widget.R;
import com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetTheme;
import com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetsSettings;
import com.pririrex.libs.commons.fragments.BaseAppWidgetSettingsFragment;
import com.pririrex.libs.commons.fragments.ColorPickerDialog;
import com.pririrex.libs.commons.fragments.FragmentActivityPicker;
import com.pririrex.libs.commons.utils.BatterySavingUtils;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.MessengerProvider;

/**
 * Implements MessengerProvider so the pickers it opens can ask it for fad7Messenger and send their
 * results back to this fragment.
 */
public class AppWidgetSettingsFragment extends BaseAppWidgetSettingsFragment implements MessengerProvider<Fad7> {
    private static final String CLASSNAME = AppWidgetSettingsFragment.class.getName();
    /**
     * Argument key under which each color dialog carries the id of the view that opened it. The
     * result handler reads it back to decide which color keys and swatches change.
     */
    private static final String EXTRA_COLOR_ACTION_ID = CLASSNAME + ".COLOR_ACTION_ID";

    private static final String KEY_SHOW_BUTTON_SETTINGS = "SHOW_BUTTON_SETTINGS";
    /**
     * Holds a ComponentName, or null once the user picks the widget settings item. A null stored
     * under this key is not the same as the key being absent: it overrides the stored shortcut,
     * while an absent key leaves the stored one in force.
     */
    private static final String KEY_APP_SHORTCUT = "APP_SHORTCUT";

    private Toolbar mToolbarShortcut;
    private CompoundButton mSwitchShowButtonSettings;
    private SeekBar mSeekBarBorderSize, mSeekBarProgressSize, mSeekBarTextSize;
    private TextView mTextBorderSize, mTextProgressSize, mTextTextSize;
    /**
     * The two background swatches are looked up in onViewCreated, and only when the theme has a
     * background, so they stay null otherwise.
     */
    private View mBgrColorLowPreviewBox, mBgrColorFullPreviewBox,
            mBorderColorLowPreviewBox, mBorderColorFullPreviewBox,
            mProgressColorLowPreviewBox, mProgressColorFullPreviewBox,
            mTextColorLowPreviewBox, mTextColorFullPreviewBox;

    /**
     * Theme of this widget's provider, set in onCreate. The view setup and the restore action read
     * its flags, colors and maxima, so it must be set before either runs.
     */
    private AppWidgetTheme mAppWidgetTheme;

    /**
     * Returns CLASSNAME, the same id that commitSettings passes to the static getSettings. This
     * ties the bundle edited here to the one that gets committed.
     */
    @Nullable
    @Override
    protected Object getSettingsId() {
        return CLASSNAME;
    }

    /**
     * Task ids tag each picker so fad7Messenger can tell which flow a result belongs to: an
     * activity pick, a background color, or a text, border or progress color.
     */
    private static final int TASK_ID_PICK_ACTIVITY = 0;
    private static final int TASK_ID_PICK_BACKGROUND_COLOR = 1;
    private static final int TASK_ID_PICK_TEXT_BORDER_PROGRESS_COLOR = 2;

    /**
     * Pending colors are stored as ints, as one LOW and one FULL value for each element of the
     * widget.
     */
    private static final String KEY_TEXT_COLOR_LOW = "TEXT_COLOR_LOW";
    private static final String KEY_TEXT_COLOR_FULL = "TEXT_COLOR_FULL";
    private static final String KEY_BORDER_COLOR_LOW = "BORDER_COLOR_LOW";
    private static final String KEY_BORDER_COLOR_FULL = "BORDER_COLOR_FULL";
    private static final String KEY_PROGRESS_COLOR_LOW = "PROGRESS_COLOR_LOW";
    private static final String KEY_PROGRESS_COLOR_FULL = "PROGRESS_COLOR_FULL";
    private static final String KEY_BACKGROUND_COLOR_LOW = "BACKGROUND_COLOR_LOW";
    private static final String KEY_BACKGROUND_COLOR_FULL = "BACKGROUND_COLOR_FULL";

    /**
     * Size ratios are stored as floats and shown on the seek bars as whole percents, so 0.15
     * appears as progress 15 and progress 15 is saved as 0.15.
     */
    private static final String KEY_BORDER_SIZE_RATIO = "BORDER_SIZE_RATIO";
    private static final String KEY_PROGRESS_SIZE_RATIO = "PROGRESS_SIZE_RATIO";
    private static final String KEY_TEXT_SIZE_RATIO = "TEXT_SIZE_RATIO";

    /**
     * Copies into AppWidgetsSettings for appWidgetId only the keys present in the pending bundle,
     * so settings the user never touched keep their stored values. When no bundle exists for
     * CLASSNAME, nothing is written. Because it is static, it needs only the activity and the
     * widget id, not a fragment instance.
     */
    public static void commitSettings(@NonNull Activity activity, int appWidgetId) {
        Bundle settings = getSettings(activity, CLASSNAME);
        if (settings != null) {
            if (settings.containsKey(KEY_BORDER_SIZE_RATIO))
                AppWidgetsSettings.setBorderSizeRatio(activity, appWidgetId, settings.getFloat(KEY_BORDER_SIZE_RATIO));
            if (settings.containsKey(KEY_PROGRESS_SIZE_RATIO))
                AppWidgetsSettings.setProgressSizeRatio(activity, appWidgetId, settings.getFloat(KEY_PROGRESS_SIZE_RATIO));
            if (settings.containsKey(KEY_TEXT_SIZE_RATIO))
                AppWidgetsSettings.setTextSizeRatio(activity, appWidgetId, settings.getFloat(KEY_TEXT_SIZE_RATIO));

            if (settings.containsKey(KEY_TEXT_COLOR_LOW))
                AppWidgetsSettings.setTextColorLow(activity, appWidgetId, settings.getInt(KEY_TEXT_COLOR_LOW));
            if (settings.containsKey(KEY_TEXT_COLOR_FULL))
                AppWidgetsSettings.setTextColorFull(activity, appWidgetId, settings.getInt(KEY_TEXT_COLOR_FULL));
            if (settings.containsKey(KEY_BORDER_COLOR_LOW))
                AppWidgetsSettings.setBorderColorLow(activity, appWidgetId, settings.getInt(KEY_BORDER_COLOR_LOW));
            if (settings.containsKey(KEY_BORDER_COLOR_FULL))
                AppWidgetsSettings.setBorderColorFull(activity, appWidgetId, settings.getInt(KEY_BORDER_COLOR_FULL));
            if (settings.containsKey(KEY_PROGRESS_COLOR_LOW))
                AppWidgetsSettings.setProgressColorLow(activity, appWidgetId, settings.getInt(KEY_PROGRESS_COLOR_LOW));
            if (settings.containsKey(KEY_PROGRESS_COLOR_FULL))
                AppWidgetsSettings.setProgressColorFull(activity, appWidgetId, settings.getInt(KEY_PROGRESS_COLOR_FULL));
            if (settings.containsKey(KEY_BACKGROUND_COLOR_LOW))
                AppWidgetsSettings.setBackgroundColorLow(activity, appWidgetId, settings.getInt(KEY_BACKGROUND_COLOR_LOW));
            if (settings.containsKey(KEY_BACKGROUND_COLOR_FULL))
                AppWidgetsSettings.setBackgroundColorFull(activity, appWidgetId, settings.getInt(KEY_BACKGROUND_COLOR_FULL));

            // A present key holding null passes null on, which is how choosing the widget's own
            // settings over an app is committed.
            if (settings.containsKey(KEY_APP_SHORTCUT))
                AppWidgetsSettings.setAppShortcut(activity, appWidgetId, settings.getParcelable(KEY_APP_SHORTCUT));
            if (settings.containsKey(KEY_SHOW_BUTTON_SETTINGS))
                AppWidgetsSettings.setButtonSettingsShown(activity, appWidgetId, settings.getBoolean(KEY_SHOW_BUTTON_SETTINGS));
        }
    }

    //*************************************************************************************
    // Overrides
    //*************************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the restore item never appears.
        setHasOptionsMenu(true);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getContext());
        // Looks up the theme from the provider info registered for this widget id. onViewCreated
        // and the restore action both dereference the result.
        mAppWidgetTheme = AppWidgetTheme.getInstance(getContext(), appWidgetManager.getAppWidgetInfo(getAppWidgetId()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.mbw_31f102d8__fragment__circle_app_widget_settings, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // Resets sizes and colors to the theme defaults, touching only the sections the theme has.
        // Progress colors are the exception: they are written for every theme.
        if (itemId == R.id.mbw_31f102d8__action__restore) {
            Bundle settings = getSettings();
            // the SeekBars
            mSeekBarBorderSize.setProgress((int) (mAppWidgetTheme.borderSizeRatio * 100));
            mSeekBarProgressSize.setProgress((int) (mAppWidgetTheme.progressSizeRatio * 100));
            mSeekBarTextSize.setProgress((int) (mAppWidgetTheme.textSizeRatio * 100));

            // text colors
            if (mAppWidgetTheme.hasText) {
                for (String k : new String[]{KEY_TEXT_COLOR_LOW, KEY_TEXT_COLOR_FULL})
                    settings.putInt(k, mAppWidgetTheme.baseColor);
                mTextColorLowPreviewBox.setBackgroundColor(mAppWidgetTheme.baseColor);
                mTextColorFullPreviewBox.setBackgroundColor(mAppWidgetTheme.baseColor);
            }

            // border colors
            if (mAppWidgetTheme.hasBorder) {
                for (String k : new String[]{KEY_BORDER_COLOR_LOW, KEY_BORDER_COLOR_FULL})
                    settings.putInt(k, mAppWidgetTheme.borderColor);
                mBorderColorLowPreviewBox.setBackgroundColor(mAppWidgetTheme.borderColor);
                mBorderColorFullPreviewBox.setBackgroundColor(mAppWidgetTheme.borderColor);
            }

            // progress colors
            for (String k : new String[]{KEY_PROGRESS_COLOR_LOW, KEY_PROGRESS_COLOR_FULL})
                settings.putInt(k, mAppWidgetTheme.progressColor);
            mProgressColorLowPreviewBox.setBackgroundColor(mAppWidgetTheme.progressColor);
            mProgressColorFullPreviewBox.setBackgroundColor(mAppWidgetTheme.progressColor);

            // bgr colors
            if (mAppWidgetTheme.hasBackground) {
                for (String k : new String[]{KEY_BACKGROUND_COLOR_LOW, KEY_BACKGROUND_COLOR_FULL})
                    settings.putInt(k, mAppWidgetTheme.backgroundColor);
                mBgrColorLowPreviewBox.setBackgroundColor(mAppWidgetTheme.backgroundColor);
                mBgrColorFullPreviewBox.setBackgroundColor(mAppWidgetTheme.backgroundColor);
            }

            // Saves the color changes; the listener already saved the size changes.
            saveSettings(settings);
        } else
            return super.onOptionsItemSelected(item);

        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and keeps the views that later code updates. The background swatches
        // are found in onViewCreated instead, only for themes with a background.
        View contentView = inflater.inflate(
                R.layout.mbw_31f102d8__fragment__app_widget_settings,
                container,
                false);

        mSeekBarBorderSize = contentView.findViewById(R.id.mbw_31f102d8__seek_bar__border_size);
        mSeekBarProgressSize = contentView.findViewById(R.id.mbw_31f102d8__seek_bar__progress_size);
        mSeekBarTextSize = contentView.findViewById(R.id.mbw_31f102d8__seek_bar__text_size);

        mTextBorderSize = contentView.findViewById(R.id.mbw_31f102d8__text__border_size);
        mTextProgressSize = contentView.findViewById(R.id.mbw_31f102d8__text__progress_size);
        mTextTextSize = contentView.findViewById(R.id.mbw_31f102d8__text__text_size);

        mTextColorLowPreviewBox = contentView.findViewById(R.id.mbw_31f102d8__text_color__low__preview_box);
        mTextColorFullPreviewBox = contentView.findViewById(R.id.mbw_31f102d8__text_color__full__preview_box);

        mBorderColorLowPreviewBox = contentView.findViewById(R.id.mbw_31f102d8__border_color__low__preview_box);
        mBorderColorFullPreviewBox = contentView.findViewById(R.id.mbw_31f102d8__border_color__full__preview_box);

        mProgressColorLowPreviewBox = contentView.findViewById(R.id.mbw_31f102d8__progress_color__low__preview_box);
        mProgressColorFullPreviewBox = contentView.findViewById(R.id.mbw_31f102d8__progress_color__full__preview_box);

        return contentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // set max values for size SeekBars
        mSeekBarTextSize.setMax((int) (mAppWidgetTheme.textSizeRatioMax * 100));
        mSeekBarBorderSize.setMax((int) (mAppWidgetTheme.borderSizeRatioMax * 100));
        mSeekBarProgressSize.setMax((int) (mAppWidgetTheme.progressSizeRatioMax * 100));

        // sizes
        for (SeekBar sb : new SeekBar[]{mSeekBarBorderSize, mSeekBarProgressSize, mSeekBarTextSize})
            sb.setOnSeekBarChangeListener(mSeekBarsOnSeekBarChangeListener);

        Bundle settings = getSettings();
        final int appWidgetId = getAppWidgetId();

        // load size values for SeekBars
        if (mAppWidgetTheme.hasText) {
            // Sizes and colors prefer a pending value in the bundle over the stored one.
            float ratio;
            ratio = settings.containsKey(KEY_TEXT_SIZE_RATIO) ? settings.getFloat(KEY_TEXT_SIZE_RATIO) :
                    AppWidgetsSettings.getTextSizeRatio(getContext(), appWidgetId);
            // The cast truncates toward zero. A ratio of 0.157 gives progress 15, which the
            // listener then saves back as 0.15.
            mSeekBarTextSize.setProgress((int) (ratio * 100));

            // load text colors
            if (!settings.containsKey(KEY_TEXT_COLOR_LOW))
                settings.putInt(KEY_TEXT_COLOR_LOW, AppWidgetsSettings.getTextColorLow(getContext(), appWidgetId));
            if (!settings.containsKey(KEY_TEXT_COLOR_FULL))
                settings.putInt(KEY_TEXT_COLOR_FULL, AppWidgetsSettings.getTextColorFull(getContext(), appWidgetId));
            saveSettings(settings);

            mTextColorLowPreviewBox.setBackgroundColor(settings.getInt(KEY_TEXT_COLOR_LOW));
            mTextColorFullPreviewBox.setBackgroundColor(settings.getInt(KEY_TEXT_COLOR_FULL));

            // The section link and the low and full entries all open the same picker.
            // MAP_COLOR_VIEW_IDS_KEYS turns each of these view ids into the key to edit.
            for (int id : new int[]{R.id.mbw_31f102d8__simple_action__link__text_colors,
                    R.id.mbw_31f102d8__cmd_view__text_color__low,
                    R.id.mbw_31f102d8__cmd_view__text_color__full})
                view.findViewById(id).setOnClickListener(mColorPreviewsOnClickListener);

            mTextColorLowPreviewBox.setOnClickListener(mColorPreviewsOnClickListener);
            mTextColorFullPreviewBox.setOnClickListener(mColorPreviewsOnClickListener);
        }

        // Hides the text size and text color groups when the theme has no text. This also keeps
        // their views, which got no listeners, out of reach.
        for (int id : new int[]{R.id.mbw_31f102d8__view_group__text_size,
                R.id.mbw_31f102d8__view_group__text_colors})
            view.findViewById(id).setVisibility(mAppWidgetTheme.hasText ? View.VISIBLE : View.GONE);

        if (mAppWidgetTheme.hasBorder) {
            // border size
            float ratio = settings.containsKey(KEY_BORDER_SIZE_RATIO) ? settings.getFloat(KEY_BORDER_SIZE_RATIO) :
                    AppWidgetsSettings.getBorderSizeRatio(getContext(), appWidgetId);
            mSeekBarBorderSize.setProgress((int) (ratio * 100));

            // load border colors
            if (!settings.containsKey(KEY_BORDER_COLOR_LOW))
                settings.putInt(KEY_BORDER_COLOR_LOW, AppWidgetsSettings.getBorderColorLow(getContext(), appWidgetId));
            if (!settings.containsKey(KEY_BORDER_COLOR_FULL))
                settings.putInt(KEY_BORDER_COLOR_FULL, AppWidgetsSettings.getBorderColorFull(getContext(), appWidgetId));
            saveSettings(settings);

            mBorderColorLowPreviewBox.setBackgroundColor(settings.getInt(KEY_BORDER_COLOR_LOW));
            mBorderColorFullPreviewBox.setBackgroundColor(settings.getInt(KEY_BORDER_COLOR_FULL));

            for (int id : new int[]{R.id.mbw_31f102d8__simple_action__link__border_colors,
                    R.id.mbw_31f102d8__cmd_view__border_color__low,
                    R.id.mbw_31f102d8__cmd_view__border_color__full})
                view.findViewById(id).setOnClickListener(mColorPreviewsOnClickListener);

            mBorderColorLowPreviewBox.setOnClickListener(mColorPreviewsOnClickListener);
            mBorderColorFullPreviewBox.setOnClickListener(mColorPreviewsOnClickListener);
        }

        // Same visibility rule as for text, driven by hasBorder instead.
        for (int id : new int[]{R.id.mbw_31f102d8__view_group__border_size,
                R.id.mbw_31f102d8__view_group__border_colors})
            view.findViewById(id).setVisibility(mAppWidgetTheme.hasBorder ? View.VISIBLE : View.GONE);

        // progress size
        float ratio = settings.containsKey(KEY_PROGRESS_SIZE_RATIO) ? settings.getFloat(KEY_PROGRESS_SIZE_RATIO) :
                AppWidgetsSettings.getProgressSizeRatio(getContext(), appWidgetId);
        mSeekBarProgressSize.setProgress((int) (ratio * 100));

        View viewGroupProgressColors = view.findViewById(R.id.mbw_31f102d8__view_group__progress_colors);
        // For the lines style with zero border-to-progress padding, the progress color group is
        // hidden and its keys are not seeded. Any other combination shows the group, seeds the
        // missing keys and wires the clicks.
        if (mAppWidgetTheme.appWidgetStyle == AppWidgetTheme.STYLE_LINES &&
                mAppWidgetTheme.borderAndProgressPaddingRatio == 0)
            viewGroupProgressColors.setVisibility(View.GONE);
        else {
            viewGroupProgressColors.setVisibility(View.VISIBLE);
            // load progress colors
            if (!settings.containsKey(KEY_PROGRESS_COLOR_LOW))
                settings.putInt(KEY_PROGRESS_COLOR_LOW, AppWidgetsSettings.getProgressColorLow(getContext(), appWidgetId));
            if (!settings.containsKey(KEY_PROGRESS_COLOR_FULL))
                settings.putInt(KEY_PROGRESS_COLOR_FULL, AppWidgetsSettings.getProgressColorFull(getContext(), appWidgetId));
            saveSettings(settings);

            mProgressColorLowPreviewBox.setBackgroundColor(settings.getInt(KEY_PROGRESS_COLOR_LOW));
            mProgressColorFullPreviewBox.setBackgroundColor(settings.getInt(KEY_PROGRESS_COLOR_FULL));

            for (int id : new int[]{R.id.mbw_31f102d8__simple_action__link__progress_colors,
                    R.id.mbw_31f102d8__cmd_view__progress_color__low,
                    R.id.mbw_31f102d8__cmd_view__progress_color__full})
                view.findViewById(id).setOnClickListener(mColorPreviewsOnClickListener);

            mProgressColorLowPreviewBox.setOnClickListener(mColorPreviewsOnClickListener);
            mProgressColorFullPreviewBox.setOnClickListener(mColorPreviewsOnClickListener);
        }

        // background colors
        if (mAppWidgetTheme.hasBackground) {
            // Looked up here rather than in onCreateView, so both swatches stay null whenever the
            // theme has no background.
            mBgrColorLowPreviewBox = view.findViewById(R.id.mbw_31f102d8__bgr_color__low__preview_box);
            mBgrColorFullPreviewBox = view.findViewById(R.id.mbw_31f102d8__bgr_color__full__preview_box);

            if (!settings.containsKey(KEY_BACKGROUND_COLOR_LOW))
                settings.putInt(KEY_BACKGROUND_COLOR_LOW, AppWidgetsSettings.getBackgroundColorLow(getContext(), appWidgetId));
            if (!settings.containsKey(KEY_BACKGROUND_COLOR_FULL))
                settings.putInt(KEY_BACKGROUND_COLOR_FULL, AppWidgetsSettings.getBackgroundColorFull(getContext(), appWidgetId));
            saveSettings(settings);

            mBgrColorLowPreviewBox.setBackgroundColor(settings.getInt(KEY_BACKGROUND_COLOR_LOW));
            mBgrColorFullPreviewBox.setBackgroundColor(settings.getInt(KEY_BACKGROUND_COLOR_FULL));

            // When a range of background colors is supported, the link and both swatches are
            // active. Without it, only the low swatch and the whole background group open the
            // picker, and the full side is hidden.
            View viewActionLinkBgrColors = view.findViewById(R.id.mbw_31f102d8__simple_action__link__background_colors);
            viewActionLinkBgrColors.setVisibility(mAppWidgetTheme.supportRangeOfBackgroundColors ?
                    View.VISIBLE : View.GONE);
            if (mAppWidgetTheme.supportRangeOfBackgroundColors)
                viewActionLinkBgrColors.setOnClickListener(mBgrColorsOnClickListener);

            mBgrColorLowPreviewBox.setVisibility(View.VISIBLE);
            mBgrColorLowPreviewBox.setOnClickListener(mBgrColorsOnClickListener);

            mBgrColorFullPreviewBox.setVisibility(mAppWidgetTheme.supportRangeOfBackgroundColors ?
                    View.VISIBLE : View.GONE);
            if (mAppWidgetTheme.supportRangeOfBackgroundColors)
                mBgrColorFullPreviewBox.setOnClickListener(mBgrColorsOnClickListener);

            // Without a range, the labels become INVISIBLE rather than GONE, so they keep their
            // space in the layout.
            for (int id : new int[]{R.id.mbw_31f102d8__text__bgr_color__low,
                    R.id.mbw_31f102d8__text__bgr_color__full}) {
                View v = view.findViewById(id);
                if (mAppWidgetTheme.supportRangeOfBackgroundColors) {
                    v.setOnClickListener(mBgrColorsOnClickListener);
                    v.setVisibility(View.VISIBLE);
                } else
                    v.setVisibility(View.INVISIBLE);
            }

            if (!mAppWidgetTheme.supportRangeOfBackgroundColors) {
                view.findViewById(R.id.mbw_31f102d8__view_group__background)
                        .setOnClickListener(mBgrColorsOnClickListener);
                // Hides the whole container, not just the swatch, so no empty slot is left for the
                // full color.
                view.findViewById(R.id.mbw_31f102d8__bgr_color__full__preview_box__container).setVisibility(View.GONE);
            }

            view.findViewById(R.id.mbw_31f102d8__separator__bgr_color__preview_boxes)
                    .setVisibility(mAppWidgetTheme.supportRangeOfBackgroundColors ? View.VISIBLE : View.GONE);
        }
        // The card's visibility follows hasBackground alone, so a widget without a background
        // shows none of the views above.
        view.findViewById(R.id.mbw_31f102d8__card__background).setVisibility(
                mAppWidgetTheme.hasBackground ? View.VISIBLE : View.GONE);

        // app shortcut and button settings
        mToolbarShortcut = view.findViewById(R.id.mbw_31f102d8__toolbar__shortcut);
        mSwitchShowButtonSettings = view.findViewById(R.id.mbw_31f102d8__button_settings);
        mToolbarShortcut.inflateMenu(R.menu.mbw_31f102d8__fragment__app_widget_settings__toolbar__shortcut);
        mToolbarShortcut.setOnMenuItemClickListener(mToolbarShortcutOnMenuItemClickListener);
        // Shows the pending or stored shortcut name before any user change.
        updateAppShortcutDisplayName();
        // The listener is detached while the initial state is set, so loading never writes
        // KEY_SHOW_BUTTON_SETTINGS. Only a user toggle adds that key to the bundle.
        mSwitchShowButtonSettings.setOnCheckedChangeListener(null);
        mSwitchShowButtonSettings.setChecked(
                settings.containsKey(KEY_SHOW_BUTTON_SETTINGS) ? settings.getBoolean(KEY_SHOW_BUTTON_SETTINGS) :
                        AppWidgetsSettings.isButtonSettingsShown(getContext(), appWidgetId));
        mSwitchShowButtonSettings.setOnCheckedChangeListener(mCompoundButtonsOnCheckedChangeListener);

        // protected apps
        final boolean hasProtectedApps = BatterySavingUtils.hasHuaweiProtectedAppsSetting(getContext());
        if (hasProtectedApps) {
            view.findViewById(R.id.mbw_31f102d8__button__protected_apps__show)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BatterySavingUtils.showHuaweiProtectedApps(getContext());
                        }
                    });
        }
        view.findViewById(R.id.mbw_31f102d8__card__protected_apps).setVisibility(hasProtectedApps ? View.VISIBLE : View.GONE);
    }

    @Override
    public Messenger getMessenger(Fad7 fad7task) {
        // Hands the same messenger to every picker task. The task id inside each result tells the
        // handler which flow it belongs to.
        return fad7Messenger;
    }

    //*************************************************************************************
    // Privates
    //*************************************************************************************

    private static final SparseArray<String> MAP_COLOR_VIEW_IDS_KEYS = new SparseArray<>();

    static {
        // Maps each clickable text, border and progress color view to the key it edits, five views
        // per element and fifteen in all. A section link maps to its LOW key, and the result
        // handler also writes the FULL key for it.
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__simple_action__link__text_colors, KEY_TEXT_COLOR_LOW);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__cmd_view__text_color__low, KEY_TEXT_COLOR_LOW);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__text_color__low__preview_box, KEY_TEXT_COLOR_LOW);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__cmd_view__text_color__full, KEY_TEXT_COLOR_FULL);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__text_color__full__preview_box, KEY_TEXT_COLOR_FULL);

        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__simple_action__link__border_colors, KEY_BORDER_COLOR_LOW);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__cmd_view__border_color__low, KEY_BORDER_COLOR_LOW);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__border_color__low__preview_box, KEY_BORDER_COLOR_LOW);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__cmd_view__border_color__full, KEY_BORDER_COLOR_FULL);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__border_color__full__preview_box, KEY_BORDER_COLOR_FULL);

        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__simple_action__link__progress_colors, KEY_PROGRESS_COLOR_LOW);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__cmd_view__progress_color__low, KEY_PROGRESS_COLOR_LOW);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__progress_color__low__preview_box, KEY_PROGRESS_COLOR_LOW);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__cmd_view__progress_color__full, KEY_PROGRESS_COLOR_FULL);
        MAP_COLOR_VIEW_IDS_KEYS.put(R.id.mbw_31f102d8__progress_color__full__preview_box, KEY_PROGRESS_COLOR_FULL);
    }

    /**
     * Uses the pending shortcut whenever the key exists, even when it holds null, and otherwise
     * the stored one. With null, the toolbar shows the widget settings title and hides the widget
     * settings item, since picking it again would change nothing.
     */
    private void updateAppShortcutDisplayName() {
        MenuItem menuItemWidgetSettings = mToolbarShortcut.getMenu().findItem(R.id.mbw_31f102d8__action__widget_settings);
        Bundle settings = getSettings();
        ComponentName appShortcut = settings.containsKey(KEY_APP_SHORTCUT) ?
                settings.getParcelable(KEY_APP_SHORTCUT) :
                AppWidgetsSettings.getAppShortcut(getContext(), getAppWidgetId());
        if (appShortcut == null) {
            mToolbarShortcut.setTitle(R.string.mbw_31f102d8__text__widget_settings);
            menuItemWidgetSettings.setVisible(false);
        } else {
            menuItemWidgetSettings.setVisible(true);

            CharSequence displayName;
            try {
                // Resolves the label through the package manager. If the component is not found,
                // the title shows the app-not-found text instead, and the shortcut itself is left
                // as it is.
                ActivityInfo activityInfo = getContext().getPackageManager().getActivityInfo(appShortcut, 0);
                displayName = activityInfo.loadLabel(getContext().getPackageManager());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                displayName = Html.fromHtml(getString(R.string.mbw_31f102d8__html__app_not_found));
            }

            mToolbarShortcut.setTitle(displayName);
        }
    }

    private final Toolbar.OnMenuItemClickListener mToolbarShortcutOnMenuItemClickListener =
            new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    boolean handled = true;
                    if (menuItem.getItemId() == R.id.mbw_31f102d8__action__pick_activity) {
                        // Opens the activity picker tagged TASK_ID_PICK_ACTIVITY. The picked
                        // component arrives later through fad7Messenger, not through this return.
                        new FragmentActivityPicker(AppWidgetSettingsFragment.this, TASK_ID_PICK_ACTIVITY)
                                .show(getFragmentManager());
                    } else if (menuItem.getItemId() == R.id.mbw_31f102d8__action__widget_settings) {
                        // Stores null rather than removing the key, so this choice overrides a
                        // stored shortcut both in the title and in commitSettings.
                        getSettings().putParcelable(KEY_APP_SHORTCUT, null);
                        updateAppShortcutDisplayName();
                    } else
                        handled = false;
                    // Returns false for any other item, leaving it unhandled by this listener.
                    return handled;
                }
            };

    @SuppressWarnings("HandlerLeak")
    private final Messenger fad7Messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Fad7 fad7task = (Fad7) msg.obj;
            // The bundle is fetched once and saved at the end for every message, including those
            // for cancelled picks.
            Bundle settings = getSettings();
            switch (fad7task.getTaskId()) {
                case TASK_ID_PICK_ACTIVITY:
                    switch (msg.what) {
                        // Only MSG_ACTIVITY_PICKED takes the picked component. Any other result leaves the
                        // shortcut unchanged.
                        case FragmentActivityPicker.MSG_ACTIVITY_PICKED:
                            getSettings().putParcelable(KEY_APP_SHORTCUT, fad7task.getArguments()
                                    .getParcelable(FragmentActivityPicker.EXTRA_ACTIVITY_COMPONENT_NAME));
                            updateAppShortcutDisplayName();
                            break;
                    }
                    break;

                case TASK_ID_PICK_BACKGROUND_COLOR:
                    switch (msg.what) {
                        // Only MSG_COLOR_PICKED applies a color. Other results leave both background
                        // keys unchanged.
                        case ColorPickerDialog.MSG_COLOR_PICKED: {
                            // getIntValue(0) carries the chosen color. The view id that
                            // mBgrColorsOnClickListener put into the dialog's arguments says which
                            // end of the background to set.
                            final int newColor = fad7task.getIntValue(0);
                            final int actionId = fad7task.getArguments().getInt(EXTRA_COLOR_ACTION_ID);
                            // The link sets both ends to one color. The group, the low swatch and
                            // the low label set LOW. Anything else, meaning the full swatch or the
                            // full label, sets FULL.
                            if (actionId == R.id.mbw_31f102d8__simple_action__link__background_colors) {
                                settings.putInt(KEY_BACKGROUND_COLOR_LOW, newColor);
                                settings.putInt(KEY_BACKGROUND_COLOR_FULL, newColor);
                                mBgrColorLowPreviewBox.setBackgroundColor(newColor);
                                mBgrColorFullPreviewBox.setBackgroundColor(newColor);
                            } else if (actionId == R.id.mbw_31f102d8__view_group__background
                                    || actionId == R.id.mbw_31f102d8__bgr_color__low__preview_box
                                    || actionId == R.id.mbw_31f102d8__text__bgr_color__low) {
                                settings.putInt(KEY_BACKGROUND_COLOR_LOW, newColor);
                                mBgrColorLowPreviewBox.setBackgroundColor(newColor);
                            } else {
                                settings.putInt(KEY_BACKGROUND_COLOR_FULL, newColor);
                                mBgrColorFullPreviewBox.setBackgroundColor(newColor);
                            }
                        }
                        break;
                    }
                    break;

                case TASK_ID_PICK_TEXT_BORDER_PROGRESS_COLOR:
                    switch (msg.what) {
                        // Only MSG_COLOR_PICKED applies a color. Other results leave the text, border
                        // and progress keys unchanged.
                        case ColorPickerDialog.MSG_COLOR_PICKED: {
                            final int newColor = fad7task.getIntValue(0);
                            final int viewId = fad7task.getArguments().getInt(EXTRA_COLOR_ACTION_ID);

                            // The key mapped from the view id is written first. For a section link
                            // this is the LOW key, so the matching branch below adds FULL. For
                            // example, a color picked from the text colors link sets both
                            // TEXT_COLOR_LOW and TEXT_COLOR_FULL and repaints both text swatches.
                            settings.putInt(MAP_COLOR_VIEW_IDS_KEYS.get(viewId), newColor);
                            if (viewId == R.id.mbw_31f102d8__simple_action__link__text_colors) {
                                settings.putInt(KEY_TEXT_COLOR_FULL, newColor);
                                mTextColorLowPreviewBox.setBackgroundColor(newColor);
                                mTextColorFullPreviewBox.setBackgroundColor(newColor);
                            } else if (viewId == R.id.mbw_31f102d8__cmd_view__text_color__low
                                    || viewId == R.id.mbw_31f102d8__text_color__low__preview_box) {
                                // The low and full branches only repaint the swatch whose key was
                                // written above.
                                mTextColorLowPreviewBox.setBackgroundColor(newColor);
                            } else if (viewId == R.id.mbw_31f102d8__cmd_view__text_color__full
                                    || viewId == R.id.mbw_31f102d8__text_color__full__preview_box) {
                                mTextColorFullPreviewBox.setBackgroundColor(newColor);
                            } else if (viewId == R.id.mbw_31f102d8__simple_action__link__border_colors) {
                                settings.putInt(KEY_BORDER_COLOR_FULL, newColor);
                                mBorderColorLowPreviewBox.setBackgroundColor(newColor);
                                mBorderColorFullPreviewBox.setBackgroundColor(newColor);
                            } else if (viewId == R.id.mbw_31f102d8__cmd_view__border_color__low
                                    || viewId == R.id.mbw_31f102d8__border_color__low__preview_box) {
                                mBorderColorLowPreviewBox.setBackgroundColor(newColor);
                            } else if (viewId == R.id.mbw_31f102d8__cmd_view__border_color__full
                                    || viewId == R.id.mbw_31f102d8__border_color__full__preview_box) {
                                mBorderColorFullPreviewBox.setBackgroundColor(newColor);
                            } else if (viewId == R.id.mbw_31f102d8__simple_action__link__progress_colors) {
                                settings.putInt(KEY_PROGRESS_COLOR_FULL, newColor);
                                mProgressColorLowPreviewBox.setBackgroundColor(newColor);
                                mProgressColorFullPreviewBox.setBackgroundColor(newColor);
                            } else if (viewId == R.id.mbw_31f102d8__cmd_view__progress_color__low
                                    || viewId == R.id.mbw_31f102d8__progress_color__low__preview_box) {
                                mProgressColorLowPreviewBox.setBackgroundColor(newColor);
                            } else if (viewId == R.id.mbw_31f102d8__cmd_view__progress_color__full
                                    || viewId == R.id.mbw_31f102d8__progress_color__full__preview_box) {
                                mProgressColorFullPreviewBox.setBackgroundColor(newColor);
                            }
                        }
                        break;
                    }
                    break;
            }
            saveSettings(settings);
        }
    });

    /**
     * Keeps each size bar at 1 percent or more, and mirrors its value into the matching percent
     * label and into the bundle as progress divided by 100.
     */
    private final SeekBar.OnSeekBarChangeListener mSeekBarsOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, boolean fromUser) {
            // A zero is never saved. The reset to 1 is posted so that it runs after this callback
            // returns, and that later change comes back through this method to set the label to 1%
            // and the ratio to 0.01.
            if (progress < 1)
                seekBar.post(new Runnable() {
                    @Override
                    public void run() {
                        seekBar.setProgress(1);
                    }
                });
            else {
                String key;
                TextView textView;
                // The bar's id selects both the key and the label; a bar with any other id is
                // ignored.
                if (seekBar.getId() == R.id.mbw_31f102d8__seek_bar__border_size) {
                    key = KEY_BORDER_SIZE_RATIO;
                    textView = mTextBorderSize;
                } else if (seekBar.getId() == R.id.mbw_31f102d8__seek_bar__progress_size) {
                    key = KEY_PROGRESS_SIZE_RATIO;
                    textView = mTextProgressSize;
                } else if (seekBar.getId() == R.id.mbw_31f102d8__seek_bar__text_size) {
                    key = KEY_TEXT_SIZE_RATIO;
                    textView = mTextTextSize;
                } else
                    return;

                textView.setText(Integer.toString(progress) + "%");

                Bundle settings = getSettings();
                // Converts back to a ratio, so progress 25 becomes 0.25.
                settings.putFloat(key, progress / 100f);
                saveSettings(settings);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Opens the color dialog for a text, border or progress view, starting from the color held in
     * the bundle under that view's mapped key. It relies on onViewCreated having seeded those
     * keys.
     */
    private final View.OnClickListener mColorPreviewsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = v.getId();
            final int currentColor = getSettings().getInt(MAP_COLOR_VIEW_IDS_KEYS.get(id));

            // The clicked view's id is put into the dialog's arguments after show. It travels with
            // the task and comes back to the handler, which uses it to pick the key to change.
            new ColorPickerDialog()
                    .setMaterialColorStyleRes(R.style.mbw_31f102d8__color_picker_dialog__material_colors)
                    .setInitialColor(currentColor)
                    .setTaskId(TASK_ID_PICK_TEXT_BORDER_PROGRESS_COLOR)
                    .addMessengerProviders(AppWidgetSettingsFragment.this)
                    .setPositiveButton(android.R.string.ok)
                    .setNegativeButton(android.R.string.cancel)
                    .show(getFragmentManager())
                    .getArguments().putInt(EXTRA_COLOR_ACTION_ID, id);
        }
    };

    /**
     * Opens the color dialog for the background. The group, low swatch, low label and link start
     * from the LOW color, and the full swatch and full label start from FULL. Each falls back to
     * the stored value when the bundle lacks the key.
     */
    private final View.OnClickListener mBgrColorsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = v.getId();
            final int appWidgetId = getAppWidgetId();

            Bundle settings = getSettings();
            int currentColor = (id == R.id.mbw_31f102d8__view_group__background
                    || id == R.id.mbw_31f102d8__bgr_color__low__preview_box
                    || id == R.id.mbw_31f102d8__text__bgr_color__low
                    || id == R.id.mbw_31f102d8__simple_action__link__background_colors) ?
                    (settings.containsKey(KEY_BACKGROUND_COLOR_LOW) ? settings.getInt(KEY_BACKGROUND_COLOR_LOW) :
                            AppWidgetsSettings.getBackgroundColorLow(getContext(), appWidgetId)) :

                    settings.containsKey(KEY_BACKGROUND_COLOR_FULL) ? settings.getInt(KEY_BACKGROUND_COLOR_FULL) :
                            AppWidgetsSettings.getBackgroundColorFull(getContext(), appWidgetId)
                    ;

            // The task id routes the result to the background branch of fad7Messenger, and the
            // view id is attached the same way as for the other colors.
            new ColorPickerDialog()
                    .setMaterialColorStyleRes(R.style.mbw_31f102d8__color_picker_dialog__material_colors)
                    .setInitialColor(currentColor)
                    .setTaskId(TASK_ID_PICK_BACKGROUND_COLOR)
                    .addMessengerProviders(AppWidgetSettingsFragment.this)
                    .setPositiveButton(android.R.string.ok)
                    .setNegativeButton(android.R.string.cancel)
                    .show(getFragmentManager())
                    .getArguments().putInt(EXTRA_COLOR_ACTION_ID, id);
        }
    };

    /**
     * Records the show-settings switch state. saveSettings runs for any button that reports here,
     * but only the switch id writes a key.
     */
    private final CompoundButton.OnCheckedChangeListener mCompoundButtonsOnCheckedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Bundle settings = getSettings();
                    final int id = buttonView.getId();
                    if (id == R.id.mbw_31f102d8__button_settings)
                        settings.putBoolean(KEY_SHOW_BUTTON_SETTINGS, isChecked);
                    saveSettings(settings);
                }
            };
}
