/*
 * An immutable location value that moves to and from a flat JSON object. One constructor takes
 * each value, another reads the text that generate() writes, and DegradedFromJson7 builds a coarse
 * copy from an older layout by parsing the same text twice. Reading never reports bad input, while
 * writing puts every key and throws only when the JSON library rejects a value. Equality and
 * hashing cover all eleven fields.
 */
package com.alteno.magnesium;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where a reading was taken. Coordinates are strings, so they can hold encrypted or rounded text.
 * Null strings and NaN numbers mean "not set" and map to JSON null in both directions.
 */
public final class Location implements Submittable
{
    /**
     * Key names shared by the reading constructor, DegradedFromJson7 and generate(); renaming one
     * changes the written text, and text written earlier would then read as unset for that key.
     */
    private static final class JSON_ID
    {
        private static final String DESCRIPTION = "description";
        private static final String LATITUDE = "latitude";
        private static final String LONGITUDE = "longitude";
        private static final String ALTITUDE = "altitude";
        private static final String HORIZONTAL_ACCURACY = "horizontalAccuracy";
        private static final String VERTICAL_ACCURACY = "verticalAccuracy";
        private static final String SPEED = "speed";
        private static final String TIMESTAMP = "timestamp";
        private static final String BEARING = "bearing";
        private static final String COUNTRY_CODE = "countryCode";
        private static final String PROVIDER = "provider";
        /** The version 7 layout kept the rounded coordinates in the same object under these keys. */
        private static final String LATITUDE_DEGRADED = "latitudeDegraded";
        private static final String LONGITUDE_DEGRADED = "longitudeDegraded";

        /**
         * Throws even when reached by reflection, so the holder is never instantiated.
         */
        private JSON_ID() throws AssertionError { throw new AssertionError(); }
    }

    private final String mDescription;
    private final String mLatitude;
    private final String mLongitude;
    private final String mAltitude;
    private final double mHorizontalAccuracy;
    private final double mVerticalAccuracy;
    private final double mSpeed;
    private final String mTimestamp;
    private final double mBearing;
    private final String mCountryCode;
    private final String mProvider;

    public Location(String description, String latitude, String longitude, String altitude,
                    double horizontalAccuracy, double verticalAccuracy, double speed,
                    String timestamp, double bearing, String countryCode, String provider)
        throws IllegalArgumentException
    {
        // Values are stored as given, without checks, so generate() and equals see exactly these.
        mDescription = description;
        mLatitude = latitude;
        mLongitude = longitude;
        mAltitude = altitude;
        mHorizontalAccuracy = horizontalAccuracy;
        mVerticalAccuracy = verticalAccuracy;
        mSpeed = speed;
        mTimestamp = timestamp;
        mBearing = bearing;
        mCountryCode = countryCode;
        mProvider = provider;
    }

    /** Reads what generate() writes. Parsing stops at the first error; later fields stay unset. */
    public Location(final String jsonString) throws IllegalArgumentException
    {
        // Start unset; isNull is also true for an absent key, so a missing key keeps these
        // defaults rather than failing.
        String description = null, latitude = null, longitude = null, altitude = null;
        String timestamp = null, countryCode = null, provider = null;
        double horizontalAccuracy = Double.NaN, verticalAccuracy = Double.NaN;
        double speed = Double.NaN, bearing = Double.NaN;

        try
        {
            // Text that is not a JSON object throws here, and the catch then leaves all eleven
            // fields unset.
            final JSONObject json = new JSONObject(jsonString);

            if (!json.isNull(JSON_ID.DESCRIPTION)) { description = json.getString(JSON_ID.DESCRIPTION); }
            if (!json.isNull(JSON_ID.LATITUDE)) { latitude = json.getString(JSON_ID.LATITUDE); }
            if (!json.isNull(JSON_ID.LONGITUDE)) { longitude = json.getString(JSON_ID.LONGITUDE); }
            if (!json.isNull(JSON_ID.ALTITUDE)) { altitude = json.getString(JSON_ID.ALTITUDE); }
            // A value getDouble cannot read as a number throws and ends the parse: with "speed"
            // holding "fast", the four strings and both accuracies are kept, while speed,
            // timestamp, bearing, country code and provider stay unset.
            if (!json.isNull(JSON_ID.HORIZONTAL_ACCURACY)) { horizontalAccuracy = json.getDouble(JSON_ID.HORIZONTAL_ACCURACY); }
            if (!json.isNull(JSON_ID.VERTICAL_ACCURACY)) { verticalAccuracy = json.getDouble(JSON_ID.VERTICAL_ACCURACY); }
            if (!json.isNull(JSON_ID.SPEED)) { speed = json.getDouble(JSON_ID.SPEED); }
            if (!json.isNull(JSON_ID.TIMESTAMP)) { timestamp = json.getString(JSON_ID.TIMESTAMP); }
            if (!json.isNull(JSON_ID.BEARING)) { bearing = json.getDouble(JSON_ID.BEARING); }
            if (!json.isNull(JSON_ID.COUNTRY_CODE)) { countryCode = json.getString(JSON_ID.COUNTRY_CODE); }
            if (!json.isNull(JSON_ID.PROVIDER)) { provider = json.getString(JSON_ID.PROVIDER); }
        }
        catch (Exception e)
        {
            // Keep the values read so far.
        }

        // The final fields are set only after the try, from the locals, because each must be
        // assigned exactly once whichever way the try ends.
        mDescription = description;
        mLatitude = latitude;
        mLongitude = longitude;
        mAltitude = altitude;
        mHorizontalAccuracy = horizontalAccuracy;
        mVerticalAccuracy = verticalAccuracy;
        mSpeed = speed;
        mTimestamp = timestamp;
        mBearing = bearing;
        mCountryCode = countryCode;
        mProvider = provider;
    }

    /**
     * Builds the degraded location from a version 7 location object: its rounded coordinates with
     * the object's other values, no altitude and the provider "degraded".
     */
    public static Location DegradedFromJson7(String jsonString)
    {
        // This parse supplies the shared values; the full latitude and longitude it reads are not
        // used.
        final Location location = new Location(jsonString);
        String latitude = null;
        String longitude = null;

        try
        {
            final JSONObject json = new JSONObject(jsonString);

            // Absent or null degraded keys leave the coordinates null, which generate() writes as
            // JSON null.
            if (!json.isNull(JSON_ID.LATITUDE_DEGRADED)) { latitude = json.getString(JSON_ID.LATITUDE_DEGRADED); }
            if (!json.isNull(JSON_ID.LONGITUDE_DEGRADED)) { longitude = json.getString(JSON_ID.LONGITUDE_DEGRADED); }
        }
        catch (Exception e)
        {
            // Keep the values read so far.
        }

        // The other fields come only from the first parse, so an error there leaves them unset
        // even when the degraded keys were read here.
        return new Location(location.mDescription, latitude, longitude, null,
                location.mHorizontalAccuracy, location.mVerticalAccuracy, location.mSpeed,
                location.mTimestamp, location.mBearing, location.mCountryCode, "degraded");
    }

    /**
     * Returns the stored text unparsed, or null when unset; it need not be a decimal number.
     */
    public String getLatitude() { return mLatitude; }

    public String getLongitude() { return mLongitude; }

    /** Every key is always written, with JSON null for unset values. */
    @Override
    public String generate() throws IllegalStateException
    {
        try
        {
            JSONObject json = new JSONObject();

            json.put(JSON_ID.DESCRIPTION, orNull(mDescription));
            json.put(JSON_ID.LATITUDE, orNull(mLatitude));
            json.put(JSON_ID.LONGITUDE, orNull(mLongitude));
            json.put(JSON_ID.ALTITUDE, orNull(mAltitude));
            // A finite double is stored as a JSON number; an infinite one makes put throw, which
            // ends in the catch below.
            json.put(JSON_ID.HORIZONTAL_ACCURACY, orNull(mHorizontalAccuracy));
            json.put(JSON_ID.VERTICAL_ACCURACY, orNull(mVerticalAccuracy));
            json.put(JSON_ID.SPEED, orNull(mSpeed));
            json.put(JSON_ID.TIMESTAMP, orNull(mTimestamp));
            json.put(JSON_ID.BEARING, orNull(mBearing));
            json.put(JSON_ID.COUNTRY_CODE, orNull(mCountryCode));
            json.put(JSON_ID.PROVIDER, orNull(mProvider));

            return json.toString();
        }
        catch (JSONException e)
        {
            // Logged, then rethrown unchecked with the exception's text, so callers of generate()
            // need not handle JSONException.
            e.printStackTrace();
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * Passing a plain null to put would remove the key, so JSONObject.NULL keeps every key
     * present.
     */
    private static Object orNull(String value) { return value != null ? value : JSONObject.NULL; }

    /** NaN cannot be stored as a JSON number, so it is written as null. */
    private static Object orNull(double value) { return Double.isNaN(value) ? JSONObject.NULL : value; }

    /** Doubles are hashed and compared by their bits, so two NaN fields are equal. */
    @Override
    public int hashCode()
    {
        // Boxes the doubles and uses Double.hashCode, which agrees with the bitwise Double.compare
        // in equals.
        return Objects.hash(mDescription, mLatitude, mLongitude, mAltitude, mHorizontalAccuracy,
                mVerticalAccuracy, mSpeed, mTimestamp, mBearing, mCountryCode, mProvider);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) { return true; }
        if (obj == null) { return false; }
        // Exact class match; with the class final this accepts the same objects as instanceof.
        if (getClass() != obj.getClass()) { return false; }
        final Location other = (Location) obj;
        // Double.compare tells 0.0 from -0.0, so two locations differing only in the sign of a
        // zero speed are unequal.
        return Objects.equals(mDescription, other.mDescription)
                && Objects.equals(mLatitude, other.mLatitude)
                && Objects.equals(mLongitude, other.mLongitude)
                && Objects.equals(mAltitude, other.mAltitude)
                && Double.compare(mHorizontalAccuracy, other.mHorizontalAccuracy) == 0
                && Double.compare(mVerticalAccuracy, other.mVerticalAccuracy) == 0
                && Double.compare(mSpeed, other.mSpeed) == 0
                && Objects.equals(mTimestamp, other.mTimestamp)
                && Double.compare(mBearing, other.mBearing) == 0
                && Objects.equals(mCountryCode, other.mCountryCode)
                && Objects.equals(mProvider, other.mProvider);
    }
}
