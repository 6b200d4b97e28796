/*
 * Collects the device and app details needed to register a key and a name, and writes them out
 * either as JSON or as a clientinfo XML document. Every value is captured once in the constructor
 * from the build properties, the device id helper and the app configuration. Both serializers read
 * these same final fields, so they can be called in any order and as often as needed.
 */
package com.alteno.gammapix;

import android.content.Context;
import android.os.Build;
import android.util.Xml;

import com.alteno.AppConfig;

import java.io.IOException;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public final class Registration {
	public static final int mVersion = 1;
	/**
	 * The same strings serve as JSON property names in generate and as XML element names in
	 * generateXml; the throwing constructor keeps the holder from being instantiated.
	 */
	private static final class JSON_ID {
		private static final String APP_VARIANT = "appVariant";
		private static final String APP_VERSION = "appVersion";
		private static final String BUILD_NUMBER = "BUILD_NUMBER";

		private static final String ID = "id";
		private static final String KEY = "key";
		private static final String MANUFACTURER = "manufacturer";
		private static final String MODEL = "model";
		private static final String NAME = "name";
		private static final String VERSION = "version";
		private static final String PLATFORM = "platform";

		public JSON_ID() {
			throw new AssertionError();
		}
	}
	public final String mAppVariant;
	public final String mAppVersion;
	public final int mBuildNumber;
	public final String mId;
	public final String mKey;
	public final String mManufacturer;
	public final String mModel;
	public final String mName;
	public final String mPlatform = "Android";

	public Registration(Context context, String key, String name) {
		mManufacturer = Build.MANUFACTURER;
		mModel = Build.MODEL;
		mId = Utilities.getDeviceId(context);
		mAppVariant = AppConfig.get().APP_VARIANT;
		mAppVersion = AppConfig.get().APP_VERSION_NAME;
		mBuildNumber = 158;
		// Key and name are stored as given and may be null; both serializers write a null value
		// rather than failing.
		mKey = key;
		mName = name;
	}

	/**
	 * Writes a clientinfo root with one child per field, in the order version, build number, key,
	 * name, app version, variant, platform, manufacturer, model, id. If the serializer throws at
	 * any point, the exception is swallowed and the initial empty string is returned instead of a
	 * partial document.
	 */
	public String generateXml() {
		String retVal = "";
		try {
			XmlSerializer xmlSerializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			xmlSerializer.setOutput(writer);
			xmlSerializer.startTag("", "clientinfo");
			addTag(xmlSerializer, JSON_ID.VERSION, "" + mVersion);
			if (mBuildNumber == Integer.MIN_VALUE) {
				addTag(xmlSerializer, JSON_ID.BUILD_NUMBER, null);
			} else {
				addTag(xmlSerializer, JSON_ID.BUILD_NUMBER, "" + mBuildNumber);
			}
			addTag(xmlSerializer, JSON_ID.KEY, mKey);
			addTag(xmlSerializer, JSON_ID.NAME, mName);
			addTag(xmlSerializer, JSON_ID.APP_VERSION, mAppVersion);
			addTag(xmlSerializer, JSON_ID.APP_VARIANT, mAppVariant);
			addTag(xmlSerializer, JSON_ID.PLATFORM, mPlatform);
			addTag(xmlSerializer, JSON_ID.MANUFACTURER, mManufacturer);
			addTag(xmlSerializer, JSON_ID.MODEL, mModel);
			addTag(xmlSerializer, JSON_ID.ID, mId);

			xmlSerializer.endTag("", "clientinfo");
			// endDocument closes open tags and flushes output to the writer, so the string is read
			// only after it.
			xmlSerializer.endDocument();
			retVal = writer.toString();
		} catch (Exception e) {
		}
		return retVal;
	}

	/**
	 * Null content becomes the literal text null, so a missing key yields <key>null</key> and each
	 * element is always written.
	 */
	private void addTag(XmlSerializer xmlSerializer, String tag, String content) throws IOException {
		xmlSerializer.startTag("", tag);
		if (content == null) {
			xmlSerializer.text("null");
		} else {
			xmlSerializer.text(content);
		}
		xmlSerializer.endTag("", tag);
	}

	/**
	 * Every key is always present: null fields go in as JSONObject.NULL, which serializes as JSON
	 * null, whereas putting a plain null would remove the key. A JSONException is printed and
	 * rethrown as IllegalStateException, so callers get either a complete string or an exception.
	 */
	public String generate() throws IllegalStateException {
		try {
			JSONObject container = new JSONObject();
			container.put(JSON_ID.VERSION, mVersion);
			if (mBuildNumber != Integer.MIN_VALUE) {
				container.put(JSON_ID.BUILD_NUMBER, mBuildNumber);
			} else {
				container.put(JSON_ID.BUILD_NUMBER, JSONObject.NULL);
			}

			if (mKey != null) {
				container.put(JSON_ID.KEY, mKey);
			} else {
				container.put(JSON_ID.KEY, JSONObject.NULL);
			}
			if (mName != null) {
				container.put(JSON_ID.NAME, mName);
			} else {
				container.put(JSON_ID.NAME, JSONObject.NULL);
			}
			if (mAppVersion != null) {
				container.put(JSON_ID.APP_VERSION, mAppVersion);
			} else {
				container.put(JSON_ID.APP_VERSION, JSONObject.NULL);
			}
			if (mAppVariant != null) {
				container.put(JSON_ID.APP_VARIANT, mAppVariant);
			} else {
				container.put(JSON_ID.APP_VARIANT, JSONObject.NULL);
			}
			if (mPlatform != null) {
				container.put(JSON_ID.PLATFORM, mPlatform);
			} else {
				container.put(JSON_ID.PLATFORM, JSONObject.NULL);
			}
			if (mManufacturer != null) {
				container.put(JSON_ID.MANUFACTURER, mManufacturer);
			} else {
				container.put(JSON_ID.MANUFACTURER, JSONObject.NULL);
			}
			if (mModel != null) {
				container.put(JSON_ID.MODEL, mModel);
			} else {
				container.put(JSON_ID.MODEL, JSONObject.NULL);
			}
			if (mId != null) {
				container.put(JSON_ID.ID, mId);
			} else {
				container.put(JSON_ID.ID, JSONObject.NULL);
			}
			return container.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			throw new IllegalStateException(e.toString());
		}
	}
}
