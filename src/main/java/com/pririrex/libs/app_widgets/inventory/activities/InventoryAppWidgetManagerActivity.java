/*
 * Lists every placed inventory app widget as a preview drawn in that widget's theme, with each
 * slot showing the icon stored for it. updateInventoryAppWidgetFragmentAdapter asks
 * AppWidgetManager for the widget ids and hands them to the adapter. Binding a widget for the
 * first time starts a CursorLoader for it, and changeCursor turns the loaded rows into one icon
 * Uri per slot before rebinding the list. The adapter's three sparse maps, each keyed by widget
 * id, tie a widget to its loader, its current cursor and its parsed slots. Tapping an item opens
 * that widget's settings screen.
 */
package com.pririrex.libs.app_widgets.inventory.activities;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pririrex.libs.app_widgets.inventory.R;
import com.pririrex.libs.app_widgets.inventory.providers.InventoryAppWidgetActivitiesProvider;
import com.pririrex.libs.app_widgets.inventory.providers.LibSettings;
import com.pririrex.libs.app_widgets.inventory.receivers.InventoryAppWidgetProvider;
import com.pririrex.libs.app_widgets.inventory.widgets.InventoryAppWidgetTheme;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.utils.Ids;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.wake_lock_service.ToastsService;

/**
 * Manages the items, layout etc. of inventory app widgets.
 */
public class InventoryAppWidgetManagerActivity extends ActivityWithFragments {
    private static final String CLASSNAME = InventoryAppWidgetManagerActivity.class.getName();

    private RecyclerView mRecyclerView;
    private View mTextNoWidgets;
    private InventoryAppWidgetFragmentAdapter mInventoryAppWidgetFragmentAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        assignIntentBuilder()
                .setUseToolbarAsActionBar()
                .setHomeAsUp(!isTaskRoot())
                .setPadding(Padding.ALL)
                .setLayoutId(R.layout.iaw_f26c9f3d__activity__inventory_app_widget_manager);
        super.onCreate(savedInstanceState);

        mRecyclerView = findViewById(R.id.iaw_f26c9f3d__recycler);
        mTextNoWidgets = findViewById(R.id.iaw_f26c9f3d__text__no_widgets);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mInventoryAppWidgetFragmentAdapter = new InventoryAppWidgetFragmentAdapter(this, getSupportLoaderManager());
        mRecyclerView.setAdapter(mInventoryAppWidgetFragmentAdapter);

        // Fills the list at once, so the first frame shows either the widgets or the empty text.
        updateInventoryAppWidgetFragmentAdapter();
    }//void onCreate(Bundle)

    @Override
    protected void onDestroy() {
        // Loaders outlive a re-created screen, but their ids are this screen's alone, so they go
        // with it.
        final SparseIntArray loaderIds = mInventoryAppWidgetFragmentAdapter.mMapAppWidgetIdsLoaderIds;
        for (int i = 0; i < loaderIds.size(); i++)
            getSupportLoaderManager().destroyLoader(loaderIds.valueAt(i));
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.iaw_f26c9f3d__activity__inventory_app_widget_manager, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean handled;
        if (item.getItemId() == R.id.iaw_f26c9f3d__action__refresh) {
            // Re-reads the widget ids, so widgets added or removed while this screen was open
            // appear or vanish.
            updateInventoryAppWidgetFragmentAdapter();
            ToastsService.toastShort(getContext(), R.string.iaw_f26c9f3d__refreshed);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }//boolean onOptionsItemSelected(MenuItem)

    private void updateInventoryAppWidgetFragmentAdapter() {
        final int[] appWidgetIds = AppWidgetManager.getInstance(this)
                .getAppWidgetIds(new ComponentName(this, InventoryAppWidgetProvider.class));
        mInventoryAppWidgetFragmentAdapter.setAppWidgetIds(appWidgetIds);
        // The list and the empty text are alternatives: exactly one of them is visible after each
        // update.
        if (mInventoryAppWidgetFragmentAdapter.getItemCount() > 0) {
            mTextNoWidgets.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            mTextNoWidgets.setVisibility(View.VISIBLE);
        }
    }//void updateInventoryAppWidgetFragmentAdapter()

    private class InventoryAppWidgetFragmentAdapter
            extends RecyclerView.Adapter<InventoryAppWidgetFragmentAdapter.ViewHolder>
            implements LoaderManager.LoaderCallbacks<Cursor> {

        /**
         * Maps widget id to loader id; it is also read in reverse to map a finished loader back to
         * its widget.
         */
        private final SparseIntArray mMapAppWidgetIdsLoaderIds = new SparseIntArray();
        /**
         * Maps widget id to the cursor last delivered for it, kept so the previous cursor can be
         * closed when a new one arrives.
         */
        private final SparseArray<Cursor> mMapAppWidgetIdsCursors = new SparseArray<>();
        private final Context mContext;
        private final LoaderManager mLoaderManager;
        private final InventoryAppWidgetTheme[] mThemes;
        /**
         * Maps widget id to icon Uris indexed by slot; null entries are empty slots, and a missing
         * entry means no rows have been loaded.
         */
        private final SparseArray<Uri[]> mMapAppWidgetIdsSlots = new SparseArray<>();
        private int[] mAppWidgetIds;

        public InventoryAppWidgetFragmentAdapter(@NonNull Context context,
                                                 LoaderManager loaderManager) {
            mContext = context;
            mLoaderManager = loaderManager;
            mThemes = InventoryAppWidgetTheme.getThemes(mContext);
            // Stable ids come from getItemId, which returns the widget id itself.
            setHasStableIds(true);
        }//constructor

        @Override
        public int getItemCount() {
            return mAppWidgetIds == null ? 0 : mAppWidgetIds.length;
        }

        @Override
        public long getItemId(int position) {
            return mAppWidgetIds[position];
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is the theme index, so a holder, whose layout is fixed by its theme
            // when created, is reused only for widgets of the same theme.
            int themeIndex = LibSettings.InventoryAppWidgets.getThemeIndex(mContext, mAppWidgetIds[position]);
            // Out-of-range stored indexes map to theme 0, the same rule changeCursor applies, so
            // the slots it sizes match this holder; for example, a stored 7 with three themes
            // gives 0.
            if (themeIndex < 0 || themeIndex >= mThemes.length) themeIndex = 0;
            return themeIndex;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final InventoryAppWidgetTheme theme = mThemes[viewType];
            final View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.iaw_f26c9f3d__activity__inventory_app_widget_manager__list_item__inventory_app_widget,
                            parent, false);
            return new ViewHolder(itemView, theme);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final int appWidgetId = mAppWidgetIds[position];
            final InventoryAppWidgetTheme theme = mThemes[holder.getItemViewType()];
            // The loader starts only on the first bind of a widget id; later binds reuse its
            // results held in mMapAppWidgetIdsSlots.
            if (mMapAppWidgetIdsLoaderIds.indexOfKey(appWidgetId) < 0) {
                final int loaderId = Ids.newUid();
                mMapAppWidgetIdsLoaderIds.put(appWidgetId, loaderId);
                mLoaderManager.initLoader(loaderId, null, this);
            }

            holder.contentView.setBackgroundResource(theme.backgroundRes);
            final ViewGroup.LayoutParams lp = holder.contentView.getLayoutParams();
            if (lp != null) {
                // The preview's width is forced to wrap its content, whatever the inflated layout
                // sets.
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.contentView.setLayoutParams(lp);
            }
            // Every slot is reset to its theme background with no foreground and no image before
            // the loaded icons go on, so a recycled holder never keeps another widget's icons.
            for (int i = 0; i < theme.slots.length; i++) {
                holder.containerViews[i].setBackgroundResource(theme.slots[i].backgroundRes);
                holder.containerViews[i].setForeground(null);
                holder.imageViews[i].setImageBitmap(null);
            }
            final Uri[] slots = mMapAppWidgetIdsSlots.get(appWidgetId);
            if (slots != null) {
                // Only as many slots as both the loaded array and this holder have are filled, and
                // null entries stay blank.
                for (int i = 0; i < Math.min(slots.length, holder.imageViews.length); i++) {
                    if (slots[i] != null) {
                        holder.imageViews[i].setImageURI(slots[i]);
                    }
                }
            }
            // The listener captures this position's widget id, so it is replaced on every bind.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InventoryAppWidgetSettingsActivity.IntentBuilder
                            .newAppWidgetUpdater(mContext, appWidgetId).setHomeAsUp(true).start();
                }
            });
        }//void onBindViewHolder(ViewHolder, int)

        /**
         * A null array is allowed and makes the list empty through getItemCount.
         */
        public void setAppWidgetIds(@Nullable int... appWidgetIds) {
            mAppWidgetIds = appWidgetIds;
            notifyDataSetChanged();
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Finds the widget by looking up which key holds this loader id; the loader then asks
            // for icon_uri and item_order, with a selection built from app_widget_id, '=' and that
            // widget's id.
            final int appWidgetId = mMapAppWidgetIdsLoaderIds.keyAt(mMapAppWidgetIdsLoaderIds.indexOfValue(id));
            return new CursorLoader(getContext(),
                    SimpleContract.getContentUri(mContext, InventoryAppWidgetActivitiesProvider.class,
                            InventoryAppWidgetActivitiesProvider.InventoryAppWidgetActivities.class),
                    new String[]{"icon_uri", "item_order"},
                    Strings.join("app_widget_id", '=', appWidgetId),
                    null,
                    null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            changeCursor(loader.getId(), data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            changeCursor(loader.getId(), null);
        }

        private void changeCursor(int loaderId, @Nullable Cursor newCursor) {
            final int appWidgetId = mMapAppWidgetIdsLoaderIds.keyAt(mMapAppWidgetIdsLoaderIds.indexOfValue(loaderId));
            final Cursor oldCursor = mMapAppWidgetIdsCursors.get(appWidgetId);
            mMapAppWidgetIdsCursors.put(appWidgetId, newCursor);
            // The old cursor is closed only after the new one has taken its place in the map.
            if (oldCursor != null) oldCursor.close();
            // Slots are dropped first, so a null cursor from onLoaderReset, or one with no rows,
            // leaves the widget with blank slots.
            mMapAppWidgetIdsSlots.delete(appWidgetId);
            if (newCursor != null && newCursor.moveToFirst()) {
                int themeIndex = LibSettings.InventoryAppWidgets.getThemeIndex(mContext, appWidgetId);
                if (themeIndex < 0 || themeIndex >= mThemes.length) themeIndex = 0;
                // The array is sized by the widget's theme, using the same out-of-range fallback
                // as getItemViewType.
                final Uri[] slots = new Uri[mThemes[themeIndex].slots.length];

                final int colIconUri = newCursor.getColumnIndex("icon_uri");
                final int colItemOrder = newCursor.getColumnIndex("item_order");

                do {
                    final String iconUriText = newCursor.getString(colIconUri);
                    final int itemOrder = newCursor.getInt(colItemOrder);
                    // item_order is the slot index, and rows beyond the theme's slots or with no
                    // icon text are skipped; for example, with four slots a row ordered 2 fills
                    // slots[2] while a row ordered 5 is ignored.
                    if (itemOrder < slots.length && !TextUtils.isEmpty(iconUriText)) {
                        slots[itemOrder] = Uri.parse(iconUriText);
                    }
                } while (newCursor.moveToNext());
                mMapAppWidgetIdsSlots.put(appWidgetId, slots);
            }
            // Rebinds every item, since the position of this widget in the list is not tracked
            // here.
            notifyDataSetChanged();
        }//void changeCursor(int, Cursor)

        public class ViewHolder extends RecyclerView.ViewHolder {

            @NonNull
            public final View contentView;

            @NonNull
            public final ImageView[] imageViews;

            @NonNull
            public final FrameLayout[] containerViews;

            @NonNull
            public final InventoryAppWidgetTheme theme;

            /**
             * Inflates the theme's widget layout into the stub, then finds the content view and,
             * for each theme slot, its image and container views. Both arrays therefore hold one
             * entry per slot in slot order, matching the theme.slots.length loop in
             * onBindViewHolder.
             */
            public ViewHolder(@NonNull View itemView,
                              InventoryAppWidgetTheme theme) {
                super(itemView);
                this.theme = theme;
                final ViewStub viewStub = itemView.findViewById(R.id.iaw_f26c9f3d__stub);
                viewStub.setLayoutResource(theme.appWidgetLayoutRes);
                viewStub.inflate();
                contentView = itemView.findViewById(theme.contentViewId);
                imageViews = new ImageView[theme.slots.length];
                for (int i = 0; i < theme.slots.length; i++)
                    imageViews[i] = itemView.findViewById(theme.slots[i].slotId);
                containerViews = new FrameLayout[theme.slots.length];
                for (int i = 0; i < theme.slots.length; i++)
                    containerViews[i] = itemView.findViewById(theme.slots[i].containerId);
            }
        }
    }//class InventoryAppWidgetFragmentAdapter
}
