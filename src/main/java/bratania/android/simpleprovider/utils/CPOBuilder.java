package bratania.android.simpleprovider.utils;

import android.content.ContentProviderOperation;
import android.net.Uri;

/**
 * Builders of {@link ContentProviderOperation}s for {@code SimpleProvider}s.
 */
public final class CPOBuilder
{

    private CPOBuilder()
    {
    }

    /**
     * @param uri a table URI, or an item URI to delete one row.
     * @return a builder of a delete operation.
     */
    public static ContentProviderOperation.Builder newDelete(Uri uri)
    {
        return ContentProviderOperation.newDelete(uri);
    }

}
