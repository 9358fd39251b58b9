package bratania.android.res;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.os.ConfigurationCompat;
import android.text.TextUtils;

import java.util.Locale;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * A font, read from a style with the attributes of styleable {@code Res_f869b0ab_Font}:
 * <pre>
 * &lt;style name="MyFont"&gt;
 *     &lt;item name="res_f869b0ab__display_name"&gt;default:Sans|vi:Chữ thường&lt;/item&gt;
 *     &lt;item name="res_f869b0ab__uri"&gt;asset:///fonts/MySans.ttf&lt;/item&gt;
 *     &lt;item name="res_f869b0ab__font__style"&gt;bold&lt;/item&gt;
 *     &lt;item name="res_f869b0ab__padding_left"&gt;0.05&lt;/item&gt;
 * &lt;/style&gt;</pre>
 * Paddings and offsets are in ems, i.e. fractions of the text size.
 *
 * @param <T> the type of the font's location, {@link Uri} for fonts read from resources.
 */
public class Font<T> {

    /**
     * Style values of attribute {@code res_f869b0ab__font__style}.
     */
    public static final int STYLE_NORMAL = 0, STYLE_BOLD = 1, STYLE_ITALIC = 2;

    /**
     * Locale of the default display name.
     */
    private static final String LOCALE_DEFAULT = "default";

    /**
     * The display name, in the locale of the context it was read with.
     */
    @NonNull
    public final String displayName;

    /**
     * Location of the font file, or {@code null} for the system's default font.
     */
    @Nullable
    public final T uri;

    /**
     * One of {@link #STYLE_NORMAL}, {@link #STYLE_BOLD}, {@link #STYLE_ITALIC}.
     */
    public final int style;

    /**
     * Glyph origin offsets, in ems.
     */
    public final float dx, dy;

    /**
     * Recommended paddings around the glyphs, in ems.
     */
    public final float paddingLeft, paddingTop, paddingRight, paddingBottom;

    private Typeface mTypeface;

    public Font(@NonNull String displayName, @Nullable T uri, int style, float dx, float dy,
                float paddingLeft, float paddingTop, float paddingRight, float paddingBottom) {
        this.displayName = displayName;
        this.uri = uri;
        this.style = style;
        this.dx = dx;
        this.dy = dy;
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;
    }//constructor

    /**
     * Reads fonts from an array resource, whose items are font styles.
     *
     * @param context the context.
     * @param resId   the array resource.
     * @return the fonts, in the order of the array.
     */
    @NonNull
    public static Font<?>[] fromArray(@NonNull Context context, int resId) {
        final TypedArray array = context.getResources().obtainTypedArray(resId);
        try {
            final Font<?>[] result = new Font<?>[array.length()];
            for (int i = 0; i < result.length; i++)
                result[i] = fromStyle(context, array.getResourceId(i, 0));
            return result;
        } finally {
            array.recycle();
        }
    }//fromArray()

    /**
     * Reads a font from a style.
     */
    @NonNull
    private static Font<Uri> fromStyle(@NonNull Context context, int resStyle) {
        final TypedArray a = context.obtainStyledAttributes(resStyle, R.styleable.Res_f869b0ab_Font);
        try {
            final String uri = a.getString(R.styleable.Res_f869b0ab_Font_res_f869b0ab__uri);
            return new Font<>(
                    getDisplayName(context.getResources(),
                            a.getString(R.styleable.Res_f869b0ab_Font_res_f869b0ab__display_name)),
                    TextUtils.isEmpty(uri) ? null : Uri.parse(uri),
                    a.getInt(R.styleable.Res_f869b0ab_Font_res_f869b0ab__font__style, STYLE_NORMAL),
                    a.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__dx, 0),
                    a.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__dy, 0),
                    a.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__padding_left, 0),
                    a.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__padding_top, 0),
                    a.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__padding_right, 0),
                    a.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__padding_bottom, 0));
        } finally {
            a.recycle();
        }
    }//fromStyle()

    /**
     * Picks the display name for the resources' locale from names like {@code "default:Sans|vi:Chữ"}: the name of
     * the locale's language tag ({@code pt-BR}), else of its language ({@code pt}), else the default one. A name
     * without locale is a default name.
     */
    @NonNull
    private static String getDisplayName(@NonNull Resources resources, @Nullable String names) {
        if (names == null)
            return "";

        final Locale locale = ConfigurationCompat.getLocales(resources.getConfiguration()).get(0);
        final String[] wanted = {locale.toLanguageTag(), locale.getLanguage(), LOCALE_DEFAULT};
        final String[] found = new String[wanted.length];
        for (String name : names.split("\\|")) {
            final int colon = name.indexOf(':');
            final String nameLocale = colon >= 0 ? name.substring(0, colon).trim() : LOCALE_DEFAULT;
            for (int i = 0; i < wanted.length; i++) {
                if (found[i] == null && nameLocale.equalsIgnoreCase(wanted[i]))
                    found[i] = name.substring(colon + 1).trim();
            }
        }
        for (String name : found) {
            if (name != null)
                return name;
        }
        return names;
    }//getDisplayName()

    /**
     * Gets the typeface of this font, loaded once. The location may be an asset ({@code asset:///fonts/x.ttf}, or
     * a relative path {@code fonts/x.ttf}) or a file ({@code file:///...} or an absolute path).
     *
     * @param context the context.
     * @return the typeface with this font's style.
     */
    @NonNull
    public Typeface getTypeface(@NonNull Context context) {
        if (mTypeface == null) {
            if (uri == null) {
                mTypeface = Typeface.defaultFromStyle(style);
            } else {
                final Uri location = Uri.parse(uri.toString());
                String path = location.getPath();
                final Typeface typeface;
                if ("asset".equals(location.getScheme()) || location.getScheme() == null && !path.startsWith("/")) {
                    if (path.startsWith("/"))
                        path = path.substring(1);
                    typeface = Typeface.createFromAsset(context.getAssets(), path);
                } else {
                    typeface = Typeface.createFromFile(path);
                }
                mTypeface = Typeface.create(typeface, style);
            }
        }
        return mTypeface;
    }//getTypeface()

    /**
     * Gets the display name, so that adapters show it.
     */
    @Override
    public String toString() {
        return displayName;
    }//toString()

}//class Font
