/*
 * Holds the shared names of the records table, its columns, its content URIs and its MIME types,
 * all built from the configured authority. The provider, its URI matcher and its callers therefore
 * agree on one set of strings.
 */
package com.alteno.gammapix;

import android.net.Uri;
import android.provider.BaseColumns;

import com.alteno.AppConfig;

public class RecordsProviderContract implements BaseColumns {
	public static final String SCHEME = "content";
	public static final String TABLE_NAME = "records";
	public static final String EXPORT_NAME = "exported";
	public static final Uri CONTENT_URI = Uri.parse(
			SCHEME + "://" + AppConfig.get().AUTHORITY + "/" + TABLE_NAME);
	/**
	 * Shares the authority but uses the path exported instead of the table name, so it is matched
	 * apart from the records paths.
	 */
	public static final Uri EXPORT_URI = Uri.parse(
			SCHEME + "://" + AppConfig.get().AUTHORITY + "/" + EXPORT_NAME);
	public static final Uri CONTENT_ID_URI_BASE = Uri.parse(CONTENT_URI + "/");
	public static final String COLUMN_NAME_TIME = "time";
	public static final String COLUMN_NAME_LOCATION = "location";
	public static final String COLUMN_NAME_DATA = "data";
	public static final String COLUMN_NAME_LOCATION_DESCRIPTION = "location_description";
	public static final String COLUMN_NAME_RESULT_MSVPHR = "result_msv_hr";
	public static final String COLUMN_NAME_RESULT_PRESENTED = "result_presented";
	public static final String COLUMN_NAME_SUCCESSFUL = "successful";
	public static final String COLUMN_NAME_UPLOADED = "uploaded";
	public static final String COLUMN_NAME_CALIBRATED = "calibrated";
	public static final String COLUMN_NAME_CAMERA_INDEX = "camera_index";
	public static final String COLUMN_NAME_FRONT_FACING = "front_facing";
	public static final String COLUMN_NAME_METADATA = "metadata";
	public static final String COLUMN_NAME_TYPE = "reading_type";
	/**
	 * With authority A these read vnd.android.cursor.dir/vnd.A.records and
	 * vnd.android.cursor.item/vnd.A.records, the Android forms for a set of rows and for one row.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AppConfig.get().AUTHORITY
			+ "." + TABLE_NAME;
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + AppConfig.get().AUTHORITY
			+ "." + TABLE_NAME;

	// Prevent instantiation
	private RecordsProviderContract() {
	}
}
