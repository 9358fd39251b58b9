package com.pririrex.libs.commons.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.support.annotation.NonNull;

import bratania.android.res.Font;

/**
 * Utilities for {@link Bitmap}.
 *
 */
public class Bitmaps {

    /**
     * Static helpers only; no instances.
     */
    private Bitmaps() {}

    /**
     * Removes the transparent points around bitmap.
     *
     * @param src the source bitmap. It will be recycled if a trimmed bitmap is created.
     * @return the new bitmap if trimmed, otherwise return original bitmap.
     */
    @NonNull
    public static Bitmap trim(@NonNull Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        int newX = 0;
        int newY = 0;
        int newW = w;
        int newH = h;

        boolean isFound = false;

        // Left edge. Only alpha counts, so opaque black and transparent black are told apart.
        for (int x = 0; x < w; x += 2) {
            isFound = false;

            for (int y = 0; y < h; y++) {
                if (Color.alpha(src.getPixel(x, y)) != 0) {
                    newX = x;
                    isFound = true;
                    break;
                }
            }

            if (isFound) {
                // The column skipped by the step of two may hold the true edge.
                if (x > 0) {
                    for (int y = 0; y < h; y++) {
                        if (Color.alpha(src.getPixel(x - 1, y)) != 0) {
                            newX--;
                            break;
                        }
                    }
                }

                break;
            }
        }//for

        // Top edge, found the same way as the left edge.
        for (int y = 0; y < h; y += 2) {
            isFound = false;

            for (int x = 0; x < w; x++) {
                if (Color.alpha(src.getPixel(x, y)) != 0) {
                    newY = y;
                    isFound = true;
                    break;
                }
            }

            if (isFound) {
                if (y > 0) {
                    for (int x = 0; x < w; x++) {
                        if (Color.alpha(src.getPixel(x, y - 1)) != 0) {
                            newY--;
                            break;
                        }
                    }
                }

                break;
            }
        }

        // The width up to the right border is the default when no hit is found further right.
        newW -= newX;
        // Right edge. The scan ends on newX, stepping by one onto it where two would skip it, so it
        // never crosses the left bound. On a hit at x, the width is x - newX + 1, then widened by
        // one if column x + 1 is not transparent.
        for (int x = w - 1; x >= newX; x -= x - newX == 1 ? 1 : 2) {
            isFound = false;

            for (int y = 0; y < h; y++) {
                if (Color.alpha(src.getPixel(x, y)) != 0) {
                    newW = x - newX + 1;
                    isFound = true;
                    break;
                }
            }

            if (isFound) {
                if (x < w - 1) {
                    for (int y = 0; y < h; y++) {
                        if (Color.alpha(src.getPixel(x + 1, y)) != 0) {
                            newW++;
                            break;
                        }
                    }
                }

                break;
            }
        }

        // Bottom edge, mirroring the right-edge scan and ending on newY.
        newH -= newY;
        for (int y = h - 1; y >= newY; y -= y - newY == 1 ? 1 : 2) {
            isFound = false;

            for (int x = 0; x < w; x++) {
                if (Color.alpha(src.getPixel(x, y)) != 0) {
                    newH = y - newY + 1;
                    isFound = true;
                    break;
                }
            }

            if (isFound) {
                if (y < h - 1) {
                    for (int x = 0; x < w; x++) {
                        if (Color.alpha(src.getPixel(x, y + 1)) != 0) {
                            newH++;
                            break;
                        }
                    }
                }

                break;
            }
        }

        // A fully transparent bitmap keeps all four default bounds and is returned unchanged, not
        // recycled.
        if (newX > 0 || newY > 0 || newW != w || newH != h) {
            // Bitmap.createBitmap rejects sizes of zero or less, so each side is kept at least one
            // pixel.
            if (newW <= 0) newW = 1;
            if (newH <= 0) newH = 1;
            try {
                return Bitmap.createBitmap(src, newX, newY, newW, newH);
            } finally {
                src.recycle();
            }
        }

        return src;
    }//trim()

    /**
     * Draws a text into a bitmap.
     *
     * @param text
     * @param font    font's paddings and offsets are used as percentages of the text size.
     * @param paint   paint with text color and text size.
     * @param autoTrim whether or not to {@link #trim(Bitmap)}.
     * @return the bitmap containing the text.
     */
    @NonNull
    public static Bitmap drawText(@NonNull String text, @NonNull Font<?> font,
            @NonNull Paint paint, boolean autoTrim) {
        float textSize = paint.getTextSize();
        float leftPadding = font.paddingLeft * textSize;
        float topPadding = font.paddingTop * textSize;
        float rightPadding = font.paddingRight * textSize;
        float bottomPadding = font.paddingBottom * textSize;
        FontMetrics fontMetrics = paint.getFontMetrics();

        // Width is the measured advance plus both paddings. Example: text size 100, paddingLeft
        // 0.1 and paddingRight 0.1 give 10 px each side.
        // At least one pixel, as Bitmap.createBitmap rejects 0, e.g. for an empty text without padding.
        int bmpWidth = Math.max(1, Math.round(paint.measureText(text) + leftPadding + rightPadding));
        // FontMetrics.top is negative, so bottom - top is the full line height. Example: top -93,
        // bottom 24 and no padding give 117 px.
        int bmpHeight = Math.round(fontMetrics.bottom - fontMetrics.top
                        + topPadding + bottomPadding);
        // The x offset below assumes left alignment. The caller's paint keeps this alignment
        // afterwards.
        paint.setTextAlign(Align.LEFT);
        Bitmap bmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bmp);
        // The baseline sits above the descent and bottom padding. With the numbers above it is 117
        // - 24 = 93, so the ascent reaches y = 0. dx and dy shift the text by fractions of the
        // text size.
        canvas.drawText(text,
                leftPadding + textSize * font.dx,
                bmpHeight - fontMetrics.bottom - bottomPadding + textSize * font.dy,
                paint);

        if (autoTrim) {
            bmp = Bitmaps.trim(bmp);
        }

        return bmp;
    }//drawText()

    /**
     * @see #drawText(String, Font, Paint, boolean)
     */
    public static Bitmap drawText(@NonNull String text, @NonNull Font<?> font,
            @NonNull Paint paint) {
        return drawText(text, font, paint, true);
    }//drawText()

}//class Bitmaps
