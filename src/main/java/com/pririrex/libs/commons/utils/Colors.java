package com.pririrex.libs.commons.utils;

import android.support.annotation.ColorInt;

/**
 * Utilities for colors.
 *
 */
public class Colors {

    /**
     * Static helpers only; no instances.
     */
    private Colors() {}

    /**
     * Makes a color with a new alpha.
     *
     * @param color the color, whose alpha is replaced.
     * @param alpha the new alpha, from {@code 0} (transparent) to {@code 255} (opaque).
     * @return the new color.
     */
    @ColorInt
    public static int newColorWithAlpha(@ColorInt int color, int alpha) {
        return (color & 0x00FFFFFF) | (alpha << 24);
    }//newColorWithAlpha()

}//class Colors
