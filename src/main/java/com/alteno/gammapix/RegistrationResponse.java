/*
 * Parses a registration server's JSON reply into version, status, expiry, group and license
 * values, and exposes them through getters and status tests. The status is a bit set where zero
 * means success and each failure constant is one bit, so several conditions can hold at once.
 * createResponse builds a reply-shaped JSON object from a Registration.
 */
package com.alteno.gammapix;

import org.json.JSONException;
import org.json.JSONObject;

public final class RegistrationResponse {
	/**
	 * Because the codes are distinct bits, a status of 6 is KEY_LIMIT (2) plus KEY_EXPIRED (4):
	 * isKeyLimit and isExpired are true and isOk is false.
	 */
	public static final int REGISTRATION_KEY_INVALID = (1 << 4);
	public static final int REGISTRATION_KEY_LIMIT = (1 << 1);
	public static final int REGISTRATION_NO_RESPONSE = Integer.MIN_VALUE;
	public static final int REGISTRATION_KEY_PRODUCT_MISMATCH = (1 << 3);
	public static final int REGISTRATION_NAME_TAKEN = (1 << 0);
	public static final int REGISTRATION_NOT_ACTIVATED = (1 << 5);
	public static final int REGISTRATION_OK = 0;
	public static final int REGISTRATION_KEY_EXPIRED = (1 << 2);
	private final long mExpiry;
	private final String mGroup;
	private final String mLicense;
	private final int mStatus;
	private final int mVersion;

	/**
	 * Each field starts at a sentinel (Integer.MIN_VALUE, Long.MIN_VALUE or null) and keeps it
	 * when its key is absent or JSON null. Any parse error is swallowed, so fields read before the
	 * failure keep their values and later ones keep the sentinel; text that is not JSON leaves all
	 * of them at the sentinels.
	 */
	public RegistrationResponse(String response) {
		int version = Integer.MIN_VALUE;
		int status = Integer.MIN_VALUE;
		long expiry = Long.MIN_VALUE;
		String group = null;
		String license = null;
		try {
			JSONObject container = new JSONObject(response);
			if (!container.isNull(JSON_ID.VERSION)) {
				version = container.getInt(JSON_ID.VERSION);
			}
			if (!container.isNull(JSON_ID.SUCCESS)) {
				container.getBoolean(JSON_ID.SUCCESS);
			}
			if (!container.isNull(JSON_ID.STATUS)) {
				status = container.getInt(JSON_ID.STATUS);
			}
			if (!container.isNull(JSON_ID.EXPIRY)) {
				// The value is read as a string and then parsed, so both "42" and 42 give 42,
				// while non-numeric text throws and ends parsing here.
				expiry = Long.parseLong(container.getString(JSON_ID.EXPIRY));
			}
			if (!container.isNull(JSON_ID.GROUP)) {
				group = container.getString(JSON_ID.GROUP);
			}
			if (!container.isNull(JSON_ID.ERROR)) {
				container.getString(JSON_ID.ERROR);
			}
			if (!container.isNull(JSON_ID.LICENSE)) {
				license = container.getString(JSON_ID.LICENSE);
			}
		} catch (Exception e) {
		}
		mVersion = version;
		mStatus = status;
		mGroup = group;
		mLicense = license;
		mExpiry = expiry;
	}

	/**
	 * Copies the device id, manufacturer and model from the registration and fills the other reply
	 * keys with fixed values; a JSONException is ignored and the object built so far is returned.
	 */
	public static JSONObject createResponse(Registration registration) {
		JSONObject response = new JSONObject();
		try {
			response.put(JSON_ID.DEVICE_ID, registration.mId);
			response.put(JSON_ID.DEVICE_MANUFACTURER, registration.mManufacturer);
			response.put(JSON_ID.DEVICE_MODEL, registration.mModel);

			response.put(JSON_ID.ERROR, "error");
			response.put(JSON_ID.EXPIRY, 0);
			response.put(JSON_ID.GROUP, "null");
			response.put(JSON_ID.LICENSE, "invalid");
			response.put(JSON_ID.STATUS, 0);
			response.put(JSON_ID.SUCCESS, false);
		} catch (JSONException e) {
		}
		return response;
	}

	public long getExpiry() {
		return mExpiry;
	}

	public String getGroup() {
		return mGroup;
	}

	public String getLicense() {
		return mLicense;
	}

	public int getStatus() {
		return mStatus;
	}

	public int getVersion() {
		return mVersion;
	}

	public boolean isExpired() {
		return (mStatus & REGISTRATION_KEY_EXPIRED) != REGISTRATION_OK;
	}

	public boolean isKeyInvalid() {
		return (mStatus & REGISTRATION_KEY_INVALID) != REGISTRATION_OK;
	}

	public boolean isKeyLimit() {
		return (mStatus & REGISTRATION_KEY_LIMIT) != REGISTRATION_OK;
	}

	public boolean isNameTaken() {
		return (mStatus & REGISTRATION_NAME_TAKEN) != REGISTRATION_OK;
	}

	/**
	 * REGISTRATION_NO_RESPONSE is the sign bit, so this is true for any negative status, including
	 * the Integer.MIN_VALUE left when no status was parsed.
	 */
	public boolean isNoResponse() {
		return (mStatus & REGISTRATION_NO_RESPONSE) != REGISTRATION_OK;
	}

	public boolean isNotActivated() {
		return (mStatus & REGISTRATION_NOT_ACTIVATED) != REGISTRATION_OK;
	}

	public boolean isProductMismatch() {
		return (mStatus & REGISTRATION_KEY_PRODUCT_MISMATCH) != REGISTRATION_OK;
	}
	public boolean isOk() {
		return mStatus == REGISTRATION_OK;
	}

	public static class JSON_ID {
		public static final String DEVICE_ID = "device_id";
		public static final String DEVICE_MANUFACTURER = "device_manufacturer";
		public static final String DEVICE_MODEL = "device_model";
		public static final String ERROR = "error";
		public static final String EXPIRY = "expires";
		public static final String GROUP = "group_id";
		public static final String LICENSE = "license";
		public static final String STATUS = "status_code";
		public static final String SUCCESS = "success";
		public static final String VERSION = "version";

		public JSON_ID() {
			throw new AssertionError();
		}
	}


}
