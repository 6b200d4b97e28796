package com.alteno.gammapix.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Bundle;

import com.alteno.gammapix.AutomaticErrorReporting;
import com.alteno.gammapix.Utilities;

public class LocationManagerListener extends LocationListener implements android.location.LocationListener {

	private LocationManager mLocationManager;
	
	// listener interval
	private static final long MINIMUM_UPDATE_INTERVAL_IN_MILLISECONDS = 0;		// Frequency at which the location will be updated
	private static final long MINIMUM_DISTANCE_IN_METERS = 0;  		// changes less than this in distance (in Meters) are not reported
	
	public LocationManagerListener(Context context) {

		try {
			// Errors here are reported and construction continues, so mLocation may stay null
			// until the fallback below.
			mLocationManager = (LocationManager) context.getSystemService(
	                Context.LOCATION_SERVICE);

			if(null != mLocationManager) {
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_FINE);

				Utilities.LogDetailed("LocationManagerListener", "LocationManagerListener", "best provider is " + mLocationManager.getBestProvider(criteria, true));

				// Get the location immediately if is available       
				if (null != mLocationManager) {
					android.location.Location tmpLocation = mLocationManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
					
					if (null != tmpLocation) {
						mLocation = tmpLocation;
						Utilities.LogDetailed("LocationManagerListener", "LocationManagerListener", "NETWORK_PROVIDER " + mLocation);
					}
					
					// Read after the network fix, so a cached GPS fix wins when both exist.
					tmpLocation = mLocationManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
					
					if (null != tmpLocation) {
						mLocation = tmpLocation;
						Utilities.LogDetailed("LocationManagerListener", "LocationManagerListener", "GPS_PROVIDER " + mLocation);
					}
				}
			}

		}
		catch(Exception e) {
			AutomaticErrorReporting.reportError(e);
			
		}
		
		mGeocoder = new Geocoder(context);	
	
		// this location is reinitialized when a fix is received
		if (mLocation == null) {
			// Placeholder with time 0, so getLocation has a value before any fix. Any real fix is
			// over a minute newer and replaces it in isBetterLocation.
			mLocation = new android.location.Location("None");
			
			Utilities.LogDetailed("LocationManagerListener", "LocationManagerListener", "null == mLocation");
		} else {
			// A cached fix is geocoded without the freshness check and without setting
			// mIsTaskedGeocoder, so a later good fix triggers a second geocode.
			mGeocoderLocation = mLocation;
			
			taskReverseGeocode();
		}
	}

	public synchronized void enable(Context context) {
		try {
			if(null != mLocationManager)
			{
				// GPS is tried first. The network provider is used only if this request throws.
				mLocationManager.requestLocationUpdates(
						android.location.LocationManager.GPS_PROVIDER,
						MINIMUM_UPDATE_INTERVAL_IN_MILLISECONDS,
						MINIMUM_DISTANCE_IN_METERS, this);
				
				Utilities.LogDetailed("LocationManagerListener", "enable", "using GPS_PROVIDER");
			}
		} catch(Exception e) {
			// Try the network provider.
			AutomaticErrorReporting.reportError(e);

			try {
				if(null != mLocationManager)
				{
					mLocationManager.requestLocationUpdates(
							android.location.LocationManager.NETWORK_PROVIDER,
							MINIMUM_UPDATE_INTERVAL_IN_MILLISECONDS,
							MINIMUM_DISTANCE_IN_METERS, this);
					
					Utilities.LogDetailed("LocationManagerListener", "enable", "using NETWORK_PROVIDER");
				}					
				
			} catch(Exception ex) {
				// Country code and physical address are inaccessible.
				AutomaticErrorReporting.reportError(ex);
			}
		}
	}
	
	public void onLocationChanged(android.location.Location location) {

		Utilities.LogDetailed("LocationManagerListener", "onLocationChanged", "entered");
		
		// Called when a new location is found.
		if (isBetterLocation(location)) {
			mLocation = location;
		}
		
		// Runs whether or not the new fix replaced mLocation.
		if (!mIsTaskedGeocoder) {
			// Once a good location is found, the reverse geocode is tasked
			// on a worker thread.
			if (isGoodLocation(location)) {
				mIsTaskedGeocoder = true;
				mGeocoderLocation = location;
				
				taskReverseGeocode();
			}
		}
	}
	
	/**
	 * Determines whether one Location reading is better than the current Location fix
	 * @param location  The new Location that you want to evaluate
	 */
	private boolean isBetterLocation(android.location.Location location) {
		boolean value = false;
		
		if (null != location) {
			if (null == mLocation) {
				
				value = true;
			} else {
				// If it's been more than one minute since the current location, use the new location
				// because the user has likely moved
				if (location.getTime() - mLocation.getTime() > 60000) {
					value = true;
				// If the new location is more than one minute older, it must be worse
				} else if (location.getTime() - mLocation.getTime() >= -60000) {
					// A smaller accuracy value means a more accurate fix.
					if (mLocation.getAccuracy() > location.getAccuracy()) {
						value = true;
					}
				}
			}
		}
		
		return value;
	}


	public void onProviderDisabled(String s) { }


	public void onProviderEnabled(String s) { }


	public void onStatusChanged(String s, int i, Bundle bundle) { }
	
	@Override
	public void close() {
	    Utilities.LogDetailed("LocationManagerListener", "close", "entered");

	    if(null != mLocationManager) {
			mLocationManager.removeUpdates(this);
			// Nulling the manager makes repeated close calls harmless and makes later enable calls
			// do nothing.
			mLocationManager = null;
		}
	}
	
	@Override
	public android.location.Location getLocation() {
		
		Utilities.LogDetailed("LocationManagerListener", "getLocation", Utilities.toString(mLocation));
		
		return mLocation;
	}

	@Override
	public synchronized String getLocationDescription() {

		Utilities.LogDetailed("LocationManagerListener", "getLocationDescription", Utilities.toString(mLocationDescription));
		
		return mLocationDescription;
	}

	@Override
	public synchronized void stop() {
        // Stopping and closing are the same for this listener.
        close();
	}
}
