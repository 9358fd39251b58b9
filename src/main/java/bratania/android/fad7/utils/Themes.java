/*
 * Inflates a toolbar layout and styles its Toolbar to look like the current theme's action bar.
 * When asked, inflateToolbar first wraps the context in the theme's actionBarTheme overlay. It
 * then inflates the layout and locates the Toolbar. Finally it hands that same wrapped context to
 * applyActionBarTheme, which copies the background, title and subtitle text appearances, and popup
 * theme from the resolved action bar style.
 */
package bratania.android.fad7.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import bratania.android.fad7.R;
import bratania.android.underdogs.IdRes;
import bratania.android.underdogs.LayoutRes;
import bratania.android.underdogs.NonNull;

/**
 * Applies themes to toolbars.
 */
public final class Themes {
    private Themes() {
    }

    /**
     * Inflates a toolbar layout into a ViewGroup, with support for action bar theme.
     *
     * @return [<viewgroup-toolbar-container>, <toolbar-view>]
     * @throws IllegalArgumentException in case the toolbar's id is not found from your layout's
     *             resource.
     */
    @NonNull
    public static View[] inflateToolbar(@NonNull Context context,
                                        @LayoutRes int resLayout,
                                        @IdRes int resToolbar,
                                        boolean applyActionBarTheme) {
        final View[] result = new View[2];
        if (applyActionBarTheme) {
            final TypedArray a = context.obtainStyledAttributes(null,
                    R.styleable.AppCompatTheme, R.attr.theme, 0);
            try {
                // A result of 0 means the theme sets no actionBarTheme, so the original context is
                // used unwrapped.
                int theme = a.getResourceId(R.styleable.AppCompatTheme_actionBarTheme, 0);
                if (theme != 0)
                    context = new ContextThemeWrapper(context, theme);
            } finally {
                // Recycling in finally returns the TypedArray even if reading the attribute
                // throws.
                a.recycle();
            }
        }

        final LayoutInflater inflater = LayoutInflater.from(context);
        // A null root means the layout's root is not attached and its layout params are not
        // resolved against a parent; the caller places the returned container itself.
        final View toolbarView = inflater.inflate(resLayout, null);
        // findViewById also matches the root itself, so a layout whose root is the Toolbar works.
        final Toolbar toolbar = toolbarView.findViewById(resToolbar);
        if (toolbar == null)
            throw new IllegalArgumentException(String.format("Cannot find '%s' from your toolbar layout",
                    context.getResources().getResourceName(resToolbar)));

        if (applyActionBarTheme)
            applyActionBarTheme(context, toolbar);

        result[0] = toolbarView;
        result[1] = toolbar;

        return result;
    }

    /**
     * Applies "action bar theme" to the toolbar.
     *
     * @param context the context to load style.
     * @param toolbar the toolbar to apply.
     * @return given {@code toolbar}, to chain call.
     */
    @NonNull
    public static Toolbar applyActionBarTheme(@NonNull Context context, @NonNull Toolbar toolbar) {
        final TypedArray a = context.obtainStyledAttributes(null, R.styleable.ActionBar,
                R.attr.actionBarStyle, 0);
        try {
            // Each attribute is applied only when it resolves to a non-zero resource id, so
            // anything the style omits keeps the Toolbar's own value.
            int resId = a.getResourceId(R.styleable.ActionBar_background, 0);
            if (resId != 0)
                toolbar.setBackgroundResource(resId);

            resId = a.getResourceId(R.styleable.ActionBar_titleTextStyle, 0);
            if (resId != 0)
                toolbar.setTitleTextAppearance(context, resId);

            resId = a.getResourceId(R.styleable.ActionBar_subtitleTextStyle, 0);
            if (resId != 0)
                toolbar.setSubtitleTextAppearance(context, resId);

            resId = a.getResourceId(R.styleable.ActionBar_popupTheme, 0);
            if (resId != 0)
                toolbar.setPopupTheme(resId);
        } finally {
            a.recycle();
        }

        return toolbar;
    }
}
