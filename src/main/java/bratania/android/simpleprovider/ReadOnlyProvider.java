/*
 * Base for content providers that only answer queries: onCreate reports success without setup, and
 * insert, update and delete each throw UnsupportedOperationException naming the URI, leaving
 * subclasses to supply query and getType.
 */
package bratania.android.simpleprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

/**
 * A provider that only answers queries: insert, update and delete throw
 * {@link UnsupportedOperationException}.
 */
public abstract class ReadOnlyProvider extends ContentProvider
{

    @Override
    public boolean onCreate()
    {
        // True reports a successful load; nothing is opened here.
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        // The URI in the message shows which write target was refused.
        throw new UnsupportedOperationException("Read-only: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("Read-only: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("Read-only: " + uri);
    }

}
