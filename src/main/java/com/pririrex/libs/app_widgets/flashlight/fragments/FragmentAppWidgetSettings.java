/*
 * Theme picker shown inside the widget settings screen. onCreateView inflates the layout and keeps
 * the RecyclerView, and onActivityCreated then checks for a camera flash. If one exists, the
 * activity is ended at once when there is a single theme; otherwise the list gets one preview per
 * theme. Without a flash, the list is hidden and an info text is shown. Tapping a preview stores
 * its position as the widget's theme index, starts AppWidgetsUpdaterService for that widget and
 * finishes with RESULT_OK, with the widget id always taken from the host activity.
 */
package com.pririrex.libs.app_widgets.flashlight.fragments;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririrex.libs.app_widgets.flashlight.R;
import com.pririrex.libs.app_widgets.flashlight.services.AppWidgetsUpdaterService;
import com.pririrex.libs.app_widgets.flashlight.utils.AppWidgetTheme;
import com.pririrex.libs.app_widgets.flashlight.utils.LibSettings;
import com.pririrex.libs.commons.activities.BaseActivityAppWidgetSettings;

import bratania.android.fad7.Fad7;

/**
 * Shows previews of the app widget themes. Picking one saves it for the app widget, updates the app widget and
 * finishes the activity.
 */
public class FragmentAppWidgetSettings extends Fad7 {

    /**
     * Set in onCreateView and used in onActivityCreated, which runs after it.
     */
    private RecyclerView mRecyclerView;

    public FragmentAppWidgetSettings() {}

    /*
         * LIFE-CYCLE METHODS
         *********************/

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(
                R.layout.nw__flashlight_appwidget__fragment__app_widget_settings, container, false);
        mRecyclerView = contentView.findViewById(R.id.nw__flashlight_appwidget__recycler);
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a flash there is nothing to configure, so the list is hidden instead of filled.
        if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

            AppWidgetTheme[] themes = AppWidgetTheme.getThemes(getContext());
            // This branch returns the id without storing a theme index or starting the updater
            // service.
            if (themes.length == 1)
                finishActivity(Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                                                                         getAppWidgetId()));
            else mRecyclerView.setAdapter(new WidgetPreviewAdapter(themes));
        } else {
            mRecyclerView.setVisibility(View.GONE);
            // getView() is non-null here because onCreateView has already returned the content
            // view.
            getView().findViewById(R.id.nw__flashlight_appwidget__text__info).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Precondition: the host activity must be a BaseActivityAppWidgetSettings, or this cast throws
     * ClassCastException.
     */
    public int getAppWidgetId() {return ((BaseActivityAppWidgetSettings) getActivity()).getAppWidgetId();}

    private class WidgetPreviewAdapter extends RecyclerView.Adapter<WidgetPreviewAdapter.ViewHolder> {

        private final AppWidgetTheme[] mThemes;

        public WidgetPreviewAdapter(AppWidgetTheme[] themes) {mThemes = themes;}

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                                          .inflate(R.layout.nw__flashlight_appwidget__list_item__app_widget_preview,
                                                   parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Adapter positions map one-to-one onto mThemes, so the row at position 2 shows the
            // third theme.
            AppWidgetTheme theme = mThemes[position];
            holder.textTitle.setText(theme.colorScheme.resTitle);
            holder.image.setImageResource(
                    theme.parseThemeData(getContext()).resAppWidgetBackgroundSelectorPreview);
            holder.imageContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int appWidgetId = getAppWidgetId();
                    // The position is read when the preview is tapped, not captured at bind time,
                    // so tapping the third row stores index 2. It is saved before the updater
                    // starts because the updater reads the theme back from LibSettings for this
                    // id.
                    LibSettings.AppWidgets.setThemeIndex(getContext(), appWidgetId, holder.getAdapterPosition());
                    AppWidgetsUpdaterService.IntentBuilder.newAppWidgetsUpdater(getContext(), appWidgetId).start();
                    // The result carries the same id the theme was stored and the update started
                    // for.
                    finishActivity(Activity.RESULT_OK,
                                   new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
                }
            });
        }

        @Override
        public int getItemCount() {return mThemes.length;}

        public class ViewHolder extends RecyclerView.ViewHolder {

            public final TextView  textTitle;
            public final View      imageContainer;
            public final ImageView image;

            public ViewHolder(View itemView) {
                super(itemView);
                textTitle = itemView.findViewById(R.id.nw__flashlight_appwidget__text__title);
                imageContainer = itemView.findViewById(R.id.nw__flashlight_appwidget__image_container);
                image = itemView.findViewById(R.id.nw__flashlight_appwidget__image);
            }
        }
    }
}
