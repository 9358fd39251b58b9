package com.pririrex.libs.commons.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.ArrayAdapter;

import java.lang.reflect.Array;
import java.util.List;

/**
 * Utilities for {@link android.widget.Spinner}.
 *
 */
public class Spinners {

    /**
     * Static helpers only; no instances.
     */
    private Spinners() {}

    /**
     * Creates a simple adapter for spinners. Items are shown by their {@link Object#toString()}.
     *
     * @param context the context.
     * @param items   the items, which the adapter holds.
     * @return the new adapter.
     */
    @NonNull
    public static <T> ArrayAdapter<T> newSimpleArrayAdapter(@NonNull Context context, @NonNull T[] items) {
        ArrayAdapter<T> result = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
        result.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        return result;
    }//newSimpleArrayAdapter()

    /**
     * @param itemClass the class of the items.
     * @see #newSimpleArrayAdapter(Context, Object[])
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public static <T> ArrayAdapter<T> newSimpleArrayAdapter(@NonNull Context context, @NonNull List<T> items,
                                                            @NonNull Class<T> itemClass) {
        return newSimpleArrayAdapter(context, items.toArray((T[]) Array.newInstance(itemClass, items.size())));
    }//newSimpleArrayAdapter()

}//class Spinners
