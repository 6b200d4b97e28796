package com.alteno.gammapix;

/**
 * Represents a latitude/longitude pair used to geo-locate the data measured by the device
 */
public final class GeoCoord {

    /**
     * The latitude value, in decimal degree format
     */
    public final double latitude;

    /**
     * The longitude value, in decimal degree format
     */
    public final double longitude;

    /**
     * Creates a new latitude/longitude pair
     *
     * @param latitude  the latitude value, in decimal degree format
     * @param longitude the longitude value, in decimal degree format
     */
    public GeoCoord(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Hashes each coordinate's raw bits like Double.hashCode and combines them with 31. This
     * agrees with equals, since Double.compare also works on bit identity: NaN equals NaN, and 0.0
     * differs from -0.0.
     */
    @Override
    public int hashCode() {
        long temp;
        temp = Double.doubleToLongBits(latitude);
        final int result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        return (31 * result) + (int) (temp ^ (temp >>> 32));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The class is final, so comparing getClass equals an instanceof check here.
        if (o == null || getClass() != o.getClass()) return false;
        GeoCoord geoCoord = (GeoCoord) o;
        return (Double.compare(geoCoord.latitude, latitude) == 0) &&
                (Double.compare(geoCoord.longitude, longitude) == 0);
    }

    @Override
    public String toString() {
        return "GeoCoord{" + "latitude=" + latitude + ", longitude=" + longitude + '}';
    }

}
