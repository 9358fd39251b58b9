package bratania.android.simpleprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTable;

/**
 * URIs and MIME types of {@link SimpleProvider}s.
 */
public final class SimpleContract
{

    private SimpleContract()
    {
    }

    /**
     * @param context the context.
     * @param providerClass the provider, declared in the manifest.
     * @param tableClass one of the provider's {@link Table} types.
     * @return {@code content://<authority>/<table>}.
     */
    public static Uri getContentUri(Context context, Class<? extends ContentProvider> providerClass,
            Class<? extends BaseTable> tableClass)
    {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(SimpleProvider.getAuthorities(context, providerClass))
                .appendPath(tableClass.getAnnotation(Table.class).value()).build();
    }

    /**
     * @return {@code content://<authority>/<table>/<id>}, the URI of one row.
     * @see #getContentUri(Context, Class, Class)
     */
    public static Uri getContentItemUri(Context context, Class<? extends ContentProvider> providerClass,
            Class<? extends BaseTable> tableClass, long id)
    {
        return ContentUris.withAppendedId(getContentUri(context, providerClass, tableClass), id);
    }

    /**
     * @param authority the provider's authority.
     * @return the MIME type of a directory of rows.
     */
    public static String getContentType(String authority)
    {
        return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + authority;
    }

    /**
     * @param authority the provider's authority.
     * @return the MIME type of one row.
     */
    public static String getContentItemType(String authority)
    {
        return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + authority;
    }

}
