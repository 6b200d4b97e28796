/*
 * Turns a LocationListener's current fix into two Location records and two strings, all computed
 * once in the constructor and then only read through getters. One record holds latitude, longitude
 * and altitude as text from the native encryptor, plus accuracy, speed, bearing, timestamp,
 * country code and provider. The other holds the coordinates rounded to a tenth of an arc minute,
 * with a fixed accuracy and the provider label "degraded". With a null listener or no fix, both
 * records stay null and both strings stay empty.
 */
package com.alteno.gammapix.location;

import com.alteno.gammapix.AutomaticErrorReporting;
import com.alteno.gammapix.Utilities;
import com.alteno.magnesium.Location;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class LocationJsons {
	/** Position of image */
	private Location mLocation;
	private Location mDegradedLocation;
	private String mLocationDescription = ""; ///< Location as a human readable string
	/**
	 * Raw latitude and longitude joined by a comma, neither rounded nor encrypted.
	 */
	private String mLocationString = "";

	/**
	 * Accuracy in meters reported for the rounded record in place of the fix's own accuracy.
	 */
	private static final double DEGRADED_ACCURACY_METERS = 400;

	public LocationJsons( LocationListener locationListener) {

		/* if the location is not initialized the location string is "" */

		android.location.Location location = null;

		if(null != locationListener) {
			location = locationListener.getLocation();

			if (null != location) {
				DecimalFormat decimalFormat = null;

				double latitude = location.getLatitude();
				double longitude = location.getLongitude();
				double altitude = location.getAltitude();

				String latitudeDegraded = null;
				String longitudeDegraded = null;
				String altitudeDegraded = null;

				// Locale.US fixes the decimal separator to a dot whatever the device locale; the
				// pattern keeps at most six fraction digits.
				decimalFormat = new DecimalFormat("###.######", DecimalFormatSymbols.getInstance(Locale.US));

				// Round latitude and longitude to a tenth of an arc minute.
				if (latitude != Double.NaN) {
					// Scales to tenths of an arc minute (600 per degree) and rounds half up:
					// 35.08085 gives 21048.51, the floor of 21049.01 is 21049, and 21049/600
					// formats as 35.081667. Negative values work the same way: -80.8156 gives
					// -48489.36, the floor of -48488.86 is -48489, and the result is -80.815.
					int lat600Scale = (int) Math.floor((latitude * 600) + .5);
					latitudeDegraded = decimalFormat.format(((double)lat600Scale)/ ((double) 600));
				}

				if (longitude != Double.NaN) {
					int long600Scale = (int) Math.floor((longitude * 600) + .5);
					longitudeDegraded = decimalFormat.format(((double)long600Scale) / ((double) 600));
				}

				if (altitude != Double.NaN) {
					altitudeDegraded = Double.toString(altitude);
				}

				// The accuracies stay NaN when the fix does not report them; speed and bearing are
				// taken as the fix gives them.
				double horizontalAccuracyMeters = Double.NaN;
				double verticalAccuracyMeters = Double.NaN;
				double speedMetersPerSecond = Double.NaN;
				double bearingDegrees;
				String timestamp;

				if (location.hasAccuracy()) {
					horizontalAccuracyMeters = location.getAccuracy();
				}

				if (location.hasVerticalAccuracy()) {
					verticalAccuracyMeters = location.getVerticalAccuracyMeters();
				}

				speedMetersPerSecond = location.getSpeed();
				timestamp = Utilities.getTimestamp(location.getTime());
				bearingDegrees = location.getBearing();

				// Location as a human readable string.
				mLocationDescription = locationListener.getLocationDescription();

				// The country code and description come from the listener's reverse geocoding and
				// can still be null or empty if that has not finished.
				String countryCode = locationListener.getCountryCode();

				String provider = location.getProvider();

				String latitudeEncrypted = null;
				String longitudeEncrypted = null;
				String altitudeEncrypted = null;

				try {
					// A new native encryptor is made for each fix and released after the three
					// values are encrypted; any exception is reported, and encrypted fields not
					// yet assigned stay null.
					LocationEncrypt locationEncrypt = new LocationEncrypt();

					if (latitude != Double.NaN) {
						// Double.toString keeps the fix's full precision, unlike the rounded copy.
						latitudeEncrypted = locationEncrypt.Encrypt(Double.toString(latitude));
					}

					if (longitude != Double.NaN) {
						longitudeEncrypted = locationEncrypt.Encrypt(Double.toString(longitude));
                    }

					if (altitude != Double.NaN) {
						altitudeEncrypted = locationEncrypt.Encrypt(Double.toString(altitude));
                    }

					locationEncrypt.Destroy();
				} catch(Exception e) {
					AutomaticErrorReporting.reportError(e);
				}

				if((longitude != Double.NaN) && (latitude != Double.NaN)) {
					try {

						// Encrypted full precision location.
						mLocation = new Location(null,
								latitudeEncrypted,
								longitudeEncrypted,
								altitudeEncrypted,
								horizontalAccuracyMeters,
								verticalAccuracyMeters,
								speedMetersPerSecond,
								timestamp,
								bearingDegrees,
								countryCode,
								provider);

					} catch (IllegalArgumentException e) {
						// A rejected argument is reported and leaves the encrypted record null.
						AutomaticErrorReporting.reportError(e);
					}
				}

				if((longitude != Double.NaN) && (latitude != Double.NaN)) {
					try {

						// Rounded latitude and longitude location.
						mDegradedLocation = new Location(null,
								latitudeDegraded,
								longitudeDegraded,
								altitudeDegraded,
								DEGRADED_ACCURACY_METERS,
								verticalAccuracyMeters,
								speedMetersPerSecond,
								timestamp,
								bearingDegrees,
								countryCode,
								"degraded");

					} catch (IllegalArgumentException e) {
						AutomaticErrorReporting.reportError(e);
					}
				}

				// Uses Java's plain double-to-string form rather than the six-digit US pattern
				// above.
				mLocationString = latitude + "," + longitude;
			}
		}
	}

	public Location getLocation() { return mLocation; }

	public Location getDegradedLocation() { return  mDegradedLocation; }

	public String getLocationDescription() { return  mLocationDescription; }

	public String getLocationString() { return mLocationString; }
}
