package com.pririrex.libs.commons.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.pririrex.libs.commons.R;

import java.util.Locale;

import bratania.android.fad7.Fad7;

/**
 * A dialog to pick a color from a palette of swatches. The palette is read from a style
 * ({@link #setMaterialColorStyleRes(int)}), with the styleable {@code Nw_Commons__ColorPickerDialog}.
 * <p>
 * When the positive button is clicked, it sends {@link #MSG_COLOR_PICKED} to its
 * messenger providers; the picked color is {@link #getIntValue(int) getIntValue(0)}.
 * </p>
 *
 */
public class ColorPickerDialog extends Fad7 {

    private static final String CLASSNAME = ColorPickerDialog.class.getName();

    /**
     * Message: a color is picked.
     */
    public static final int MSG_COLOR_PICKED = DialogInterface.BUTTON_NEUTRAL;

    /**
     * Argument: the style of the palette (int).
     */
    private static final String EXTRA_MATERIAL_COLOR_STYLE_RES = CLASSNAME + ".MATERIAL_COLOR_STYLE_RES";

    private TextView mTextColor;
    private int[] mColors;
    private final BaseAdapter mColorsAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mColors.length;
        }//getCount()

        @Override
        public Object getItem(int position) {
            return mColors[position];
        }//getItem()

        @Override
        public long getItemId(int position) {
            return position;
        }//getItemId()

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = convertView;
            if (result == null) {
                result = new View(parent.getContext());
                result.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.nw_commons__color_swatch_size)));
            }

            // A frame makes transparent swatches visible; the picked swatch has a thick one.
            final float density = getResources().getDisplayMetrics().density;
            GradientDrawable swatch = new GradientDrawable();
            swatch.setColor(mColors[position]);
            if (mColors[position] == getIntValue(0))
                swatch.setStroke(Math.round(4 * density), Color.BLACK);
            else
                swatch.setStroke(Math.round(density), Color.GRAY);
            result.setBackground(swatch);

            return result;
        }//getView()

    };//mColorsAdapter

    public ColorPickerDialog() {
    }

    /**
     * Sets the style of the palette.
     *
     * @param resStyle the style, which sets {@code nw_commons__color_picker_dialog__colors}.
     * @return this dialog, to chain calls.
     */
    @NonNull
    public ColorPickerDialog setMaterialColorStyleRes(@StyleRes int resStyle) {
        args().putInt(EXTRA_MATERIAL_COLOR_STYLE_RES, resStyle);
        return this;
    }//setMaterialColorStyleRes()

    /**
     * Sets the color which is picked when the dialog shows up.
     *
     * @param color the color.
     * @return this dialog, to chain calls.
     */
    @NonNull
    public ColorPickerDialog setInitialColor(@ColorInt int color) {
        setIntValues(color);
        return this;
    }//setInitialColor()

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog result = super.onCreateDialog(savedInstanceState);
        result.setTitle(R.string.nw_commons__text__pick_color);
        return result;
    }//onCreateDialog()

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.nw_commons__fragment__color_picker_dialog, container, false);

        //  Palette
        TypedArray a = getContext().obtainStyledAttributes(
                args().getInt(EXTRA_MATERIAL_COLOR_STYLE_RES, R.style.Nw_Commons__ColorPickerDialog__MaterialColors),
                R.styleable.Nw_Commons__ColorPickerDialog);
        int resColors;
        try {
            resColors = a.getResourceId(R.styleable.Nw_Commons__ColorPickerDialog_nw_commons__color_picker_dialog__colors,
                    R.array.nw_commons__color_picker_dialog__default_colors);
        } finally {
            a.recycle();
        }
        TypedArray colors = getResources().obtainTypedArray(resColors);
        try {
            mColors = new int[colors.length()];
            for (int i = 0; i < mColors.length; i++)
                mColors[i] = colors.getColor(i, 0);
        } finally {
            colors.recycle();
        }

        mTextColor = result.findViewById(R.id.nw_commons__text__color);
        GridView gridColors = result.findViewById(R.id.nw_commons__grid__colors);
        gridColors.setAdapter(mColorsAdapter);
        gridColors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setIntValues(mColors[position]);
                updateColor();
            }
        });
        updateColor();

        return result;
    }//onCreateView()

    /**
     * Shows the picked color.
     */
    private void updateColor() {
        final int color = getIntValue(0);
        mTextColor.setBackgroundColor(color);
        mTextColor.setText(String.format(Locale.US, "#%08X", color));
        mColorsAdapter.notifyDataSetChanged();
    }//updateColor()

    @Override
    protected void onButtonClick(int which) {
        if (which == DialogInterface.BUTTON_POSITIVE)
            sendMessage(MSG_COLOR_PICKED);
        else
            super.onButtonClick(which);
    }//onButtonClick()

}//class ColorPickerDialog
