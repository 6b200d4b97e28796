package com.alteno.gammapix.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.alteno.gammapix.Utilities;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Abstract class to capture the LatLng and create human readable address for images
 */
@SuppressWarnings("WeakerAccess")
public abstract class LocationListener {

	/**
	 * Written by subclasses. The geocoder thread reads only mGeocoderLocation.
	 */
	Location mLocation; ///< position of image
	Location mGeocoderLocation; ///< location used for reverse geocoding
	Geocoder mGeocoder; ///< reverse geocoding from issuing location
	volatile String mLocationDescription = ""; ///< location description as a human readable string
	/**
	 * Stays null until a geocoded country code maps to alpha-3, for example "US" to "USA".
	 */
	volatile String mCountryCode = null; ///< 3 uppercase ASCII alpha characters as defined by ISO 3166-1 alpha-3

	/**
	 * Set by subclasses before calling taskReverseGeocode, which limits geocoding to the first
	 * good fix.
	 */
	boolean mIsTaskedGeocoder = false; ///< reverse geocoding is tasked once a good location is found
	
	/**
	 * Establish connection to start listening for location
	 */
	public abstract void enable(Context context);
	
	public abstract void close();
	
	/**
	 * @return Position of the image
	 */
	public abstract android.location.Location getLocation();

	/**
	 * @return Recent coarse grain location as a human readable string
	 */
	public abstract String getLocationDescription();

	/**
	 * @return Country code of the image based on latitude and longitude
	 */
	public String getCountryCode() {

		return mCountryCode;
	}
	
	/**
	 * Stop listening for location
	 */
	public abstract void stop();

	/**
	 * Issues the reverse geocoded location on a thread to retrieve 
	 * the country code and approximate human readable address
	 */
	synchronized void taskReverseGeocode() {
		// Run the geocoder in a worker thread
		if (mGeocoderLocation != null) {
			// Each call starts a new thread. mGeocoderLocation is read when the thread runs, so a
			// later assignment can change which location gets geocoded.
			new Thread() {
				@Override
				public void run() {
					String locationDescription = "";
					try {
	                    Utilities.LogDetailed("LocationListener", "taskReverseGeocode", "Thread.run()");

	                    // Latitude and longitude are appended after the address.
						String latLngDescription = convertLatLngToDegreesMinutes(mGeocoderLocation);

						// Build address, city and state.
	                    List<Address> addressList = mGeocoder.getFromLocation(
                                  mGeocoderLocation.getLatitude(), mGeocoderLocation.getLongitude(), 1);
	                    // Only one result is requested, and the first address is used.
	                    if (addressList != null && addressList.size() > 0) {
	                        Address address = addressList.get(0);
	                        
	                        String street = address.getThoroughfare();
	                        String houseNumber = address.getSubThoroughfare();

	                        // Gives "<number> <street>". A house number alone is used as the
	                        // street, and a street without a number is kept as is.
	                        if (houseNumber != null && street != null) {
	                        	street = houseNumber + " " + street;
	                        } else if (street == null && houseNumber != null) {
	                        	street = houseNumber;
	                        }
	                        
	                        String city = address.getLocality();
	                        // Falls back to the sub-locality, and below for the state to the
	                        // sub-admin area.
	                        if (city == null) {
	                        	city = address.getSubLocality();
	                        }
	                        
	                        String state = address.getAdminArea();
	                        if (state == null) {
	                        	state = address.getSubAdminArea();
	                        }

	                        String isoCountryCode = address.getCountryCode();
	                        
	                        // Convert the ISO 3166-1 alpha-2 to ISO 3166-1 alpha-3 country code.
	                        try {
	                            // A null code throws from the Locale constructor, and a code with
	                            // no alpha-3 form throws from getISO3Country. Both leave
	                            // mCountryCode unchanged.
	                            mCountryCode = new Locale("", isoCountryCode).getISO3Country();
	                        } catch (Exception e) {
	                            // Ignore and let the mCountryCode stay null
	                        }

	                        // Layout is "<street>,\n<city>, <state>\n<lat>, <long>". Missing parts
	                        // and their separators are omitted.
	                        if (street != null) {
	                        	locationDescription += street + ",\n";
	                        }
	                        
	                        if (city != null) {
	                        	locationDescription += city;
	                        	
	                        	if (state != null) {
	                        		locationDescription += ", " + state;
	                        	}
	                        	
	                        	locationDescription += "\n";
	                        } else if (state != null) {
	                    		locationDescription += state + "\n";
	                        }
	                        
	                        locationDescription += latLngDescription;

	                        mLocationDescription = locationDescription;

	                        Utilities.LogDetailed("LocationListener", "taskReverseGeocode", "Location description: " + mLocationDescription);
	                    } else {
	                        // Without an address, the description is just the coordinates.
	                        mLocationDescription = convertLatLngToDegreesMinutes(mGeocoderLocation);
	                        Utilities.LogDetailed("LocationListener", "taskReverseGeocode", "No address list location description: " + mLocationDescription);
	                    }
        			} catch (IOException e){
		                // Only IOException falls back to coordinates. Other exceptions end the
		                // thread and leave the description unchanged.
		                Utilities.LogException("LocationListener::taskReverseGeocode", e);
		                mLocationDescription = convertLatLngToDegreesMinutes(mGeocoderLocation);
		                Utilities.LogDetailed("LocationListener", "taskReverseGeocode", "Exception location description: " + mLocationDescription);
			        }
				}
			}.start();
		}
	}
	
	/**
	 * @return Latitude and Longitude in format: 35°4'51" N, 80°48'56" W
	 */
	String convertLatLngToDegreesMinutes(Location location) {
		String locationDescription = "";
		
		// A null location gives "".
		if (location != null) {
			// Append latitude.
			locationDescription += prettyPrintLocationField(location.getLatitude(), true) + ", ";
			// Append longitude.
			locationDescription += prettyPrintLocationField(location.getLongitude(), false);
		}
		
		return locationDescription;
	}
	
	/**
	 * Format a field of latitude or longitude in format: 10°20'38" N
	 */
	String prettyPrintLocationField(double degree, boolean isLatitude) {
		String prettyString = "";
		String direction = "";

		// Latitude and longitude have different name conventions for direction.
		if (isLatitude) {
			// Direction is either North or South.
			direction = degree < 0 ? "S" : "N";
		} else {
			// Direction is either East or West.
			direction = degree < 0 ? "W" : "E";
		}

		// Take the absolute value. The sign is no longer necessary.
		degree = Math.abs(degree);
		
		prettyString = decimalToDMS(degree) + " " + direction;
		
		return prettyString;		
	}
	
	/**
	 * Convert a field to degree, minutes, and seconds in format: 103°20'38"
	 */
	String decimalToDMS(double degree) {
		String DMS = "";

		// Extract the whole number.
		int wholeDegrees = (int)degree;
		// Reduce to decimal part, multiply by 60 to get minutes.
		double minutes = degree % 1 * 60;
		int wholeMinutes = (int)minutes;
		// Reduce to decimal part, multiply by 60 to get seconds.
		int wholeSeconds = (int)(minutes % 1 * 60);

		DMS = String.valueOf(wholeDegrees) + "\u00B0" +  // Unicode for degree sign.
		String.valueOf(wholeMinutes) + "'" +
		String.valueOf(wholeSeconds) + "\"";

		return DMS;
	}

	/**
	 * Method to determine whether a location is good enough for
	 * extracting the country code and location in plain text
	 *
	 * @param location Current location reported by LocationManager or the fused location provider
	 * @return True if the current time is less than 60 seconds from the last location
	 */
	protected boolean isGoodLocation(Location location) {
		// Checks only freshness against the device clock, not accuracy. A fix stamped in the
		// future also passes.
		return (location != null) && ((System.currentTimeMillis() - location.getTime()) < 60000);
	}
}
