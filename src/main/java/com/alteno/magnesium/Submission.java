package com.alteno.magnesium;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for containing submission data.
 * <p>
 * This class generates and parsed JSON submidssions.
 */
public final class Submission implements Submittable {
	/**
	 * Constructs a new <code>Submission</code> from <code>Strings</code>
	 * containing <code>ODT</code>'s.
	 * <p>
	 * A time that fails to parse is left as <code>null</code>.
	 *
	 * @param app is an <code>App</code> object
	 * @param device is a <code>Device</code> object
	 * @param result is a <code>Result</code> object
	 * @param sensor is a <code>Sensor</code> object
	 * @param failure is a <code>Failure</code> object
	 * @param location is a <code>Location</code> object
	 * @param locationDegraded is a <code>Location</code> object
	 * @param timeOfReading is a String representing an <code>OffsetDateTime</code>
	 * @param timeOfUpload is a String representing an <code>OffsetDateTime</code>
	 * @param reference is a <code>Reference</code> object
	 * @param readingControl is a <code>ReadingControl</code> object
	 * @param rapidFireResults is an <code>ArrayList</code> of <code>Result</code> objects
	 * @param version is an <code>int</code> containing the JSON format version
	 * @param dataVersion is an <code>int</code> representing the version of the data
	 * @param experimental is a <code>Experimental</code> object
	 */
	public Submission(App app, Device device, Result result, Sensors sensor,
			Failure failure, Location location, Location locationDegraded,
			String timeOfReading, String timeOfUpload, Reference reference,
			ReadingControl readingControl, ArrayList<Result> rapidFireResults,
			int version, int dataVersion, ExperimentalE experimental) throws IllegalArgumentException
	{
		OffsetDateTime mTimeOfReading = null;
		OffsetDateTime mTimeOfUpload = null;
		
		try {
			// The text must match the pattern exactly, with three fraction digits and an offset.
			// The offset is "Z" for zero, "+05" for whole hours and "+0530" otherwise. A null or
			// non-matching string throws inside this try and leaves the time null, and the other
			// fields are still set.
			mTimeOfReading = OffsetDateTime.parse(timeOfReading, IsoFormatter);
		} catch (Exception e) {}
		
		try {
			mTimeOfUpload = OffsetDateTime.parse(timeOfUpload, IsoFormatter);
		} catch (Exception e) {}
		
		mApp = app;
		mDevice = device;
		mResult = result;
		mSensor = sensor;
		mFailure = failure;
		mLocation = location;
		mLocationDegraded = locationDegraded;
		this.mTimeOfReading = mTimeOfReading;
		mReadingControl = readingControl;
		this.mTimeOfUpload = mTimeOfUpload;
		mRapidFireResults = rapidFireResults;
		mVersion = version;
		mDataVersion = dataVersion;
		mExperimental = experimental;
		mReference = reference;
	}
	
	/**
	 * Constructs a new <code>Submission</code> from <code>ODT</code>'s.
	 *
	 * @param app is an <code>App</code> object
	 * @param device is a <code>Device</code> object
	 * @param result is a <code>Result</code> object
	 * @param sensor is a <code>Sensor</code> object
	 * @param failure is a <code>Failure</code> object
	 * @param location is a <code>Location</code> object
	 * @param locationDegraded is a <code>Location</code> object
	 * @param timeOfReading is an <code>OffsetDateTime</code>
	 * @param timeOfUpload is an <code>OffsetDateTime</code>
	 * @param reference is a <code>Reference</code> object
	 * @param readingControl is a <code>ReadingControl</code> object
	 * @param rapidFireResults is an <code>ArrayList</code> of <code>Result</code> objects
	 * @param version is an <code>int</code> containing the JSON format version
	 * @param dataVersion is an <code>int</code> representing the version of the data
	 * @param experimental is a <code>Experimental</code> object
	 */
	public Submission(App app, Device device, Result result, Sensors sensor,
			Failure failure, Location location, Location locationDegraded,
			OffsetDateTime timeOfReading, OffsetDateTime timeOfUpload, Reference reference,
			ReadingControl readingControl, ArrayList<Result> rapidFireResults,
			int version, int dataVersion, ExperimentalE experimental) throws IllegalArgumentException
	{	
		// Arguments are stored as given, with no checks. Nulls are allowed and each one is written
		// as JSON null; the list is not copied.
		mApp = app;
		mDevice = device;
		mResult = result;
		mSensor = sensor;
		mFailure = failure;
		mLocation = location;
		mLocationDegraded = locationDegraded;
		mTimeOfReading = timeOfReading;
		mReadingControl = readingControl;
		mTimeOfUpload = timeOfUpload;
		mRapidFireResults = rapidFireResults;
		mVersion = version;
		mDataVersion = dataVersion;
		mExperimental = experimental;
		mReference = reference;
	}
	
	/**
	 * Constructs a new <code>Submission</code> from a <code>String</code> containing
	 * JSON input.
	 * <p>
	 * Parsing stops at the first error; fields read before it are kept and the
	 * remaining fields stay empty.
	 *
	 * @param string is the <code>String</code> to parse
	 */
	public Submission(String string) throws IllegalArgumentException
	{
		// Every field starts empty; each is set only after its own parse succeeds.
		App app = null;
		Device device = null;
		Result result = null;
		Sensors sensor = null;
		Failure failure = null;
		Location location = null;
		Location locationDegraded = null;
		OffsetDateTime timeOfReading = null;
		OffsetDateTime timeOfUpload = null;
		ReadingControl readingControl = null;
		Reference reference = null;
		ArrayList<Result> rapidFireResults = null;
		// Integer.MIN_VALUE marks "not present" for both ints, both here and in generate.
		int version = Integer.MIN_VALUE;
		int dataVersion = Integer.MIN_VALUE;
		ExperimentalE experimental = null;
		
		try {
			JSONObject jo = new JSONObject(string);
			
			version = Integer.MIN_VALUE;
			if (!jo.isNull(JSON_ID.VERSION))
				version = jo.getInt(JSON_ID.VERSION);
			
			// A missing or null version leaves Integer.MIN_VALUE, which is below 8, so input
			// without a version is read with the legacy layout.
			if (version < 8) {
				
				if (!jo.isNull(JSON_ID.DEVICE)) {
					// Legacy input has no app key, so both App and Device are built from the one
					// device object.
					app = new App(jo.getJSONObject(JSON_ID.DEVICE).toString());
					device = new Device(jo.getJSONObject(JSON_ID.DEVICE).toString());
				}
				
				if (!jo.isNull(JSON_ID.LOCATION)) {
					location = new Location(jo.getJSONObject(JSON_ID.LOCATION).toString());
					// Legacy input has no separate degraded location; it is derived from the same
					// location object.
					locationDegraded = Location.DegradedFromJson7(jo.getJSONObject(JSON_ID.LOCATION).toString());
				}
				
				if (!jo.isNull(JSON_ID.TIME_OF_READING)) {
					// In both layouts a parse error here ends all later parsing, unlike the
					// String-time constructor, which skips only the failing time.
					timeOfReading = OffsetDateTime.parse(jo.getString(JSON_ID.TIME_OF_READING), IsoFormatter);
				} else if (!jo.isNull("time")) {
					timeOfReading = OffsetDateTime.parse(jo.getString("time"), IsoFormatter);
				}
				
				if (!jo.isNull(JSON_ID.TIME_OF_UPLOAD)) {
					String timeString = jo.getString(JSON_ID.TIME_OF_UPLOAD);
					
					// A single trailing comma is dropped before parsing. Without this, a value
					// ending in "," would fail to parse and stop the rest of the legacy parsing.
					if (timeString != null && timeString.length() > 0 && timeString.charAt(timeString.length()-1) == ',')
						timeString = timeString.substring(0, timeString.length()-1);
					
					timeOfUpload = OffsetDateTime.parse(timeString, IsoFormatter);
				}
				
				if (!jo.isNull(JSON_ID.READING_CONTROL))
					readingControl = new ReadingControl(jo.getJSONObject(JSON_ID.READING_CONTROL).toString());
				
				if (!jo.isNull(JSON_ID.RESULT)) {
					// Legacy input keeps the reference inside the result object, so both are built
					// from it.
					reference = Reference.FromJson7(jo.getJSONObject(JSON_ID.RESULT).toString());
					result = Result.FromJson7(jo.getJSONObject(JSON_ID.RESULT).toString());
				}
				
				// Must follow the result step, because the sensors take the dose rate sensor found
				// by name in the result. With no result, null is passed.
				if (!jo.isNull(JSON_ID.SENSOR)) {
					DoseRateSensor sens = null;
					if (result != null)
						sens = result.getDoseRateSensor("GammaPix App");
					sensor = Sensors.FromJson7(jo.getJSONObject(JSON_ID.SENSOR).toString(), sens);
				}
				
				if (!jo.isNull(JSON_ID.RAPID_FIRE_RESULTS)) {
					JSONArray rfa = jo.getJSONArray(JSON_ID.RAPID_FIRE_RESULTS);
					rapidFireResults = new ArrayList<Result>();
					
					// The list is assigned before the loop, so if an entry fails, the entries read
					// before it stay in the list. The rethrow then ends all parsing through the
					// outer catch.
					try {
						for (int i = 0; i < rfa.length(); i++)
							rapidFireResults.add(Result.FromJson7(rfa.get(i).toString()));
					} catch (IllegalArgumentException e) {
						throw new IllegalArgumentException(e.toString());
					}
				}
				
			} else {
				if (!jo.isNull(JSON_ID.APP))
					app = new App(jo.getJSONObject(JSON_ID.APP).toString());
				
				if (!jo.isNull(JSON_ID.DEVICE))
					device = new Device(jo.getJSONObject(JSON_ID.DEVICE).toString());
				
				if (!jo.isNull(JSON_ID.RESULT))
					result = new Result(jo.getJSONObject(JSON_ID.RESULT).toString());
				
				if (!jo.isNull(JSON_ID.SENSOR))
					sensor = new Sensors(jo.getJSONObject(JSON_ID.SENSOR).toString());
				
				if (!jo.isNull(JSON_ID.FAILURE))
					failure = new Failure(jo.getJSONObject(JSON_ID.FAILURE).toString());
				
				if (!jo.isNull(JSON_ID.LOCATION))
					location = new Location(jo.getJSONObject(JSON_ID.LOCATION).toString());
				
				if (!jo.isNull(JSON_ID.LOCATION_DEGRADED))
					locationDegraded = new Location(jo.getJSONObject(JSON_ID.LOCATION_DEGRADED).toString());
				
				if (!jo.isNull(JSON_ID.TIME_OF_READING)) {
					timeOfReading = OffsetDateTime.parse(jo.getString(JSON_ID.TIME_OF_READING), IsoFormatter);
				} else if (!jo.isNull("time")) {
					timeOfReading = OffsetDateTime.parse(jo.getString("time"), IsoFormatter);
				}
				
				if (!jo.isNull(JSON_ID.TIME_OF_UPLOAD))
					timeOfUpload = OffsetDateTime.parse(jo.getString(JSON_ID.TIME_OF_UPLOAD), IsoFormatter);
				
				if (!jo.isNull(JSON_ID.READING_CONTROL))
					readingControl = new ReadingControl(jo.getJSONObject(JSON_ID.READING_CONTROL).toString());
				
				if (!jo.isNull(JSON_ID.REFERENCE))
					reference = new Reference(jo.getJSONObject(JSON_ID.REFERENCE).toString());
				
				if (!jo.isNull(JSON_ID.RAPID_FIRE_RESULTS)) {
					JSONArray rfa = jo.getJSONArray(JSON_ID.RAPID_FIRE_RESULTS);
					rapidFireResults = new ArrayList<Result>();
					
					try {
						for (int i = 0; i < rfa.length(); i++)
							rapidFireResults.add(new Result(rfa.get(i).toString()));
					} catch (IllegalArgumentException e) {
						throw new IllegalArgumentException(e.toString());
					}
				}
				
				if (!jo.isNull(JSON_ID.VERSION))
					version = jo.getInt(JSON_ID.VERSION);
				// Integer.MIN_VALUE marks an absent data version; generate writes it back as JSON
				// null, so it survives a round trip.
				dataVersion = Integer.MIN_VALUE;
				if (!jo.isNull(JSON_ID.DATA_VERSION))
					dataVersion = jo.getInt(JSON_ID.DATA_VERSION);
				
				if (!jo.isNull(JSON_ID.EXPERIMENTAL))
					experimental = new ExperimentalE(jo.getJSONObject(JSON_ID.EXPERIMENTAL).toString());
			}
			
			// Older formats: remaining fields use the legacy layout and the
			// data version is taken from the version field.
			if (version < 8) {
				if (!jo.isNull(JSON_ID.EXPERIMENTAL))
					experimental = new ExperimentalE(jo.getJSONObject(JSON_ID.EXPERIMENTAL).toString());
				
				if (!jo.isNull(JSON_ID.FAILURE))
					failure = Failure.FromJson7(jo.getJSONObject(JSON_ID.FAILURE).toString());
				
				if (!jo.isNull(JSON_ID.VERSION))
					dataVersion = jo.getInt(JSON_ID.VERSION);
				
				// Version 6 iOS submissions: the second Device field is taken from
				// the experimental object when it is present.
				if (dataVersion==6 && app != null && app.getPlatform().equals("iOS") &&
						experimental != null && experimental.getField0() != null &&
						!experimental.getField0().isEmpty())
				{
					// App and Device come from the same legacy device object, so a non-null app
					// means device is non-null here. Manufacturer, id and camera id are kept; only
					// the second field is replaced.
					device = new Device(device.getManufacturer(), experimental.getField0(),
							device.getId(), device.getCameraId());
				}
			}
		} catch (Exception e) {
			// Keep whatever was parsed before the error.
		}
		
		// These assignments run even after a parse error. Fields not reached stay null, and
		// version and dataVersion stay Integer.MIN_VALUE.
		mApp = app;
		mDevice = device;
		mResult = result;
		mSensor = sensor;
		mFailure = failure;
		mLocation = location;
		mLocationDegraded = locationDegraded;
		mTimeOfReading = timeOfReading;
		mTimeOfUpload = timeOfUpload;
		mReadingControl = readingControl;
		mRapidFireResults = rapidFireResults;
		mVersion = version;
		mDataVersion = dataVersion;
		mExperimental = experimental;
		mReference = reference;
	}
	
	/**
	 * Used to change the result values of an existing submission while
	 * retaining all other data.
	 *
	 * @param submission is a <code>Submission</code> object to change
	 * @param result is a <code>Result</code> object
	 * @param rapidFireResults is an <code>ArrayList</code> of <code>Result</code> objects
	 * @return a new Submission object with these changes
	 */
    public static Submission NewUpdatedResults(Submission submission, Result result,
			ArrayList<Result> rapidFireResults)
	{
		// Every other section is passed by reference, so the new Submission shares those objects
		// with the old one. Only the result and the rapid fire list are replaced.
		return new Submission(submission.getApp(), submission.getDevice(),
				result, submission.getSensors(), submission.getFailure(),
				submission.getLocation(), submission.getLocationDegraded(),
				submission.getTimeOfReading(), submission.getTimeOfUpload(),
				submission.getReference(), submission.getReadingControl(),
				rapidFireResults, submission.getVersion(), submission.getDataVersion(),
				submission.getExperimental());
	}
	
	/**
	 * Get the app section of this submission.
	 *
	 * @return an <code>App</code> object
	 */
    public App getApp() {
		return mApp;
	}
	
	/**
	 * Get the device section of this submission.
	 *
	 * @return a <code>Device</code> object
	 */
    public Device getDevice() {
		return mDevice;
	}
	
	/**
	 * Get the sensors sub-object in this submission.
	 *
	 * @return a <code>Sensors</code> object
	 */
    public Sensors getSensors() {
		return mSensor;
	}

	/**
	 * Get the failure sub object specified for this submission.
	 *
	 * @return a <code>Failure</code> object
	 */
    public Failure getFailure() {
		return mFailure;
	}

	/**
	 * Get the exact location section of this Submission.
	 *
	 * @return a <code>Location</code> object
	 */
    public Location getLocation() {
		return mLocation;
	}

	/**
	 * Get the degraded location section of this submission.
	 *
	 * @return a <code>Location</code> object
	 */
    public Location getLocationDegraded() {
		return mLocationDegraded;
	}

	/**
	 * Get the time this submission was recorded on the device.
	 *
	 * @return an <code>OffsetDateTime</code> object
	 */
    public OffsetDateTime getTimeOfReading() {
		return mTimeOfReading;
	}
	
	/**
	 * Get the time this submission was uploaded.
	 *
	 * @return an <code>OffsetDateTime</code> object
	 */
    public OffsetDateTime getTimeOfUpload() {
		return mTimeOfUpload;
	}

	/**
	 * Get the reference section of this submission.
	 *
	 * @return a <code>Reference</code> object
	 */
    public Reference getReference() {
		return mReference;
	}

	/**
	 * Get the reading control section of this submission.
	 *
	 * @return a <code>ReadingControl</code> option
	 */
    public ReadingControl getReadingControl() {
		return mReadingControl;
	}

	/**
	 * Get the JSON format version of this submission.
	 *
	 * @return an <code>int</code>
	 */
    public int getVersion() {
		return mVersion;
	}

	/**
	 * Ge the data version number for this submission.
	 *
	 * @return an <code>int</code>
	 */
    public int getDataVersion() {
		return mDataVersion;
	}
	
	/**
	 * Get the experimental section of this submission.
	 *
	 * @return an experimental object
	 */
    public ExperimentalE getExperimental() {
		return mExperimental;
	}
	
    /**
     * Builds a flat object with the device, the supplied location rather than the submission's
     * own, selected result fields, the reading time and the level, indented by 3. Both s's device
     * and l must be non-null. Only a JSONException is turned into an IllegalStateException.
     */
    public static String GetSanitizedSubmission(Submission s, Location l, int measurementLevel) {
		try {
			JSONObject jo = new JSONObject();
		    jo.put("device", new JSONObject(s.mDevice.generate()));
		    jo.put("location", new JSONObject(l.generate()));
		    // Without a result, only device, location, time and level are written.
		    if (s.mResult != null) {
		    	jo.put("resultPresented", s.mResult.getResultPresented());
		    	jo.put("libVersion", s.mResult.getLibVersion());
		    	jo.put("radiationUnit", s.mResult.getRadiationUnit());
		    	jo.put("radiationMin", s.mResult.getRadiationMin());
		    	jo.put("radiationMode", s.mResult.getRadiationMode());
		    	jo.put("isLimit", s.mResult.isLimit());
		    	jo.put("radiationMax", s.mResult.getRadiationMax());
		    }
		    // Written under "time", which the parser also accepts as a reading time.
		    jo.put("time", s.getTimeOfReadingString());
		    jo.put("Measurement level", measurementLevel);
		    return jo.toString(3);
		} catch (JSONException e) {
			throw new IllegalStateException(e.toString());
		} 
    }
    
    /**
     * Get the timestamp this scan was recored on the device as an ISO 8601 string.
     * <p>
     * Note: The offset for the time zone is included at the end of the String.
     *
     * @return an ISO 8601 String of the time this scan was recorded on the device
     */
	public String getTimeOfReadingString() {
		// Null when the reading time was absent or failed to parse. generate then writes JSON
		// null.
		return mTimeOfReading == null ? null : JsonUpdater.formatODT(mTimeOfReading, IsoFormatter);
	}
	
	/**
	 * Get the formatter used to generate timestamps.
	 *
	 * @return a <code>DateTimeFormatter</code> object
	 */
    public static DateTimeFormatter getFormatter() {
		return IsoFormatter;
	}

	/**
	 * Get the primary result contained in the type section of this submission.
	 *
	 * @return a <code>Result</code> object
	 */
    public Result getResult() {
		return mResult;
	}
	
	/**
	 * Get the rapid fire results in this submission.
	 *
	 * @return an <code>ArrayList</code> of <code>Result</code> objects
	 */
	public ArrayList<Result> getRapidFireResults() {
		// Returns the list this object holds, not a copy. Changes by the caller alter this
		// submission and its hashCode.
		return mRapidFireResults;
	}
	
	/**
	 * Serialises every field in the version 8 layout. A JSONException from a section is rethrown
	 * as an IllegalStateException.
	 */
	@Override
	public String generate() throws IllegalArgumentException {
		try {
			JSONObject jo = new JSONObject();
			
			// Each absent section is written as an explicit JSON null, so every key is always
			// present. The parser's isNull treats these the same as a missing key.
			if (mApp != null)
				jo.put(JSON_ID.APP, new JSONObject(mApp.generate()));
			else
				jo.put(JSON_ID.APP, JSONObject.NULL);
				
			if (mDevice != null)
			    jo.put(JSON_ID.DEVICE, new JSONObject(mDevice.generate()));
			else
				jo.put(JSON_ID.DEVICE, JSONObject.NULL);
			
			if (mResult != null)
				jo.put(JSON_ID.RESULT, new JSONObject(mResult.generate()));
			else
				jo.put(JSON_ID.RESULT, JSONObject.NULL);
			
			if (mSensor != null)
				jo.put(JSON_ID.SENSOR, new JSONObject(mSensor.generate()));
			else
				jo.put(JSON_ID.SENSOR, JSONObject.NULL);
			
			if (mFailure != null)
				jo.put(JSON_ID.FAILURE, new JSONObject(mFailure.generate()));
			else
				jo.put(JSON_ID.FAILURE, JSONObject.NULL);
			
			if (mReference != null)
				jo.put(JSON_ID.REFERENCE, new JSONObject(mReference.generate()));
			else
				jo.put(JSON_ID.REFERENCE, JSONObject.NULL);
			
			if (mLocation != null)
				jo.put(JSON_ID.LOCATION, new JSONObject(mLocation.generate()));
			else
				jo.put(JSON_ID.LOCATION, JSONObject.NULL);
			
			if (mLocationDegraded != null)
				jo.put(JSON_ID.LOCATION_DEGRADED, new JSONObject(mLocationDegraded.generate()));
			else
				jo.put(JSON_ID.LOCATION_DEGRADED, JSONObject.NULL);
			
			if (getTimeOfReadingString() != null)
				jo.put(JSON_ID.TIME_OF_READING, getTimeOfReadingString());
			else
				jo.put(JSON_ID.TIME_OF_READING, JSONObject.NULL);
			
			if (getTimeOfUploadString() != null)
			    jo.put(JSON_ID.TIME_OF_UPLOAD, getTimeOfUploadString());
			else
				jo.put(JSON_ID.TIME_OF_UPLOAD, JSONObject.NULL);
			
			if (mReadingControl != null)
				jo.put(JSON_ID.READING_CONTROL, new JSONObject(mReadingControl.generate()));
			else
				jo.put(JSON_ID.READING_CONTROL, JSONObject.NULL);
			
			// A null list is written as JSON null and an empty list as an empty array, so the two
			// stay distinct when read back.
			if (mRapidFireResults != null) {
				JSONArray rfa = new JSONArray();
				for (Result result : mRapidFireResults)
					rfa.put(new JSONObject(result.generate()));
				jo.put(JSON_ID.RAPID_FIRE_RESULTS, rfa);
			} else {
				jo.put(JSON_ID.RAPID_FIRE_RESULTS, JSONObject.NULL);
			}
			
		    // Always writes JSON_VERSION, never mVersion, in the version 8 layout. A submission
		    // read from version 6 input is written with version 8 and dataVersion 6, so the old
		    // number survives only in dataVersion.
		    jo.put(JSON_ID.VERSION, JSON_VERSION);
		    
		    // The sentinel is never written as a number.
		    if (mDataVersion != Integer.MIN_VALUE)
		        jo.put(JSON_ID.DATA_VERSION, mDataVersion);
		    else
				jo.put(JSON_ID.DATA_VERSION, JSONObject.NULL);
			
			if (mExperimental != null)
				jo.put(JSON_ID.EXPERIMENTAL, new JSONObject(mExperimental.generate()));
			else
				jo.put(JSON_ID.EXPERIMENTAL, JSONObject.NULL);
			
			return jo.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e.toString());
		}
    }

    /**
     * Get the timestamp this scan was uploaded as an ISO 8601 string.
     * <p>
     * Note: The offset for the time zone is included at the end of the String.
     *
     * @return an ISO 8601 String of the time this scan was uploaded
     */
	public String getTimeOfUploadString() {
		// Null when the upload time was absent or failed to parse.
		return mTimeOfUpload == null ? null : JsonUpdater.formatODT(mTimeOfUpload, IsoFormatter);
	}
	
	/**
	 * Generates the hashCode for this object.
	 *
	 * @return an int
	 */
	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal submissions always hash alike. Overflow while
		// combining is harmless.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mApp == null) ? 0 : mApp.hashCode());
		result = prime * result + mDataVersion;
		result = prime * result + ((mDevice == null) ? 0 : mDevice.hashCode());
		result = prime * result + ((mExperimental == null) ? 0 : mExperimental.hashCode());
		result = prime * result + ((mFailure == null) ? 0 : mFailure.hashCode());
		result = prime * result + ((mLocation == null) ? 0 : mLocation.hashCode());
		result = prime * result + ((mLocationDegraded == null) ? 0 : mLocationDegraded.hashCode());
		result = prime * result + ((mRapidFireResults == null) ? 0 : mRapidFireResults.hashCode());
		result = prime * result + ((mReadingControl == null) ? 0 : mReadingControl.hashCode());
		result = prime * result + ((mReference == null) ? 0 : mReference.hashCode());
		result = prime * result + ((mResult == null) ? 0 : mResult.hashCode());
		result = prime * result + ((mSensor == null) ? 0 : mSensor.hashCode());
		result = prime * result + ((mTimeOfReading == null) ? 0 : mTimeOfReading.hashCode());
		result = prime * result + ((mTimeOfUpload == null) ? 0 : mTimeOfUpload.hashCode());
		result = prime * result + mVersion;
		return result;
	}
	
	/**
	 * Tests to see if an object is equal to this object.
	 *
	 * @param o is an <code>Object</code>
	 * @return a boolean, true if and only if the <code>Object</code> is a <code>Submission</code>
	 * and if this <code>Submission</code> is equal to that <code>Submission</code>
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		// Compares exact classes; the class is final, so this is the same as an instanceof check.
		if (getClass() != o.getClass())
			return false;
		Submission other = (Submission) o;
		if (mApp == null) {
			if (other.mApp != null)
				return false;
		} else if (!mApp.equals(other.mApp))
			return false;
		if (mDataVersion != other.mDataVersion)
			return false;
		if (mDevice == null) {
			if (other.mDevice != null)
				return false;
		} else if (!mDevice.equals(other.mDevice))
			return false;
		if (mExperimental == null) {
			if (other.mExperimental != null)
				return false;
		} else if (!mExperimental.equals(other.mExperimental))
			return false;
		if (mFailure == null) {
			if (other.mFailure != null)
				return false;
		} else if (!mFailure.equals(other.mFailure))
			return false;
		if (mLocation == null) {
			if (other.mLocation != null)
				return false;
		} else if (!mLocation.equals(other.mLocation))
			return false;
		if (mLocationDegraded == null) {
			if (other.mLocationDegraded != null)
				return false;
		} else if (!mLocationDegraded.equals(other.mLocationDegraded))
			return false;
		if (mRapidFireResults == null) {
			if (other.mRapidFireResults != null)
				return false;
		} else if (!mRapidFireResults.equals(other.mRapidFireResults))
			return false;
		if (mReadingControl == null) {
			if (other.mReadingControl != null)
				return false;
		} else if (!mReadingControl.equals(other.mReadingControl))
			return false;
		if (mReference == null) {
			if (other.mReference != null)
				return false;
		} else if (!mReference.equals(other.mReference))
			return false;
		if (mResult == null) {
			if (other.mResult != null)
				return false;
		} else if (!mResult.equals(other.mResult))
			return false;
		if (mSensor == null) {
			if (other.mSensor != null)
				return false;
		} else if (!mSensor.equals(other.mSensor))
			return false;
		if (mTimeOfReading == null) {
			if (other.mTimeOfReading != null)
				return false;
		} else if (!mTimeOfReading.equals(other.mTimeOfReading))
			return false;
		if (mTimeOfUpload == null) {
			if (other.mTimeOfUpload != null)
				return false;
		} else if (!mTimeOfUpload.equals(other.mTimeOfUpload))
			return false;
		if (mVersion != other.mVersion)
			return false;
		return true;
	}

	/**
	 * Key names for both layouts. The legacy layout also uses the literal "time" key.
	 */
	private static final class JSON_ID {
		private static final String APP                = "app";
		private static final String DATA_VERSION       = "dataVersion";
		private static final String DEVICE             = "device";
		private static final String EXPERIMENTAL       = "experimental";
		private static final String FAILURE            = "failure";
		private static final String LOCATION           = "location";
		private static final String LOCATION_DEGRADED  = "locationDegraded";
		private static final String RAPID_FIRE_RESULTS = "rapidFireResults";
		private static final String READING_CONTROL    = "readingControl";
		private static final String REFERENCE          = "reference";
		private static final String RESULT             = "result";
		private static final String SENSOR             = "sensor";
		private static final String TIME_OF_READING    = "timeOfReading";
		private static final String TIME_OF_UPLOAD     = "timeOfUpload";
		private static final String VERSION            = "version";
		
		/**
		 * Throws so the holder cannot be instantiated, even through reflection.
		 */
		private JSON_ID() { throw new AssertionError(); }
	}

	/**
	 * Version of the JSON format written by {@link #generate()}. Input with a lower
	 * version is read with the legacy layout.
	 */
	public static final int JSON_VERSION = 8;

	// immutable data

	private final App mApp;
	/**
	 * References are final, but the list and the section objects are held as passed in, so their
	 * contents can still change.
	 */
	private final Device mDevice;
	private final Result mResult;
	private final Sensors mSensor;
	private final Failure mFailure;
	private final Location mLocation;
	private final Location mLocationDegraded;
	private final OffsetDateTime mTimeOfReading;
	private final ReadingControl mReadingControl;
	private final OffsetDateTime mTimeOfUpload;
	private final ArrayList<Result> mRapidFireResults;
	private final int mVersion;
	private final int mDataVersion;
	private final ExperimentalE mExperimental;
	private final Reference mReference;
	
	/**
	 * ISO 8601 formatter with milliseconds and zone offset.
	 */
	private static final DateTimeFormatter IsoFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX");	
}
