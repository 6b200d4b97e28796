/*
 * Reads and writes per-camera analysis settings in the app's default SharedPreferences. Every
 * accessor first reads the selected camera ID, stored as a string under "pref_camera_id" with
 * default "0", and appends it to a key prefix, so each camera keeps its own values; camera 1's F
 * threshold, for example, lives under "pref_threshold_f_1". Numbers are stored as strings and
 * parsed on each read. A camera ID that is not an integer makes every method throw
 * NumberFormatException before any key is built.
 */
package com.alteno.gammapix;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ResearchSettings {

	/**
	 * Each prefix ends in an underscore and is only a usable key once the camera ID is appended.
	 */
	public static final String KEY_PREF_AUTOMATIC_THRESHOLDS = "pref_automatic_thresholds_";
	public static final String KEY_PREF_THRESHOLD_F = "pref_threshold_f_";
	public static final String KEY_PREF_REDUCTION = "pref_reduction_";
	public static final String KEY_PREF_ACCUMULATE = "pref_accumulation_";
	public static final String KEY_PREF_THRESHOLD_S = "pref_threshold_s_";
	public static final String KEY_PREF_THRESHOLD_A = "pref_threshold_a_";
	public static final String KEY_PREF_CALIB_FACTOR = "pref_calib_factor_";
	
	/**
	 * Fallbacks used when the key for the current camera has never been written. The numeric ones
	 * are strings because the getters read the stored values with getString and then parse them.
	 */
	public static final boolean PREF_AUTOMATIC_THRESHOLDS_DEFAULT = true;
	public static final String PREF_THRESHOLD_F_DEFAULT = "10.0";
	public static final String PREF_REDUCTION_DEFAULT = "0";
	public static final String PREF_ACCUMULATE_DEFAULT = "1";
	public static final String PREF_THRESHOLD_S_DEFAULT = "3.5";
	public static final String PREF_THRESHOLD_A_DEFAULT = "0.25";
	public static final String PREF_CALIB_FACTOR_DEFAULT = "1.0";
	
	
	/**
	 * Only static members exist, so the private constructor keeps the class from being
	 * instantiated.
	 */
	private ResearchSettings() {}
	
	/**
	 * Returns true for a camera whose flag was never stored.
	 */
	public static boolean usingAutomaticThresholds(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int cameraID = Integer.parseInt(preferences.getString("pref_camera_id", "0"));
		return preferences.getBoolean(KEY_PREF_AUTOMATIC_THRESHOLDS + cameraID, PREF_AUTOMATIC_THRESHOLDS_DEFAULT);
	}	
	
	/**
	 * Affects only the camera selected at the time of the call. If "pref_camera_id" changes
	 * afterwards, the getter reads a different key. apply() updates the in-memory preferences at
	 * once and writes to disk asynchronously.
	 */
	public static void setUsingAutomaticThresholds(Context context, boolean doUseAutomatic) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int cameraID = Integer.parseInt(preferences.getString("pref_camera_id", "0"));
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(KEY_PREF_AUTOMATIC_THRESHOLDS + cameraID, doUseAutomatic);
		editor.apply();
	}
	
	/**
	 * An unset value for camera 0 resolves to "10.0", which gives 10.0f. A stored string that is
	 * not a number throws NumberFormatException here, not when it was saved.
	 */
	public static float getThresholdF(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int cameraID = Integer.parseInt(preferences.getString("pref_camera_id", "0"));
		String thresholdF = preferences.getString(KEY_PREF_THRESHOLD_F + cameraID, PREF_THRESHOLD_F_DEFAULT);
		return Float.parseFloat(thresholdF);
	}
	
	/**
	 * The value is stored exactly as given, with no parsing. An invalid string only fails later,
	 * when getThresholdF parses it.
	 */
	public static void setThresholdF(Context context, String value) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int cameraID = Integer.parseInt(preferences.getString("pref_camera_id", "0"));
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(KEY_PREF_THRESHOLD_F + cameraID, value);
		editor.apply();
	}
	
	/**
	 * Parsed with Integer.parseInt, so a stored decimal such as "1.5" throws
	 * NumberFormatException.
	 */
	public static int getReduction(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int cameraID = Integer.parseInt(preferences.getString("pref_camera_id", "0"));
		String reduction = preferences.getString(KEY_PREF_REDUCTION + cameraID, PREF_REDUCTION_DEFAULT);
		return Integer.parseInt(reduction);
	}
	
	public static void setReduction(Context context, String value) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int cameraID = Integer.parseInt(preferences.getString("pref_camera_id", "0"));
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(KEY_PREF_REDUCTION + cameraID, value);
		editor.apply();
	}
	
	/**
	 * Defaults to 1 when unset. Parsed as an integer like the reduction value.
	 */
	public static int getAccumulation(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int cameraID = Integer.parseInt(preferences.getString("pref_camera_id", "0"));
		String accumulate = preferences.getString(KEY_PREF_ACCUMULATE + cameraID, PREF_ACCUMULATE_DEFAULT);
		return Integer.parseInt(accumulate);
	}	
	
	public static void setAccumulation(Context context, String value) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int cameraID = Integer.parseInt(preferences.getString("pref_camera_id", "0"));
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(KEY_PREF_ACCUMULATE + cameraID, value);
		editor.apply();
	}	
	
	/**
	 * Unset gives 3.5f. Any stored string must parse as a float.
	 */
	public static float getThresholdS(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int cameraID = Integer.parseInt(preferences.getString("pref_camera_id", "0"));
		String thresholdS = preferences.getString(KEY_PREF_THRESHOLD_S + cameraID, PREF_THRESHOLD_S_DEFAULT);
		return Float.parseFloat(thresholdS);
	}	
	
	public static void setThresholdS(Context context, String value) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int cameraID = Integer.parseInt(preferences.getString("pref_camera_id", "0"));
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(KEY_PREF_THRESHOLD_S + cameraID, value);
		editor.apply();
	}	
	
	/**
	 * Unset gives 0.25f. Any stored string must parse as a float.
	 */
	public static float getThresholdA(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int cameraID = Integer.parseInt(preferences.getString("pref_camera_id", "0"));
		String thresholdA = preferences.getString(KEY_PREF_THRESHOLD_A + cameraID, PREF_THRESHOLD_A_DEFAULT);
		return Float.parseFloat(thresholdA);
	}	
	
	public static void setThresholdA(Context context, String value) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int cameraID = Integer.parseInt(preferences.getString("pref_camera_id", "0"));
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(KEY_PREF_THRESHOLD_A + cameraID, value);
		editor.apply();
	}	

	/**
	 * Unset gives 1.0f. Stored per camera like the thresholds.
	 */
	public static float getCalibrationFactor(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int cameraID = Integer.parseInt(preferences.getString("pref_camera_id", "0"));
		String thresholdA = preferences.getString(KEY_PREF_CALIB_FACTOR + cameraID, PREF_CALIB_FACTOR_DEFAULT);
		return Float.parseFloat(thresholdA);
	}	
	
	/**
	 * Stored unvalidated, so it must be a float string for getCalibrationFactor to succeed.
	 */
	public static void setCalibrationFactor(Context context, String value) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int cameraID = Integer.parseInt(preferences.getString("pref_camera_id", "0"));
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(KEY_PREF_CALIB_FACTOR + cameraID, value);
		editor.apply();
	}
	
	
}
