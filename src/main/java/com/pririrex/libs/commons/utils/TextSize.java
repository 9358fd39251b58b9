package com.pririrex.libs.commons.utils;

/**
 * The size of a text.
 *
 */
public class TextSize {

    /**
     * The width of the text.
     */
    public final float width;

    /**
     * The height of the glyphs (descent - ascent).
     */
    public final float height;

    /**
     * The height of a line (bottom - top + leading).
     */
    public final float lineHeight;

    public TextSize(float width, float height, float lineHeight) {
        this.width = width;
        this.height = height;
        this.lineHeight = lineHeight;
    }//constructor()

}//class TextSize
