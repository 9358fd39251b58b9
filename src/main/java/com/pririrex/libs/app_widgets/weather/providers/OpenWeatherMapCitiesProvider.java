/*
 * Ships a cities database inside the app's raw resources and serves it as a content provider, then
 * locates the city nearest to a coordinate. Before the provider opens the database,
 * onPrepareDatabase copies the bundled file to the app's database path, skipping the copy when a
 * file of roughly the same size is already there. findNearestCity encodes the point as an integer
 * geohash, queries this provider through the content resolver for the closest row below and the
 * closest row above that value, and keeps whichever lies nearer on the ground. cursorToCity turns
 * a row into a City, which can be passed between components as a Parcelable.
 */
package com.pririrex.libs.app_widgets.weather.providers;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.pririrex.libs.app_widgets.weather.R;

import bratania.android.geohash12.Geohash12;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTable;
import bratania.android.simpleprovider.utils.Strings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;


public class OpenWeatherMapCitiesProvider extends SimpleProvider {

    private static final String DB_FILE_NAME =
            "weather-app-widget.open-weather-map-cities.3de48709-aa4a-4b07-8f7f-f3a76b854a66";

    /**
     * Copies the bundled cities database from the raw resources, unless an existing copy has
     * about the same size.
     */
    @Override
    protected void onPrepareDatabase() {
        // The target is the path the provider's database helper opens, so the copied file is
        // exactly the one the provider serves.
        final File dbFile = getContext().getDatabasePath(getDatabaseFileName());
        final InputStream is = new BufferedInputStream(getContext().getResources()
                .openRawResource(R.raw.nw__weather_app_widget__open_weather_map_cities));
        try {
            // An existing copy is kept only if its length is within 1024 bytes of the bundled
            // size, for example 500,000 bytes on disk against 500,800 bundled (a difference of
            // 800). A size of zero or less from available() always forces a fresh copy.
            if (dbFile.isFile()) {
                final int orgSize = is.available();
                if (orgSize > 0 && Math.abs(dbFile.length() - orgSize) <= 1024) {
                    return;
                }
            }

            // A directory or a stale file at the path is removed first, so the write below starts
            // from an empty file.
            if (dbFile.exists()) dbFile.delete();

            // On a fresh install the databases directory may not exist yet, and FileOutputStream
            // would fail without it.
            if (!dbFile.getParentFile().isDirectory()) dbFile.getParentFile().mkdirs();

            try {
                // The copy streams through an 8 KiB buffer until read returns -1, so the database
                // is never held in memory as a whole.
                final OutputStream os = new BufferedOutputStream(new FileOutputStream(dbFile));
                try {
                    final byte[] buf = new byte[8192];
                    int readBytes;
                    while ((readBytes = is.read(buf)) >= 0) os.write(buf, 0, readBytes);
                } finally {
                    // Closing flushes the buffered output; without it the last partial buffer
                    // would never reach the file.
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failed copy removes the partial file, so a truncated database is not mistaken
                // for a valid copy on the next run.
                dbFile.delete();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The resource stream is closed on every path, including the early return when the
                // existing copy is kept.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected String getDatabaseFileName() {
        return DB_FILE_NAME;
    }

    /**
     * Rows of the bundled cities table. A city's position is stored only as int_geohash, and
     * cursorToCity decodes it back into latitude and longitude.
     */
    @Table("cities")
    public interface Cities extends BaseTable {

        @Column(type = Column.Type.TEXT)
        String COLUMN_NAME = "name";

        @Column(type = Column.Type.TEXT)
        String COLUMN_COUNTRY = "country";

        @Column(type = Column.Type.INTEGER)
        String COLUMN_INT_GEOHASH = "int_geohash";

        @Column(type = Column.Type.INTEGER)
        String COLUMN_TZID = "tzid";
    }

    @Table("time_zones")
    public interface TimeZones extends BaseTable {

        @Column(type = Column.Type.TEXT)
        String COLUMN_ID = "id";

        @Column(type = Column.Type.INTEGER)
        String COLUMN_UTC_RAW_OFFSET = "utc_raw_offset";
    }

    /**
     * Finds the nearest city to the given latitude and longitude, by looking up the closest
     * geohash below and above the given point.
     */
    public static City findNearestCity(final Context context,
                                       final double latitude,
                                       final double longitude) {
        // The integer geohash puts cities in a single order, so the neighbours of the point can be
        // found with one range query on each side.
        final long geohash = Geohash12.encodeInt(latitude, longitude);

        // Index 0 selects cities at or below the point's geohash and index 1 selects cities
        // strictly above it. An exact match therefore falls on the lower side.
        final String[] selections = new String[] {
                Strings.join(Cities.COLUMN_INT_GEOHASH, "<=", geohash),
                Strings.join(Cities.COLUMN_INT_GEOHASH, ">", geohash)
        };
        // LIMIT 1 rides in the sort-order string. Descending order on the lower side returns the
        // largest geohash not above the point, and ascending order on the upper side returns the
        // smallest geohash above it.
        final String[] sortOrders = new String[] {
                Strings.join(Cities.COLUMN_INT_GEOHASH, "DESC", "LIMIT", 1),
                Strings.join(Cities.COLUMN_INT_GEOHASH, "LIMIT", 1)
        };
        final Uri contentUri = SimpleContract.getContentUri(context, OpenWeatherMapCitiesProvider.class,
                Cities.class);
        final OpenWeatherMapCitiesProvider.City[] cities = new OpenWeatherMapCitiesProvider.City[2];
        // Each entry is a one-element array because Location.distanceBetween writes the distance
        // in metres into results[0].
        final float[][] distances = new float[][]{{0}, {0}};
        for (int i = 0; i < cities.length; i++) {
            final Cursor data = context.getContentResolver().query(contentUri, null, selections[i], null,
                    sortOrders[i]);
            try {

                // A point beyond every city on this side has no city here, and loses to the other.
                if (!data.moveToFirst()) {
                    distances[i][0] = Float.MAX_VALUE;
                    continue;
                }
                cities[i] = OpenWeatherMapCitiesProvider.cursorToCity(data);

                // Calculate the distance between the two points
                Location.distanceBetween(cities[i].latitude, cities[i].longitude, latitude, longitude
                        , distances[i]);
            } finally {
                data.close();
            }
        }

        // Only these two neighbours in geohash order are compared by real distance. A tie goes to
        // the lower neighbour, and if both sides found no row, both distances are MAX_VALUE and
        // the method returns cities[0], which is null.
        return distances[0][0] <= distances[1][0]
                ? cities[0]
                : cities[1];
    }

    public static City findNearestCity(final Context context,
                                       final Location location) {
        return findNearestCity(context, location.getLatitude(), location.getLongitude());
    }

    /**
     * The cursor must already be on a row that has _id, name, country, int_geohash and tzid
     * columns. The coordinates are decoded from the geohash, so they are the position encoded
     * there rather than separately stored values.
     */
    public static City cursorToCity(final Cursor data) {
        final long geohash = data.getLong(data.getColumnIndex(Cities.COLUMN_INT_GEOHASH));
        final double[] doubles = Geohash12.decode(geohash);
        return new City(
                data.getLong(data.getColumnIndex("_id")),
                data.getString(data.getColumnIndex(Cities.COLUMN_NAME)),
                data.getString(data.getColumnIndex(Cities.COLUMN_COUNTRY)),
                doubles[0],
                doubles[1],
                data.getLong(data.getColumnIndex(Cities.COLUMN_TZID)));
    }

    /**
     * An immutable class to hold city-related data.
     */
    public static class City implements Parcelable {

        /**
         * The _id of the city's row in the cities table.
         */
        public final long id;

        public final String name;

        public final String country;

        /**
         * Latitude in decimal degrees.
         */
        public final double latitude;

        /**
         * Longitude in decimal degrees.
         */
        public final double longitude;

        /**
         * The integer tzid column copied as is from the city row.
         */
        public final long tzid;

        public City(final long id,
                    final String name,
                    final String country,
                    final double latitude,
                    final double longitude,
                    final long tzid) {
            this.id = id;
            this.name = name;
            this.country = country;
            this.latitude = latitude;
            this.longitude = longitude;
            this.tzid = tzid;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest,
                                  final int flags) {
            // Fields are written in a fixed order that the Parcel constructor below must read back
            // in the same order. Reordering either side would put values into the wrong fields.
            dest.writeLong(id);
            dest.writeString(name);
            dest.writeString(country);
            dest.writeDouble(latitude);
            dest.writeDouble(longitude);
            dest.writeLong(tzid);
        }

        /**
         * Parcelable requires this static CREATOR, which rebuilds a City through the private
         * Parcel constructor.
         */
        public static final Creator<City> CREATOR = new Creator<City>() {

            @Override
            public City createFromParcel(final Parcel source) {
                return new City(source);
            }

            @Override
            public City[] newArray(final int size) {
                return new City[size];
            }
        };

        private City(final Parcel source) {
            this.id = source.readLong();
            this.name = source.readString();
            this.country = source.readString();
            this.latitude = source.readDouble();
            this.longitude = source.readDouble();
            this.tzid = source.readLong();
        }
    }
}
