package com.alteno.gammapix.location;

import android.content.Context;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.alteno.gammapix.AutomaticErrorReporting;
import com.alteno.gammapix.Utilities;

/**
 * A LocationListener implementation using the fused location provider.
 */
public class FusedLocationListener extends LocationListener {

	private FusedLocationProviderClient mFusedLocationClient;

	private SettingsClient mSettingsClient;
	private LocationRequest mLocationRequest;
	private LocationSettingsRequest mLocationSettingsRequest;
	private LocationCallback mLocationCallback;

	/**
	 * Set true only after removeLocationUpdates completes, and set back to false when updates are
	 * requested again.
	 */
	private boolean mStopped = false;

	/**
	 * Zero intervals ask for updates as fast as the provider can deliver them.
	 */
	private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 0;           ///< Frequency at which the location will be updated
	private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 0; ///< Lower limit on frequency for updates when other apps request frequent location updates
	
	public FusedLocationListener(Context context) {
		// If any step throws, the error is reported and construction continues, so later clients
		// and requests can stay null. stop() tolerates a null client.
		try {
			mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
			mSettingsClient = LocationServices.getSettingsClient(context);
			createLocationCallback();
			// Must run before buildLocationSettingsRequest, which adds mLocationRequest to its
			// builder.
			createLocationRequest();
			buildLocationSettingsRequest();
		} catch(Exception e) {
			AutomaticErrorReporting.reportError(e);
		}

		// Created even when the location clients failed, so reverse geocoding is still available.
		mGeocoder = new Geocoder(context);
	}

	private void buildLocationSettingsRequest() {
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
		builder.addLocationRequest(mLocationRequest);
		mLocationSettingsRequest = builder.build();
	}

	private void createLocationRequest() {
		mLocationRequest = new LocationRequest();

		// Sets the desired interval for active location updates. This interval is
		// inexact. You may not receive updates at all if no location sources are available, or
		// you may receive them slower than requested. You may also receive updates faster than
		// requested if other applications are requesting location at a faster interval.
		mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

		// Sets the fastest rate for active location updates. This interval is exact, and your
		// application will never receive updates faster than this value.
		mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	private void createLocationCallback() {

		mLocationCallback = new LocationCallback() {
			@Override
			public void onLocationResult(LocationResult locationResult) {
				super.onLocationResult(locationResult);

				Location location = locationResult.getLastLocation();

				// Geocoding is tasked once per listener. After the flag is set, later fixes only
				// update mLocation.
				if (!mIsTaskedGeocoder) {
					// Once a good location is found, the reverse geocode is tasked
					// on a worker thread.
					if (isGoodLocation(location)) {
						mIsTaskedGeocoder = true;
						mGeocoderLocation = location;
						taskReverseGeocode();
					}
				}

				// A result without a last location keeps the previous fix.
				if (location != null) {
					mLocation = location;
				}
			}

		};
	}

	public synchronized void enable(Context context) {
		// Updates are requested only after the settings check succeeds. On failure nothing is
		// requested and the status is only logged. Looper.myLooper() is the looper of the thread
		// running the success listener.
		mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
				.addOnSuccessListener(locationSettingsResponse -> {

					mStopped = false;
					// All Location Settings are satisfied. The client can initialize
					// location requests here.
					//noinspection MissingPermission
					mFusedLocationClient.requestLocationUpdates(mLocationRequest,
							mLocationCallback, Looper.myLooper());

				})
				.addOnFailureListener(e -> {
					int statusCode = ((ApiException) e).getStatusCode();
					// Status codes other than the two below are not handled.
					switch (statusCode) {
						case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
							// Location settings are not satisfied.
							Utilities.LogDetailed("FusedLocationListener", "onFailure", "Location settings are not satisfied. Attempting to upgrade location settings");
							break;
						case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
							// Location settings are inadequate, and cannot be fixed here. See Settings.
							Utilities.LogDetailed("FusedLocationListener", "onFailure", "cause: Location settings are inadequate, and cannot be fixed here. Fix in Settings.");
							break;
					}
				});
	}

	public synchronized void close() {
	    Utilities.LogDetailed("FusedLocationListener", "close", "entered");

	    // Skips a second removal once a previous stop has completed.
	    if(!mStopped) {
	        stop();
        }
	}
	
	public synchronized android.location.Location getLocation() {
		
		Utilities.LogDetailed("FusedLocationListener", "getLocation",  null == mLocation? "null" : mLocation.toString());
		
		return mLocation;
	}

	public synchronized String getLocationDescription() {
		
		Utilities.LogDetailed("FusedLocationListener", "getLocationDescription", mLocationDescription);
		
		return mLocationDescription;
	}
	
	public synchronized void stop() {
        // Do not listen for updates any more.
		if (mFusedLocationClient != null) {
			// mStopped flips when the removal task completes, not when this call returns.
			mFusedLocationClient.removeLocationUpdates(mLocationCallback)
					.addOnCompleteListener(task -> mStopped = true);
		}
	}
}
