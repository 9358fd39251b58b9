package com.pririrex.libs.commons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.annotation.StyleRes;

/**
 * Utilities for app widget themes.
 *
 */
public final class Themes {

    /**
     * Static helpers only; no instances.
     */
    private Themes() {}

    /**
     * The color scheme of a theme: its title and main (text) color, read from the theme's style
     * with the styleable {@code Nw_Commons__ColorScheme}.
     */
    public static class ColorScheme {

        /**
         * The main color of the theme, used for texts.
         */
        @ColorInt
        public final int color;

        /**
         * The title of the theme.
         */
        @StringRes
        public final int resTitle;

        private ColorScheme(@ColorInt int color, @StringRes int resTitle) {
            this.color = color;
            this.resTitle = resTitle;
        }//constructor()

        /**
         * Reads the color scheme of a theme style.
         *
         * @param context  the context.
         * @param resStyle the theme style. With {@code 0}, or with unset attributes, the color is
         *                 white and the title is a default one.
         * @return the color scheme.
         */
        @NonNull
        public static ColorScheme getColorScheme(@NonNull Context context, @StyleRes int resStyle) {
            TypedArray a = context.obtainStyledAttributes(resStyle, R.styleable.Nw_Commons__ColorScheme);
            try {
                return new ColorScheme(
                        a.getColor(R.styleable.Nw_Commons__ColorScheme_nw_commons__color_scheme__color, Color.WHITE),
                        a.getResourceId(R.styleable.Nw_Commons__ColorScheme_nw_commons__color_scheme__title,
                                R.string.nw_commons__text__untitled_theme));
            } finally {
                a.recycle();
            }
        }//getColorScheme()

        /**
         * Gets the title of the theme.
         *
         * @param context the context.
         * @return the title.
         */
        public CharSequence getTitle(@NonNull Context context) {
            return context.getText(resTitle);
        }//getTitle()

    }//class ColorScheme

}//class Themes
