/*
 * Holds one snapshot of device readings, such as temperatures, pressure, light, motion vectors,
 * signal strengths, network status, battery and uptime, together with a nested dose-rate reading,
 * and converts it to and from JSON. The string constructor parses leniently into local variables
 * and then assigns every final field exactly once. generate writes the same keys the string
 * constructor reads, turning each "missing" sentinel back into JSON null. FromJson7 merges a
 * device JSON string with a separately held dose-rate reading before parsing. equals and hashCode
 * cover every field and compare doubles by bit pattern.
 */
package com.alteno.magnesium;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container class for whatever interesting data we can collect about a user's
 * device.
 */
public class Sensors implements Submittable {
	/**
	 * All fields are final, and a missing value is marked by a sentinel rather than a flag: NaN
	 * for doubles, Long.MIN_VALUE for uptime and null for strings, lists and the dose rate.
	 * generate and the string constructor both rely on exactly these sentinels.
	 */
	private final String mHost;
	private final double mStartTemp;
	private final double mEndTemp;
	private final double mPressure;
	private final double mAmbientTemp;
	private final double mHumidity;
	private final double mLight;
	private final ArrayList<Double> mAcceleration;
	private final ArrayList<Double> mGravity;
	private final ArrayList<Double> mMagneticField;
	private final ArrayList<Double> mOrientation;
	private final double mProximity;
	private final long mUptime;
	private final double mCellStrength;
	private final double mWifiStrength;
	private final String mNetworkStatus;
	private final double mBattery;
	private final DoseRateSensor mDoseRate;

	/**
	 * Single place for the JSON key names, so the writer in generate and the reader in the string
	 * constructor cannot drift apart.
	 */
	private static final class JSON_ID {
		private static final String HOST = "host";
		private static final String START_TEMP = "startTemp";
		private static final String END_TEMP = "endTemp";
		private static final String PRESSURE = "pressure";
		private static final String AMBIENT_TEMP = "ambientTemp";
		private static final String HUMIDITY = "humidity";
		private static final String LIGHT = "light";
		private static final String GRAVITY = "gravity";
		private static final String ACCELERATION = "acceleration";
		private static final String MAGNETIC_FIELD = "magneticField";
		private static final String ORIENTATION = "orientation";
		private static final String PROXIMITY = "proximity";
		private static final String UPTIME = "uptime";
		private static final String CELL_STRENGTH = "cellStrength";
		private static final String WIFI_STRENGTH = "wifiStrength";
		private static final String NETWORK_STATUS = "networkStatus";
		private static final String BATTERY = "battery";
		private static final String DOSE_RATE = "doseRate";

		/**
		 * Throwing here blocks instantiation even through reflection, because the holder only
		 * exists to carry its constants.
		 */
		private JSON_ID() throws AssertionError {
			throw new AssertionError();
		}
	}

	/**
	 * Static factory method for deserialisation. It attempts to parse the
	 * given {@link String} into the discrete pieces, adds the given dose rate
	 * data and returns the appropriately populated {@link Sensors} object. If
	 * anything fails, returns {@code null} rather than throwing.
	 *
	 * @param json The {@link String} representation of the object, in JSON
	 * @param doseRate Dose Rate sensing data to add to the results
	 * @return The deserialised {@link Sensors} object, or {@code null} if
	 * parsing failed
	 */
	public static Sensors FromJson7(String json, DoseRateSensor doseRate) {
		// Starts as null so that any failure below leaves null as the result instead of a partly
		// built object.
		Sensors sensors = null;

		try {
			JSONObject jsonObj = new JSONObject(json);

			// Parsing the dose-rate output into a JSONObject nests it as an object, not as a
			// quoted string. Any existing doseRate key in the input is overwritten. A null
			// doseRate throws a NullPointerException here, which is caught, so the method returns
			// null.
			jsonObj.put(JSON_ID.DOSE_RATE, new JSONObject(doseRate.generate()));
			// Re-serialising lets the string constructor handle all parsing, so field-reading
			// rules live in one place.
			sensors = new Sensors(jsonObj.toString());

		} catch (Exception e) {
			// Don't care, only care that we got a valid Sensors object
		}

		return sensors;
	}

	/**
	 * Deserialising constructor. Deserialisation is lenient; values are read
	 * in order and, once reading fails, that value and all following ones keep
	 * their defaults: {@link Double#NaN} for {@code double} values,
	 * {@link Long#MIN_VALUE} for the uptime and {@code null} for
	 * {@link String}s, {@link ArrayList}s and the dose rate. After the
	 * constructor completes, values should be individually validated before
	 * use.
	 *
	 * @param json The {@link String} representation of the object, in JSON
	 */
	public Sensors(String json) {
		// Locals carry the defaults so that the final fields can be assigned once after the try
		// block, whatever point parsing stops at.
		DoseRateSensor doseRate = null;

		String host = null;
		double startTemp = Double.NaN;
		double endTemp = Double.NaN;
		double pressure = Double.NaN;
		double ambientTemp = Double.NaN;
		double humidity = Double.NaN;
		double light = Double.NaN;
		ArrayList<Double> acceleration = null;
		ArrayList<Double> gravity = null;
		ArrayList<Double> magField = null;
		ArrayList<Double> orientation = null;
		double proximity = Double.NaN;
		long uptime = Long.MIN_VALUE;
		double cellStrength = Double.NaN;
		double wifiStrength = Double.NaN;
		String networkStatus = null;
		double battery = Double.NaN;

		try {
			// Text that is not a JSON object throws here, so every field keeps its default.
			JSONObject jsonObj = new JSONObject(json);


			// org.json's isNull is true both for an absent key and for an explicit JSON null, so
			// either one yields the sentinel.
			if (!jsonObj.isNull(JSON_ID.HOST))
				host = jsonObj.getString(JSON_ID.HOST);
			else
				host = null;

			// getDouble also accepts a numeric string such as "21.5". A non-numeric value throws,
			// which ends parsing at this key and leaves every later field at its default.
			if (!jsonObj.isNull(JSON_ID.START_TEMP))
				startTemp = jsonObj.getDouble(JSON_ID.START_TEMP);
			else
				startTemp = Double.NaN;

			if (!jsonObj.isNull(JSON_ID.END_TEMP))
				endTemp = jsonObj.getDouble(JSON_ID.END_TEMP);
			else
				endTemp = Double.NaN;

			if (!jsonObj.isNull(JSON_ID.PRESSURE))
				pressure = jsonObj.getDouble(JSON_ID.PRESSURE);
			else
				pressure = Double.NaN;

			if (!jsonObj.isNull(JSON_ID.AMBIENT_TEMP))
				ambientTemp = jsonObj.getDouble(JSON_ID.AMBIENT_TEMP);
			else
				ambientTemp = Double.NaN;

			if (!jsonObj.isNull(JSON_ID.HUMIDITY))
				humidity = jsonObj.getDouble(JSON_ID.HUMIDITY);
			else
				humidity = Double.NaN;

			if (!jsonObj.isNull(JSON_ID.LIGHT))
				light = jsonObj.getDouble(JSON_ID.LIGHT);
			else
				light = Double.NaN;

			// Scratch variables shared by the four list blocks below and reused for each one.
			JSONArray array;
			ArrayList<Double> values;
			int arraySize;
			int i;

			// Lists are only kept once they have been read completely
			if (!jsonObj.isNull(JSON_ID.ACCELERATION)) {
				// If the value is not a JSON array, getJSONArray throws, which stops parsing from
				// this key on.
				array = jsonObj.getJSONArray(JSON_ID.ACCELERATION);

				if (array != null) {
					arraySize = array.length();
					values = new ArrayList<>(arraySize);
					// Example: acceleration [0.1, "x", 9.8] throws at i = 1. The partly filled
					// list is dropped, acceleration stays null, and gravity through the dose rate
					// keep their defaults, while host through light keep what was read.
					for (i = 0; i < arraySize; i++) {
						values.add(array.getDouble(i));
					}
					acceleration = values;
				} else
					acceleration = null;
			} else
				acceleration = null;

			if (!jsonObj.isNull(JSON_ID.GRAVITY)) {
				array = jsonObj.getJSONArray(JSON_ID.GRAVITY);

				if (array != null) {
					arraySize = array.length();
					values = new ArrayList<>(arraySize);
					for (i = 0; i < arraySize; i++) {
						values.add(array.getDouble(i));
					}
					gravity = values;
				} else
					gravity = null;
			} else
				gravity = null;

			if (!jsonObj.isNull(JSON_ID.MAGNETIC_FIELD)) {
				array = jsonObj.getJSONArray(JSON_ID.MAGNETIC_FIELD);

				if (array != null) {
					arraySize = array.length();
					values = new ArrayList<>(arraySize);
					for (i = 0; i < arraySize; i++) {
						values.add(array.getDouble(i));
					}
					magField = values;
				} else
					magField = null;
			} else
				magField = null;

			if (!jsonObj.isNull(JSON_ID.ORIENTATION)) {
				array = jsonObj.getJSONArray(JSON_ID.ORIENTATION);

				if (array != null) {
					arraySize = array.length();
					values = new ArrayList<>(arraySize);
					for (i = 0; i < arraySize; i++) {
						values.add(array.getDouble(i));
					}
					orientation = values;
				} else
					orientation = null;
			} else
				orientation = null;

			if (!jsonObj.isNull(JSON_ID.PROXIMITY))
				proximity = jsonObj.getDouble(JSON_ID.PROXIMITY);
			else
				proximity = Double.NaN;

			// Long.MIN_VALUE stands for "unknown", matching the check in generate.
			if (!jsonObj.isNull(JSON_ID.UPTIME))
				uptime = jsonObj.getLong(JSON_ID.UPTIME);
			else
				uptime = Long.MIN_VALUE;

			if (!jsonObj.isNull(JSON_ID.CELL_STRENGTH))
				cellStrength = jsonObj.getDouble(JSON_ID.CELL_STRENGTH);
			else
				cellStrength = Double.NaN;

			if (!jsonObj.isNull(JSON_ID.WIFI_STRENGTH))
				wifiStrength = jsonObj.getDouble(JSON_ID.WIFI_STRENGTH);
			else
				wifiStrength = Double.NaN;

			if (!jsonObj.isNull(JSON_ID.NETWORK_STATUS))
				networkStatus = jsonObj.getString(JSON_ID.NETWORK_STATUS);
			else
				networkStatus = null;

			if (!jsonObj.isNull(JSON_ID.BATTERY))
				battery = jsonObj.getDouble(JSON_ID.BATTERY);
			else
				battery = Double.NaN;

			// Read last, so a failure in any earlier key leaves the dose rate null. The sub-object
			// is turned back into text and handed to DoseRateSensor's own string constructor.
			if (!jsonObj.isNull(JSON_ID.DOSE_RATE)) {
				doseRate = new DoseRateSensor(jsonObj.getJSONObject(JSON_ID.DOSE_RATE).toString());
			} else {
				doseRate = null;
			}

		} catch (Exception e) {
			// Leniently process this: values read so far are kept, the rest
			// keep their defaults
		}

		// Every field is assigned here, outside the try, whether or not parsing finished.
		mHost = host;
		mStartTemp = startTemp;
		mEndTemp = endTemp;
		mPressure = pressure;
		mAmbientTemp = ambientTemp;
		mHumidity = humidity;
		mLight = light;
		mAcceleration = acceleration;
		mGravity = gravity;
		mMagneticField = magField;
		mOrientation = orientation;
		mProximity = proximity;
		mUptime = uptime;
		mCellStrength = cellStrength;
		mWifiStrength = wifiStrength;
		mNetworkStatus = networkStatus;
		mBattery = battery;
		mDoseRate = doseRate;
	}

	/**
	 * Returns the stored instance itself, not a copy.
	 */
	public DoseRateSensor getDoseRate() {
		return mDoseRate;
	}

	/**
	 * Parameterised constructor. {@code null} values are allowed and stored
	 * as given.
	 */
	public Sensors(String host, double startTemp, double endTemp,
		double pressure, double ambientTemp, double humidity,
		double lightLevel, ArrayList<Double> acceleration,
		ArrayList<Double> gravity, ArrayList<Double> magneticField,
		ArrayList<Double> orientation, double proximity, long uptime,
		double cellStrength, double wifiStrength,
		String networkStatus, double battery, DoseRateSensor doseRate)
	{
		// References are stored as given, so a list passed in is shared with the caller, and later
		// changes to it alter this object's equals and hashCode results.
		mHost = host;
		mStartTemp = startTemp;
		mEndTemp = endTemp;
		mPressure = pressure;
		mAmbientTemp = ambientTemp;
		mHumidity = humidity;
		mLight = lightLevel;
		mAcceleration = acceleration;
		mGravity = gravity;
		mMagneticField = magneticField;
		mOrientation = orientation;
		mProximity = proximity;
		mUptime = uptime;
		mCellStrength = cellStrength;
		mWifiStrength = wifiStrength;
		mNetworkStatus = networkStatus;
		mBattery = battery;
		mDoseRate = doseRate;
	}

	/**
	 * Serialisation function. Missing values are written as JSON
	 * {@code null}.
	 *
	 * @return The JSON representation of the object, or an empty
	 * {@link String} on failure
	 * @see Sensors#Sensors(String)
	 */
	@Override
	public String generate() throws IllegalStateException {
		JSONObject jsonObj;
		String jsonStr;
		JSONObject doseRate;

		try {
			// A fresh object per call, so nothing carries over between serialisations.
			jsonObj = new JSONObject();

			if (getHost() != null)
				jsonObj.put(JSON_ID.HOST, getHost());
			else
				jsonObj.put(JSON_ID.HOST, JSONObject.NULL);

			// The NaN check is needed because org.json's put(String, double) rejects NaN. An
			// infinite value still reaches put, throws a JSONException and makes the whole result
			// the empty string.
			if (!Double.isNaN(getStartTemp()))
				jsonObj.put(JSON_ID.START_TEMP, getStartTemp());
			else
				jsonObj.put(JSON_ID.START_TEMP, JSONObject.NULL);

			if (!Double.isNaN(getEndTemp()))
				jsonObj.put(JSON_ID.END_TEMP, getEndTemp());
			else
				jsonObj.put(JSON_ID.END_TEMP, JSONObject.NULL);

			if (!Double.isNaN(getPressure()))
				jsonObj.put(JSON_ID.PRESSURE, getPressure());
			else
				jsonObj.put(JSON_ID.PRESSURE, JSONObject.NULL);

			if (!Double.isNaN(getAmbientTemp()))
				jsonObj.put(JSON_ID.AMBIENT_TEMP, getAmbientTemp());
			else
				jsonObj.put(JSON_ID.AMBIENT_TEMP, JSONObject.NULL);

			if (!Double.isNaN(getHumidity()))
				jsonObj.put(JSON_ID.HUMIDITY, getHumidity());
			else
				jsonObj.put(JSON_ID.HUMIDITY, JSONObject.NULL);

			if (!Double.isNaN(getLight()))
				jsonObj.put(JSON_ID.LIGHT, getLight());
			else
				jsonObj.put(JSON_ID.LIGHT, JSONObject.NULL);

			// Each list is copied element by element into a new JSONArray. A null list becomes
			// JSON null, not an empty array.
			if (getAcceleration() != null)
				jsonObj.put(JSON_ID.ACCELERATION, new JSONArray(getAcceleration()));
			else
				jsonObj.put(JSON_ID.ACCELERATION, JSONObject.NULL);

			if (getGravity() != null)
				jsonObj.put(JSON_ID.GRAVITY, new JSONArray(getGravity()));
			else
				jsonObj.put(JSON_ID.GRAVITY, JSONObject.NULL);

			if (getMagneticField() != null)
				jsonObj.put(JSON_ID.MAGNETIC_FIELD, new JSONArray(getMagneticField()));
			else
				jsonObj.put(JSON_ID.MAGNETIC_FIELD, JSONObject.NULL);

			if (getOrientation() != null)
				jsonObj.put(JSON_ID.ORIENTATION, new JSONArray(getOrientation()));
			else
				jsonObj.put(JSON_ID.ORIENTATION, JSONObject.NULL);

			if (!Double.isNaN(getProximity()))
				jsonObj.put(JSON_ID.PROXIMITY, getProximity());
			else
				jsonObj.put(JSON_ID.PROXIMITY, JSONObject.NULL);

			// Example: an uptime of 5000 is written as 5000, while Long.MIN_VALUE is written as
			// null, so a genuine reading equal to Long.MIN_VALUE cannot be told apart from a
			// missing one.
			if (getUptime() != Long.MIN_VALUE)
				jsonObj.put(JSON_ID.UPTIME, getUptime());
			else
				jsonObj.put(JSON_ID.UPTIME, JSONObject.NULL);

			if (!Double.isNaN(getCellStrength()))
				jsonObj.put(JSON_ID.CELL_STRENGTH, getCellStrength());
			else
				jsonObj.put(JSON_ID.CELL_STRENGTH, JSONObject.NULL);

			if (!Double.isNaN(getWifiStrength()))
				jsonObj.put(JSON_ID.WIFI_STRENGTH, getWifiStrength());
			else
				jsonObj.put(JSON_ID.WIFI_STRENGTH, JSONObject.NULL);

			if (getNetworkStatus() != null)
				jsonObj.put(JSON_ID.NETWORK_STATUS, getNetworkStatus());
			else
				jsonObj.put(JSON_ID.NETWORK_STATUS, JSONObject.NULL);

			if (!Double.isNaN(getBattery()))
				jsonObj.put(JSON_ID.BATTERY, getBattery());
			else
				jsonObj.put(JSON_ID.BATTERY, JSONObject.NULL);

			if (mDoseRate != null) {
				// The nested generate output is parsed back into an object so it nests as JSON. If
				// that output is not a valid JSON object, the JSONException reaches the catch
				// below.
				doseRate = new JSONObject(mDoseRate.generate());

				jsonObj.put(JSON_ID.DOSE_RATE, doseRate);
			} else {
				jsonObj.put(JSON_ID.DOSE_RATE, JSONObject.NULL);
			}

			// Text is produced only after every key is in place, so a failure part way through
			// never yields partial JSON.
			jsonStr = jsonObj.toString();

		} catch (JSONException e) {
			jsonStr = "";
			e.printStackTrace();
		}

		return jsonStr;
	}

	/**
	 * Accessor.
	 *
	 * @return The associated value
	 */
	public String getHost() {
		return mHost;
	}

	/**
	 * Accessor.
	 *
	 * @return The associated value
	 */
	public double getStartTemp() {
		return mStartTemp;
	}

	/**
	 * Accessor.
	 *
	 * @return The associated value
	 */
	public double getEndTemp() {
		return mEndTemp;
	}

	/**
	 * Accessor.
	 *
	 * @return The associated value
	 */
	public double getPressure() {
		return mPressure;
	}

	/**
	 * Accessor.
	 *
	 * @return The associated value
	 */
	public double getAmbientTemp() {
		return mAmbientTemp;
	}

	/**
	 * Accessor.
	 *
	 * @return The associated value
	 */
	public double getHumidity() {
		return mHumidity;
	}

	/**
	 * Accessor.
	 *
	 * @return The associated value
	 */
	public double getLight() {
		return mLight;
	}

	/**
	 * Accessor.
	 *
	 * @return The associated values
	 */
	public ArrayList<Double> getAcceleration() {
		return mAcceleration;
	}

	/**
	 * Accessor.
	 *
	 * @return The associated values
	 */
	public ArrayList<Double> getGravity() {
		return mGravity;
	}

	/**
	 * Accessor.
	 *
	 * @return The associated values
	 */
	public ArrayList<Double> getMagneticField() {
		return mMagneticField;
	}

	/**
	 * Accessor.
	 *
	 * @return The associated values
	 */
	public ArrayList<Double> getOrientation() {
		return mOrientation;
	}

	/**
	 * Accessor.
	 *
	 * @return The associated value
	 */
	public double getProximity() {
		return mProximity;
	}

	/**
	 * Accessor.
	 *
	 * @return The associated value
	 */
	public long getUptime() {
		return mUptime;
	}

	/**
	 * Accessor.
	 *
	 * @return The associated value
	 */
	public double getCellStrength() {
		return mCellStrength;
	}

	/**
	 * Accessor.
	 *
	 * @return The associated value
	 */
	public double getWifiStrength() {
		return mWifiStrength;
	}

	/**
	 * Accessor.
	 *
	 * @return The associated value
	 */
	public String getNetworkStatus() {
		return mNetworkStatus;
	}

	/**
	 * Accessor.
	 *
	 * @return The associated value
	 */
	public double getBattery() {
		return mBattery;
	}

	/**
	 * Folds every field that equals compares, so equal objects always hash alike. Doubles are
	 * folded through doubleToLongBits, giving NaN a stable hash, and null references contribute 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((mAcceleration == null) ? 0 : mAcceleration.hashCode());
		long temp;
		temp = Double.doubleToLongBits(mAmbientTemp);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(mBattery);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(mCellStrength);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result
				+ ((mDoseRate == null) ? 0 : mDoseRate.hashCode());
		temp = Double.doubleToLongBits(mEndTemp);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((mGravity == null) ? 0 : mGravity.hashCode());
		result = prime * result + ((mHost == null) ? 0 : mHost.hashCode());
		temp = Double.doubleToLongBits(mHumidity);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(mLight);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result
				+ ((mMagneticField == null) ? 0 : mMagneticField.hashCode());
		result = prime * result
				+ ((mNetworkStatus == null) ? 0 : mNetworkStatus.hashCode());
		result = prime * result
				+ ((mOrientation == null) ? 0 : mOrientation.hashCode());
		temp = Double.doubleToLongBits(mPressure);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(mProximity);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(mStartTemp);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		// Folds the high 32 bits into the low 32 bits the same way Long.hashCode does, so the
		// sentinel Long.MIN_VALUE still hashes like any other value.
		result = prime * result + (int) (mUptime ^ (mUptime >>> 32));
		temp = Double.doubleToLongBits(mWifiStrength);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	/**
	 * Compares every field, with nulls equal only to nulls and lists compared element by element.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass is used instead of instanceof, so an instance of a subclass never equals a
		// plain Sensors.
		if (getClass() != obj.getClass())
			return false;
		Sensors other = (Sensors) obj;
		if (mAcceleration == null) {
			if (other.mAcceleration != null)
				return false;
		} else if (!mAcceleration.equals(other.mAcceleration))
			return false;
		// Comparing bit patterns makes two NaN readings equal, so two objects that are both
		// missing the same values still match. It also makes 0.0 and -0.0 unequal, unlike ==.
		if (Double.doubleToLongBits(mAmbientTemp) != Double
				.doubleToLongBits(other.mAmbientTemp))
			return false;
		if (Double.doubleToLongBits(mBattery) != Double
				.doubleToLongBits(other.mBattery))
			return false;
		if (Double.doubleToLongBits(mCellStrength) != Double
				.doubleToLongBits(other.mCellStrength))
			return false;
		if (mDoseRate == null) {
			if (other.mDoseRate != null)
				return false;
		} else if (!mDoseRate.equals(other.mDoseRate))
			return false;
		if (Double.doubleToLongBits(mEndTemp) != Double
				.doubleToLongBits(other.mEndTemp))
			return false;
		if (mGravity == null) {
			if (other.mGravity != null)
				return false;
		} else if (!mGravity.equals(other.mGravity))
			return false;
		if (mHost == null) {
			if (other.mHost != null)
				return false;
		} else if (!mHost.equals(other.mHost))
			return false;
		if (Double.doubleToLongBits(mHumidity) != Double
				.doubleToLongBits(other.mHumidity))
			return false;
		if (Double.doubleToLongBits(mLight) != Double
				.doubleToLongBits(other.mLight))
			return false;
		if (mMagneticField == null) {
			if (other.mMagneticField != null)
				return false;
		} else if (!mMagneticField.equals(other.mMagneticField))
			return false;
		if (mNetworkStatus == null) {
			if (other.mNetworkStatus != null)
				return false;
		} else if (!mNetworkStatus.equals(other.mNetworkStatus))
			return false;
		if (mOrientation == null) {
			if (other.mOrientation != null)
				return false;
		} else if (!mOrientation.equals(other.mOrientation))
			return false;
		if (Double.doubleToLongBits(mPressure) != Double
				.doubleToLongBits(other.mPressure))
			return false;
		if (Double.doubleToLongBits(mProximity) != Double
				.doubleToLongBits(other.mProximity))
			return false;
		if (Double.doubleToLongBits(mStartTemp) != Double
				.doubleToLongBits(other.mStartTemp))
			return false;
		// A plain long comparison is enough here, since longs have no NaN or signed-zero cases.
		if (mUptime != other.mUptime)
			return false;
		if (Double.doubleToLongBits(mWifiStrength) != Double
				.doubleToLongBits(other.mWifiStrength))
			return false;
		return true;
	}
}
