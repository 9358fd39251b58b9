package com.pririrex.libs.app_widgets.inventory.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;

import com.pririrex.libs.app_widgets.inventory.R;

/**
 * One theme of the inventory app widget: its layout, its background and its slots, read from a style of
 * the theme array resource.
 */
public class InventoryAppWidgetTheme {

    /**
     * One slot of a theme: an image view inside a frame layout.
     */
    public static class Slot {
        /**
         * The image view which shows the icon of the slot's activity.
         */
        @IdRes
        public final int slotId;
        /**
         * The frame layout around the image view.
         */
        @IdRes
        public final int containerId;
        /**
         * Background of the container.
         */
        @DrawableRes
        public final int backgroundRes;

        private Slot(@NonNull Context context, @StyleRes int resStyle) {
            TypedArray a = context.obtainStyledAttributes(resStyle, R.styleable.Iaw_f26c9f3d__AppWidgetTheme_Slot);
            slotId = a.getResourceId(R.styleable.Iaw_f26c9f3d__AppWidgetTheme_Slot_iaw_f26c9f3d__slotId, 0);
            containerId = a.getResourceId(R.styleable.Iaw_f26c9f3d__AppWidgetTheme_Slot_iaw_f26c9f3d__containerId, 0);
            backgroundRes = a.getResourceId(R.styleable.Iaw_f26c9f3d__AppWidgetTheme_Slot_iaw_f26c9f3d__slotBackground, 0);
            a.recycle();
        }//constructor
    }//class Slot

    //############ OBJECT'S PROPERTIES & METHODS ################################

    /**
     * Background of the content view.
     */
    @DrawableRes
    public final int backgroundRes;
    /**
     * Layout of the app widget.
     */
    @LayoutRes
    public final int appWidgetLayoutRes;
    /**
     * The view of the layout which gets the background.
     */
    @IdRes
    public final int contentViewId;
    /**
     * The slots, in slot order ({@code item_order} of the widget's activities).
     */
    @NonNull
    public final Slot[] slots;

    private InventoryAppWidgetTheme(@NonNull Context context, @StyleRes int resStyle) {
        TypedArray a = context.obtainStyledAttributes(resStyle, R.styleable.Iaw_f26c9f3d__AppWidgetTheme);
        backgroundRes = a.getResourceId(R.styleable.Iaw_f26c9f3d__AppWidgetTheme_iaw_f26c9f3d__background, 0);
        appWidgetLayoutRes = a.getResourceId(R.styleable.Iaw_f26c9f3d__AppWidgetTheme_iaw_f26c9f3d__appWidgetLayout, 0);
        contentViewId = a.getResourceId(R.styleable.Iaw_f26c9f3d__AppWidgetTheme_iaw_f26c9f3d__contentViewId, 0);
        final int resSlots = a.getResourceId(R.styleable.Iaw_f26c9f3d__AppWidgetTheme_iaw_f26c9f3d__slots, 0);
        a.recycle();

        TypedArray ta = context.getResources().obtainTypedArray(resSlots);
        slots = new Slot[ta.length()];
        for (int i = 0; i < slots.length; i++)
            slots[i] = new Slot(context, ta.getResourceId(i, 0));
        ta.recycle();
    }//constructor

    //############ STATIC PROPERTIES & METHODS ##################################

    private static InventoryAppWidgetTheme[] mThemes;

    /**
     * The first call reads the themes from the theme array resource and caches them for the life of the
     * process. The order is that of the array, so a stored theme index keeps its theme.
     */
    @NonNull
    public static InventoryAppWidgetTheme[] getThemes(@NonNull Context context) {
        if (mThemes != null) return mThemes;

        TypedArray ta = context.getResources().obtainTypedArray(R.array.iaw_f26c9f3d__app_widget_themes);
        final InventoryAppWidgetTheme[] themes = new InventoryAppWidgetTheme[ta.length()];
        for (int i = 0; i < themes.length; i++)
            themes[i] = new InventoryAppWidgetTheme(context, ta.getResourceId(i, 0));
        ta.recycle();
        mThemes = themes;

        return themes;
    }//getThemes()
}//class InventoryAppWidgetTheme
