/*
 * Answers Android search-suggestion queries by looking up city names through the cities content
 * provider. It matches the standard suggest path, with or without a trailing query segment, and
 * turns that segment into a name-prefix filter. Each result row is copied into a MatrixCursor laid
 * out with SearchManager's suggestion columns, and the row's geohash and tzid are packed into the
 * intent extra data. Every query is bracketed by change notifications on two fixed URIs, so
 * observers can follow when a search starts and ends.
 */
package com.pririrex.libs.app_widgets.weather.providers;

import android.app.SearchManager;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.Uri;

import bratania.android.simpleprovider.ReadOnlyProvider;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.utils.Strings;

public class OpenWeatherMapCitiesSearchSuggestionProvider extends ReadOnlyProvider {

    /**
     * Joins geohash and tzid in the intent extra data column, so geohash 123456 with tzid 7
     * becomes "123456,7". A reader splits on this separator to recover both numbers.
     */
    public static final String EXTRA_DATA_SEPARATOR = ",";

    /**
     * Signal to notify that query starts.
     * See {@link #URI_QUERY_END}.
     */
    public static final Uri URI_QUERY_START;
    /**
     * Signal to notify that query is done.
     * See {@link #URI_QUERY_START}.
     */
    public static final Uri URI_QUERY_END;

    /**
     * Used when the request carries no limit parameter or one that does not parse as an int.
     */
    private static final int DEFAULT_QUERY_LIMIT = 10;

    private static final int URI_SEARCH_SUGGEST = 0;
    private static final int URI_SEARCH_SUGGEST_WITH_QUERY = 1;

    private static final String CLASSNAME = OpenWeatherMapCitiesSearchSuggestionProvider.class.getName();

    /**
     * Base for the start and end signal URIs. Its authority is this class's full name, and the
     * URIs are used only as keys for notifyChange and observers.
     */
    private static final Uri DUMMY_URI = new Uri.Builder().scheme("content").authority(CLASSNAME).build();

    static {
        URI_QUERY_START = DUMMY_URI.buildUpon().appendPath("query_start").build();
        URI_QUERY_END = DUMMY_URI.buildUpon().appendPath("query_end").build();
    }

    private static final String[] DEFAULT_COLUMNS =
            {"_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
                    SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA};

    /**
     * Set in onCreate from the authorities declared for this provider. getType and the matcher
     * both depend on it, so neither works before onCreate has run.
     */
    private String mAuthority;
    /**
     * Unknown URIs fall through to the null returns in getType and query.
     */
    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    @Override
    public boolean onCreate() {
        mAuthority = SimpleProvider.getAuthorities(getContext(), getClass());
        mUriMatcher.addURI(mAuthority, SearchManager.SUGGEST_URI_PATH_QUERY, URI_SEARCH_SUGGEST);
        mUriMatcher.addURI(mAuthority, SearchManager.SUGGEST_URI_PATH_QUERY + "/*",
                URI_SEARCH_SUGGEST_WITH_QUERY);
        return super.onCreate();
    }

    @Override
    public String getType(final Uri uri) {
        switch (mUriMatcher.match(uri)) {
            case URI_SEARCH_SUGGEST:
                return SimpleContract.getContentType(mAuthority);
            case URI_SEARCH_SUGGEST_WITH_QUERY:
                return SimpleContract.getContentItemType(mAuthority);
        }
        return null;
    }

    /**
     * Queries the cities whose names start with the last path segment of the given URI, grouped
     * by country and name, and returns them as search suggestions.
     */
    @Override
    public Cursor query(final Uri uri,
                        final String[] projection,
                        final String selection,
                        final String[] selectionArgs,
                        final String sortOrder) {

        // The start signal goes out before any work, and the end signal sits in the finally block.
        // Observers therefore see an end even when the URI is unknown or the lookup throws.
        getContext().getContentResolver().notifyChange(URI_QUERY_START, null);
        try {
            final String selectionFromQuery;
            switch (mUriMatcher.match(uri)) {
                case URI_SEARCH_SUGGEST:
                    selectionFromQuery = null;
                    break;
                case URI_SEARCH_SUGGEST_WITH_QUERY:
                    // The last path segment becomes a prefix pattern, so "Par" yields name LIKE
                    // 'Par%'. sqlEscapeString quotes the whole pattern and doubles any single
                    // quote typed by the user, while % and _ keep their LIKE meaning.
                    selectionFromQuery = Strings.join(OpenWeatherMapCitiesProvider.Cities.COLUMN_NAME,
                            "LIKE",
                            DatabaseUtils.sqlEscapeString(uri.getLastPathSegment() + "%"));
                    break;
                default:
                    // Unknown URIs return null, and the finally block still sends the end signal.
                    return null;
            }

            int queryLimit;
            try {
                // A missing limit parameter gives parseInt a null, which throws, so it falls back
                // to the default of 10 just as non-numeric text does.
                queryLimit = Integer.parseInt(uri.getQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT));
            } catch (final Throwable t) {
                t.printStackTrace();
                queryLimit = DEFAULT_QUERY_LIMIT;
            }

            // Query all matched cities
            Cursor data = getContext().getContentResolver()
                    .query(
                            SimpleContract.getContentUri(getContext(),
                                    OpenWeatherMapCitiesProvider.class, OpenWeatherMapCitiesProvider.Cities.class)
                                    .buildUpon()
                                    .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.group_by",
                                            Strings.joinWith(',', OpenWeatherMapCitiesProvider.Cities.COLUMN_COUNTRY,
                                                    OpenWeatherMapCitiesProvider.Cities.COLUMN_NAME))
                                    .build(),
                            null,
                            selectionFromQuery,
                            null,
                            Strings.join(OpenWeatherMapCitiesProvider.Cities.COLUMN_COUNTRY + ","
                                            + OpenWeatherMapCitiesProvider.Cities.COLUMN_NAME,
                                    "LIMIT",
                                    queryLimit));
            // The lookup below returns rows ordered by country then name, grouped by those two
            // columns, and capped by the LIMIT appended to the sort order. Suggestions expose _id,
            // the name as text 1, the country as text 2, and "geohash,tzid" as the intent extra
            // data.
            final MatrixCursor suggestions = new MatrixCursor(DEFAULT_COLUMNS);
            // Observers of the original suggestion URI are notified when that URI changes.
            suggestions.setNotificationUri(getContext().getContentResolver(), uri);

            // A null cursor from the cities provider leaves the suggestion cursor empty rather
            // than returning null.
            if (data != null) {
                try {
                    if (data.moveToFirst()) {
                        // Column indices are looked up once before the loop, not once per row.
                        final int idxId = data.getColumnIndex("_id");
                        final int idxCountry = data.getColumnIndex(OpenWeatherMapCitiesProvider.Cities.COLUMN_COUNTRY);
                        final int idxIntGeohash = data.getColumnIndex(OpenWeatherMapCitiesProvider.Cities
                                .COLUMN_INT_GEOHASH);
                        final int idxName = data.getColumnIndex(OpenWeatherMapCitiesProvider.Cities.COLUMN_NAME);
                        final int idxTzid = data.getColumnIndex(OpenWeatherMapCitiesProvider.Cities.COLUMN_TZID);
                        do {
                            // Values are added in the same order as DEFAULT_COLUMNS, which is the
                            // order MatrixCursor assigns them to columns.
                            suggestions.newRow()
                                    .add(data.getLong(idxId))
                                    .add(data.getString(idxName))
                                    .add(data.getString(idxCountry))
                                    .add(data.getLong(idxIntGeohash) + EXTRA_DATA_SEPARATOR + data.getLong(idxTzid));
                        } while (data.moveToNext());
                    }
                } finally {
                    data.close();
                }
            }

            return suggestions;

        } finally {
            getContext().getContentResolver().notifyChange(URI_QUERY_END, null);
        }
    }
}
