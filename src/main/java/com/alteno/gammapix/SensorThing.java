/*
 * Builds JSON text describing one radiation reading from values fixed at construction. generate()
 * returns an object with "common" and "Observations" sections that carries the dose rate as a
 * measurement. generateAlarm() returns a similar object whose single observation is a text alert.
 * Both share common(), which builds the Datastream names and a point FeatureOfInterest; the
 * observation builders add time, a datastream description and, for measurements, parameters. Every
 * JSONException is rethrown as IllegalStateException.
 */
package com.alteno.gammapix;

import android.content.Context;

import com.alteno.AppConfig;
import com.alteno.magnesium.Location;
import com.alteno.magnesium.ReadingType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SensorThing {

	/**
	 * Key names and fixed text values for the payload. The constructor throws, so it is never
	 * instantiated. OUR_PROPERTY is read from AppConfig when this class is initialised.
	 */
	private static class JSON_ID {
		public JSON_ID() { throw new AssertionError(); }

		private static final String SPACER = " - ";
		private static final String US = "imageinsight";
		private static final String OUR_PROPERTY = AppConfig.get().SENSOR_THING_PROPERTY;

		private static final String COMMON = "common";
		private static final String OBSERVATIONS = "Observations";

		private static final String DATASTREAM = "Datastream";
		private static final String FEATURE_OF_INTEREST = "FeatureOfInterest";

		private static final String THING = "Thing";
		private static final String SENSOR = "Sensor";
		private static final String PROPERTY = "ObservedProperty";
		private static final String NAME = "name";
		private static final String FEATURE = "feature";
		private static final String TYPE = "type";
		private static final String POINT = "Point";
		private static final String COORDINATES = "coordinates";
		private static final String ALERT_PROPERTY = "alert";

		private static final String RESULT = "result";
		private static final String TIME = "phenomenonTime";
		private static final String PARAMETERS = "parameters";

		private static final String EVENT = "event";

		private static final String UNKNOWN = "unknown";
		private static final String BACK = "back facing";
		private static final String FRONT = "front facing";
		private static final String SIMULATED = "simulated";

		private static final String CAMERA = "camera";

		private static final String MANUAL = "manual reading";
		private static final String AUTOMATIC = "automatic reading";
		private static final String REMOTE = "remote trigger";

		private static final String MODE = "use_mode";

		private static final String CLEAR = "no radiation detected";
		private static final String MARGINAL = "possible radiation detected";
		private static final String ALERT = "radiation detected";
		private static final String ALARM = "high radiation detected";

		private static final String UNIT = "unitOfMeasurement";
		private static final String SYMBOL = "symbol";
		private static final String UNIT_SYMBOL = "mrad/h";
	}

	/**
	 * Set once in the constructor. Each generate call rebuilds the JSON from these values.
	 */
	private final String	mDevice;
	private final float	mDoseRateMode;
	private final String	mTime;
	private final Location	mLocation;
	private final String	mCamera;
	private final String	mMode;
	private final String	mResultPresented;


	/**
	 * The device name is captured now, so a later rename does not change this instance's output.
	 * The location string is handed to Location, which supplies the longitude and latitude used in
	 * feature().
	 */
	public SensorThing(Context context, String triggerTime, String location, float doseRateMode, String cameraIdentifier, String mode, String resultID) {
		mDevice = Settings.getDeviceName(context);
		mTime	 = triggerTime;
		mLocation = new Location( location );

		mDoseRateMode	   = doseRateMode;
		mCamera			   = cameraIdentifier;
		mMode	 		   = mode;
		mResultPresented   = resultID;

	}

	/**
	 * Only the exact strings "Alert" and "Alarm" produce output. Any other result ID, including
	 * "ALARM", returns an empty string. A null result ID throws NullPointerException on equals.
	 */
	public String generateAlarm() throws IllegalStateException {
		String alarm = "";
		if( mResultPresented.equals("Alert") || mResultPresented.equals("Alarm")) {
			try {
				JSONObject data = new JSONObject();
				// Passing true makes datastream() give the sensor an alert-prefixed name.
				data.put( JSON_ID.COMMON, this.common(true) );
				data.put( JSON_ID.OBSERVATIONS, this.alarmObservations() );
				alarm = data.toString();
			} catch (JSONException e) {
				e.printStackTrace();
				throw new IllegalStateException( e.toString() );
			}
		}
		return alarm;
	}

	public String generate() throws IllegalStateException {
		// Only "FalsePositive" is suppressed. Every other result ID, even one parameters() does
		// not recognise, yields a full payload.
		if( mResultPresented.equals("FalsePositive") ) { return ""; }
		else {
			try {
				JSONObject data = new JSONObject();
				data.put( JSON_ID.COMMON, this.common(false) );
				data.put( JSON_ID.OBSERVATIONS, this.observations() );
				return data.toString();
			} catch (JSONException e) {
				e.printStackTrace();
				throw new IllegalStateException( e.toString() );
			}
		}
	}

	/**
	 * isAlarm is used only to pick the sensor name in datastream(). The FeatureOfInterest is the
	 * same for both payloads.
	 */
	private JSONObject common(boolean isAlarm) {
		JSONObject common = new JSONObject();
		try {
			common.put( JSON_ID.DATASTREAM, this.datastream(isAlarm) );
			common.put( JSON_ID.FEATURE_OF_INTEREST, this.feature() );
		} catch (JSONException e) {
			e.printStackTrace();
			throw new IllegalStateException( e.toString() );
		}
		return common;
	}

	private JSONObject datastream(boolean isAlarm) {
		JSONObject datastream = new JSONObject();
		try {
			// The Thing name is US + " - " + the device name, matching the suffix used in both
			// datastream names below.
			String deviceName = JSON_ID.US + JSON_ID.SPACER + mDevice;
			datastream.put( JSON_ID.THING,  deviceName );
			// Alarm payloads use "alert - " + US as the sensor name; measurement payloads use US
			// alone.
			String sensorName = isAlarm ?  JSON_ID.ALERT_PROPERTY + JSON_ID.SPACER + JSON_ID.US : JSON_ID.US;
			datastream.put( JSON_ID.SENSOR, sensorName );
		} catch (JSONException e) {
			e.printStackTrace();
			throw new IllegalStateException( e.toString() );
		}
		return datastream;
	}

	private JSONObject feature() {
		JSONObject feature = new JSONObject();
		try {
			JSONObject point = new JSONObject();
			point.put( JSON_ID.TYPE, JSON_ID.POINT );
			JSONArray coordinates = new JSONArray();
			// Longitude goes first and latitude second, so consumers reading the array in that
			// order place the point correctly.
			coordinates.put( mLocation.getLongitude() );
			coordinates.put( mLocation.getLatitude() );
			point.put( JSON_ID.COORDINATES, coordinates );
			feature.put( JSON_ID.FEATURE, point );
		} catch (JSONException e) {
			e.printStackTrace();
			throw new IllegalStateException( e.toString() );
		}
		return feature;
	}

	private JSONArray observations() {
		JSONArray observations = new JSONArray();
		try {
			{
				// The array always holds exactly one observation.
				JSONObject observation = new JSONObject();

				// mDoseRateMode is treated as millisieverts and converted to millirads. This
				// matches the "mrad/h" symbol that obsDatastream() declares.
				observation.put( JSON_ID.RESULT,	DoseRateUnit.MILLISIEVERTS.toMilliRads(mDoseRateMode) );
				observation.put( JSON_ID.TIME,		 mTime );
				observation.put( JSON_ID.DATASTREAM,  this.obsDatastream() );
				observation.put( JSON_ID.PARAMETERS,  this.parameters() );
				observations.put( observation );
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new IllegalStateException( e.toString() );
		}
		return observations;
	}

	private JSONArray alarmObservations() {
		JSONArray observations = new JSONArray();
		try {
			{
				JSONObject observation = new JSONObject();

				// The result is free text rather than a number: "alert - " + OUR_PROPERTY + "
				// radiation detected - " + US + " - " + device name. Alarm observations carry no
				// parameters entry.
				String result = JSON_ID.ALERT_PROPERTY + JSON_ID.SPACER + 
								JSON_ID.OUR_PROPERTY + " radiation detected" + JSON_ID.SPACER + 
								JSON_ID.US + JSON_ID.SPACER + mDevice;
				observation.put( JSON_ID.RESULT, result );
				observation.put( JSON_ID.TIME,		 mTime );
				observation.put( JSON_ID.DATASTREAM,  this.alertDatastream() );
				observations.put( observation );
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new IllegalStateException( e.toString() );
		}
		return observations;
	}

	/**
	 * Describes the alert stream: its name is "alert - " + US + " - " + device name, its property
	 * is "alert", its unit symbol is "unitless", and it includes a fixed observationType string.
	 */
	private JSONObject alertDatastream() {
		JSONObject datastream = new JSONObject();
		try {
			String name = JSON_ID.ALERT_PROPERTY + JSON_ID.SPACER + JSON_ID.US + JSON_ID.SPACER + mDevice;
			datastream.put( JSON_ID.NAME, name );
			datastream.put( JSON_ID.PROPERTY,  JSON_ID.ALERT_PROPERTY );

			JSONObject units = new JSONObject();
			units.put( JSON_ID.SYMBOL, "unitless" );
			datastream.put(JSON_ID.UNIT, units);

			String obsType = new String("http://www.opengis.net/def/observationType/OGC-OM/2.0/OM_Observation");
			datastream.put("observationType", obsType);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new IllegalStateException( e.toString() );
		}
		return datastream;
	}

	/**
	 * Describes the measurement stream: its name is OUR_PROPERTY + " - " + US + " - " + device
	 * name, and its unit symbol is "mrad/h".
	 */
	private JSONObject obsDatastream() {
		JSONObject datastream = new JSONObject();
		try {
			String name = JSON_ID.OUR_PROPERTY + JSON_ID.SPACER + JSON_ID.US + JSON_ID.SPACER + mDevice;
			datastream.put( JSON_ID.NAME, name );
			datastream.put( JSON_ID.PROPERTY,  JSON_ID.OUR_PROPERTY );

			JSONObject units = new JSONObject();
			units.put( JSON_ID.SYMBOL, JSON_ID.UNIT_SYMBOL );
			datastream.put( JSON_ID.UNIT, units );
		} catch (JSONException e) {
			e.printStackTrace();
			throw new IllegalStateException( e.toString() );
		}
		return datastream;
	}

	private JSONObject parameters() {
		JSONObject parameters = new JSONObject();
		try {
			// Only the camera IDs "0" (back), "1" (front) and "-1" (simulated) are named; any
			// other ID becomes "unknown". A null camera ID throws NullPointerException in the
			// switch.
			switch( mCamera ) {
			case "0":	 parameters.put( JSON_ID.CAMERA, JSON_ID.BACK);		 break;
			case "1":	 parameters.put( JSON_ID.CAMERA, JSON_ID.FRONT);	 break;
			case "-1":	 parameters.put( JSON_ID.CAMERA, JSON_ID.SIMULATED); break;
			default:	 parameters.put( JSON_ID.CAMERA, JSON_ID.UNKNOWN);   break;
			}
                        
			// The mode string goes through ReadingType to a numeric ID. IDs 0, 3, 5 and 6 are
			// reported as manual, 1 and 8 as automatic, and 2 as remote trigger; 4, 7 and any
			// other ID are reported as unknown.
			switch( ReadingType.fromString( mMode ).toID() ) {
			case 0:		parameters.put( JSON_ID.MODE, JSON_ID.MANUAL);			break;
			case 1:		parameters.put( JSON_ID.MODE, JSON_ID.AUTOMATIC);		break;
			case 2:		parameters.put( JSON_ID.MODE, JSON_ID.REMOTE);			break;
			case 3:		parameters.put( JSON_ID.MODE, JSON_ID.MANUAL);			break;
			case 4:		parameters.put( JSON_ID.MODE, JSON_ID.UNKNOWN);	        break;
                        case 5:		parameters.put( JSON_ID.MODE, JSON_ID.MANUAL);			break;
                        case 6:		parameters.put( JSON_ID.MODE, JSON_ID.MANUAL);			break;
                        case 7:		parameters.put( JSON_ID.MODE, JSON_ID.UNKNOWN);         break;
                        case 8:		parameters.put( JSON_ID.MODE, JSON_ID.AUTOMATIC);		break;
                        default:	parameters.put( JSON_ID.MODE, JSON_ID.UNKNOWN);         break;
			}

			// Only "Clear", "Unclear", "ALARM" and "Alarm" add an "event" entry. Any other result ID leaves
			// "event" absent from the parameters.
			switch( mResultPresented ) {
			  case "Clear":		parameters.put( JSON_ID.EVENT, JSON_ID.CLEAR); break;
			  case "Unclear":	parameters.put( JSON_ID.EVENT, JSON_ID.MARGINAL); break;
			  case "ALARM":
			  case "Alarm":{	
					// The Alarm event is split by Utilities.getLevel of the dose rate: level 3 or
					// higher reports "high radiation detected", and anything lower reports
					// "radiation detected".
					if( Utilities.getLevel(mDoseRateMode) >= 3 ) {
						parameters.put( JSON_ID.EVENT, JSON_ID.ALARM);
					}
					else {
						parameters.put( JSON_ID.EVENT, JSON_ID.ALERT);
					}
			  } break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new IllegalStateException( e.toString() );
		}
		return parameters;
	}
}
