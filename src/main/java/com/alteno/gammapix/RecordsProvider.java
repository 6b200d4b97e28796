package com.alteno.gammapix;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.SparseArray;

import com.alteno.AppConfig;
import com.alteno.magnesium.ResultPresented;
import com.alteno.magnesium.Submission;

import java.util.HashMap;

/**
 * Content provider for the records table. The "exported" URI returns only a single summary row
 * built from the newest record.
 */
public class RecordsProvider extends ContentProvider {
	// Column projection map for the exported URI.
	private static final HashMap<String, String> sExportedProjectionMap;
	static {
		// Used with strict mode on the exported URI, so only these five columns can be named in
		// that query.
		sExportedProjectionMap = new HashMap<String, String>();
		sExportedProjectionMap.put(
				RecordsProviderContract._ID, RecordsProviderContract._ID);
		sExportedProjectionMap.put(
				RecordsProviderContract.COLUMN_NAME_TIME, RecordsProviderContract.COLUMN_NAME_TIME);
		sExportedProjectionMap.put(RecordsProviderContract.COLUMN_NAME_RESULT_MSVPHR,
				RecordsProviderContract.COLUMN_NAME_RESULT_MSVPHR);
		sExportedProjectionMap.put(RecordsProviderContract.COLUMN_NAME_DATA,
				RecordsProviderContract.COLUMN_NAME_DATA);
		sExportedProjectionMap.put(RecordsProviderContract.COLUMN_NAME_SUCCESSFUL,
				RecordsProviderContract.COLUMN_NAME_SUCCESSFUL);
	}

	/*
	 * Internal helper database code.
	 */
	public static class RecordsDatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Renaming the file strands existing data; deleteDatabase removes only this name.
		 */
		private static final String DATABASE_NAME = "records.db";
		/**
		 * Raising this sends the upgrade path below; any jump other than 1 to 2 drops all records.
		 */
		private static final int DATABASE_VERSION = 2;
		/**
		 * Result columns default to -1.0 when unset; query maps -1 on a successful reading to 0.
		 * Metadata is the only nullable column.
		 */
		private static final String SQL_RECORDS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
				+ RecordsProviderContract.TABLE_NAME + "("
				+ RecordsProviderContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ RecordsProviderContract.COLUMN_NAME_TIME + " INTEGER not null default 0, "
				+ RecordsProviderContract.COLUMN_NAME_UPLOADED + " BOOLEAN not null default "
				+ 0 + ", "
				+ RecordsProviderContract.COLUMN_NAME_SUCCESSFUL + " BOOLEAN not null default "
				+ 0 + ", "
				+ RecordsProviderContract.COLUMN_NAME_RESULT_MSVPHR + " REAL not null default "
				+ -1 + ".0, "
				+ RecordsProviderContract.COLUMN_NAME_RESULT_PRESENTED
				+ " TEXT not null, "
				+ RecordsProviderContract.COLUMN_NAME_LOCATION + " TEXT not null, "
				+ RecordsProviderContract.COLUMN_NAME_LOCATION_DESCRIPTION + " TEXT not null, "
				+ RecordsProviderContract.COLUMN_NAME_CALIBRATED + " BOOLEAN not null default "
				+ 0 + ", "
				+ RecordsProviderContract.COLUMN_NAME_CAMERA_INDEX + " INTEGER not null default "
				+ 0 + ", "
				+ RecordsProviderContract.COLUMN_NAME_FRONT_FACING + " BOOLEAN not null default "
				+ 0 + ", "
				+ RecordsProviderContract.COLUMN_NAME_TYPE + " INTEGER not null default "
				+ 0 + ", "
				+ RecordsProviderContract.COLUMN_NAME_DATA + " TEXT not null, "
				+ RecordsProviderContract.COLUMN_NAME_METADATA + " TEXT);";
		private static final String SQL_RECORDS_TABLE_DELETE = "DROP TABLE IF EXISTS "
				+ RecordsProviderContract.TABLE_NAME;

		private RecordsDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		public static void deleteDatabase(Context context) {
			final String name = DATABASE_NAME;
			context.deleteDatabase(name);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(SQL_RECORDS_TABLE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Version 1 to 2 keeps rows and adds the nullable metadata column. Every other path
			// rebuilds an empty table.
			if (oldVersion == 1 && newVersion == 2) {
					db.execSQL("ALTER TABLE " + RecordsProviderContract.TABLE_NAME
									+ " ADD COLUMN " + RecordsProviderContract.COLUMN_NAME_METADATA + " STRING DEFAULT null");
			} else {
				Utilities.Log(" onUpgrade dropping database...");
				db.execSQL(SQL_RECORDS_TABLE_DELETE);
				onCreate(db);
			}
		}
	}	// End of internal helper class.

	protected RecordsDatabaseHelper mOpenHelper;

	/**
	 * Only builds the helper; the database file is opened on first access.
	 */
	synchronized public boolean onCreate() {
		mOpenHelper = new RecordsDatabaseHelper(getContext());
		return true;
	}

	public static final String QUERY_PARAMETER_LIMIT = "limit";
	/**
	 * Must equal RecordsProviderContract.TABLE_NAME so that CONTENT_URI matches the READINGS
	 * pattern.
	 */
	static final String BASE_NAME = "records";
	static final String URL = "content://" + AppConfig.get().AUTHORITY + "/" + BASE_NAME;
	private static final int READINGS = 1;
	private static final int READING_ID = 2;
	private static final int EXPORTED = 3;
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	// Projection used for the exported URI.
	private static final String[] EXPORTED_PROJECTION = new String[]{
			RecordsProviderContract._ID,
			RecordsProviderContract.COLUMN_NAME_TIME,
			RecordsProviderContract.COLUMN_NAME_RESULT_MSVPHR,
			RecordsProviderContract.COLUMN_NAME_DATA,
			RecordsProviderContract.COLUMN_NAME_SUCCESSFUL,
	};

	private static final SparseArray<String> sMimeTypes;

	static {
		sUriMatcher.addURI(AppConfig.get().AUTHORITY, BASE_NAME, READINGS);
		// "#" matches only digits, so the last path segment below is always numeric.
		sUriMatcher.addURI(AppConfig.get().AUTHORITY, BASE_NAME + "/#", READING_ID);
		// Must equal RecordsProviderContract.EXPORT_NAME.
		sUriMatcher.addURI(AppConfig.get().AUTHORITY, "exported", EXPORTED);

		sMimeTypes = new SparseArray<String>();
		sMimeTypes.put(READINGS, RecordsProviderContract.CONTENT_TYPE);
		sMimeTypes.put(READING_ID, RecordsProviderContract.CONTENT_ITEM_TYPE);
		sMimeTypes.put(EXPORTED, RecordsProviderContract.CONTENT_ITEM_TYPE);
	}

	@Override
	synchronized public Cursor query(
			Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Constructs a new query builder and sets its table name.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// Strict mode together with the projection map rejects exported queries that try to reach
		// unlisted columns.
		qb.setStrict(true);
		qb.setTables(RecordsProviderContract.TABLE_NAME);
		// An optional "limit" query parameter is passed straight through as the SQL LIMIT. The
		// exported URI overrides it.
		String queryLimit = uri.getQueryParameter(QUERY_PARAMETER_LIMIT);
		String sortOrderUse = sortOrder;
		String[] projectionUse = projection;

		/*
		 * Choose the projection and adjust the "where" clause based on URI
		 * pattern-matching.
		 */
		switch (sUriMatcher.match(uri)) {
			// Newest record by time, one row only, e.g. times 100 and 250 give the row with 250.
			case EXPORTED:
				queryLimit = "1";
				sortOrderUse = RecordsProviderContract.COLUMN_NAME_TIME + " DESC";
				projectionUse = EXPORTED_PROJECTION;
				qb.setProjectionMap(sExportedProjectionMap);
				break;
			case READINGS:
				break;
			case READING_ID:
				// Adds the record ID to the original query.
				qb.appendWhere(RecordsProviderContract._ID + "=" + uri.getLastPathSegment());
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Checked after the URI match, so unknown URIs still throw rather than returning null.
		if (mOpenHelper == null) {
			return null;
		}
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		Cursor cursor = qb.query(
				db, projectionUse, selection, selectionArgs,
				/* groupBy= */
				null,
				/* having= */
				null, sortOrderUse, queryLimit);

		// An empty table gives null, not an empty cursor, for the exported URI.
		if (sUriMatcher.match(uri) == EXPORTED) {
			if (cursor == null || cursor.getCount() < 1) {
				if (cursor != null) {
					cursor.close();
				}
				return null;
			}
			cursor.moveToFirst();

			// Decrypt
			Cryptor cryptor = new Cryptor(getContext(), AppConfig.get().ENCRYPTION_STRATEGY);
			long id;
			float value;
			long time;
			boolean success;
			Submission reading;

			id = cursor.getLong(cursor.getColumnIndex(RecordsProviderContract._ID));
			time = cursor.getLong(cursor.getColumnIndex(RecordsProviderContract.COLUMN_NAME_TIME));
			value = cursor.getFloat(cursor.getColumnIndex(RecordsProviderContract.COLUMN_NAME_RESULT_MSVPHR));
			success = (cursor.getShort(cursor.getColumnIndex(RecordsProviderContract.COLUMN_NAME_SUCCESSFUL)) == 1);
			String temp = cursor.getString(cursor.getColumnIndex(RecordsProviderContract.COLUMN_NAME_DATA));
			cursor.close();
			// Decryption takes the record time as an input, so time must be read before data.
			temp = cryptor.decrypt(temp, time);
			reading = new Submission(temp);
			boolean elevated;
			elevated = reading.getResult() != null
					&& reading.getResult().getResultPresented() == ResultPresented.ALARM;

			// -1 is the schema default for the result. A successful reading that never stored a
			// value is reported as 0.
			if (value == -1 && success) {
				value = 0;
			}
			MatrixCursor exportCursor = new MatrixCursor(new String[]{
					RecordsProviderContract._ID, RecordsProviderContract.COLUMN_NAME_TIME,
					RecordsProviderContract.COLUMN_NAME_RESULT_MSVPHR,
					RecordsProviderContract.COLUMN_NAME_SUCCESSFUL,
					"units",
					"elevated"
			});

			// Units are fixed text; "elevated" is true only when the decoded result is presented
			// as ALARM.
			exportCursor.addRow(new Object[]{
					id, time, value, success, "mSv/hr", elevated});
			exportCursor.setNotificationUri(getContext().getContentResolver(), uri);
			return exportCursor;
		} else {
			// Tell the cursor what uri to watch, so it knows when its source data changes
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			return cursor;
		}
	}

	/*
	 * This method should return the type of content provided for the given URI.
	 */
	@Override
	public synchronized String getType(Uri uri) {
		String type;
		try {
			// Unknown URIs give null here instead of throwing as query and insert do.
			switch (sUriMatcher.match(uri)) {
				case READINGS:
					type = RecordsProviderContract.CONTENT_TYPE;
					break;
				case READING_ID:
					type = RecordsProviderContract.CONTENT_ITEM_TYPE;
					break;
				case EXPORTED:
					type = RecordsProviderContract.CONTENT_ITEM_TYPE;
					break;
				default:
					type = null;
			}
		} catch (Exception x) {
			type = null;
		}
		return type;
	}

	/*
	 * A ContentResolver object in the current context can dispatch the
	 * insert request via insert(). It uses this to locate the
	 * ContentProvider as the target, then calls the target
	 * ContentProvider.insert() method to insert the data.
	 *
	 */
	@Override
	synchronized public Uri insert(Uri uri, ContentValues values) {
		// Validates the incoming URI. Only the full provider URI is allowed for inserts.
		final int uriType = sUriMatcher.match(uri);
		// Only READINGS accepts inserts; row and exported URIs throw.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		switch (uriType) {
			case READINGS:
				// The insert operation returns the row ID for the row being added. This is a
				// long value.
				long rowId = db.insert(RecordsProviderContract.TABLE_NAME, null, values);
				// If row ID is -1,insert() failed
				// Insertion failed.
				if (rowId < 0) {
					Utilities.Log("Failed to insert row into " + uri);
					Utilities.LogExtended(values.toString());
					// db.insert reports failure as -1 rather than throwing, so this turns it into
					// an exception.
					throw new SQLException("Failed to insert row into " + uri);
				}


				// Insertion was successful.
				getContext().getContentResolver().notifyChange(uri, null);
				// Returns the URI pointing to the new row of data.
				return Uri.parse(URL + "/" + rowId);
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	/**
	 * Inserts each value separately with no transaction. One change notification is sent only when
	 * the array is non-empty.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		// Validates the incoming URI. Only the full provider URI is allowed for inserts.
		int recordCount = values.length;
		final int uriType = sUriMatcher.match(uri);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		switch (uriType) {
			case READINGS:
				for (ContentValues value : values) {
					db.insert(RecordsProviderContract.TABLE_NAME, null, value);
				}
				if (recordCount > 0)
					getContext().getContentResolver().notifyChange(uri, null);
				// Returns the number of values passed in
				return recordCount;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	@Override
	synchronized public int delete(Uri uri, String where, String[] whereArgs) {
		// Open a read / write database to support the transaction.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// If this is a row URI, limits the deletion to the specified row.
		int uriType = sUriMatcher.match(uri);
		Utilities.Log("Deleting " + uri);
		int deleteCount;
		switch (uriType) {
			case READINGS:
				// Deletes the rows matching the selection
				deleteCount = db.delete(RecordsProviderContract.TABLE_NAME, where, whereArgs);
				break;
			case READING_ID:
				// Limits deletion to a specific reading
				long id = ContentUris.parseId(uri);
				String idDeleteWhere = RecordsProviderContract._ID + " = " + id;
				deleteCount = db.delete(RecordsProviderContract.TABLE_NAME,
						DatabaseUtils.concatenateWhere(idDeleteWhere, where), whereArgs);
				break;
			default:
				// If the incoming pattern is invalid, throws an exception.
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Notifies observers if any rows were deleted
		if (deleteCount > 0)
			getContext().getContentResolver().notifyChange(uri, null);
		return deleteCount;
	}

	@Override
	synchronized public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		// Open a read / write database to support the transaction.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// If this is a row URI, limits the update to the specified record
		int uriType = sUriMatcher.match(uri);
		int updateCount;
		switch (uriType) {
			case READINGS:
				// Updates the rows matching the selection
				updateCount = db.update(RecordsProviderContract.TABLE_NAME, values, where, whereArgs);
				break;
			case READING_ID:
				// Limits update to a specific reading ID
				long id = ContentUris.parseId(uri);
				// Same rule as delete: the id clause is ANDed with the caller's where.
				String idUpdateWhere = RecordsProviderContract._ID + " = " + id;
				updateCount = db.update(RecordsProviderContract.TABLE_NAME, values,
						DatabaseUtils.concatenateWhere(idUpdateWhere, where), whereArgs);
				break;
			default:
				// If the incoming pattern is invalid, throws an exception.
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Notifies observers if any rows were updated
		if (updateCount > 0)
			getContext().getContentResolver().notifyChange(uri, null);
		return updateCount;
	}

	/**
	 * Closes first so the file is not open during deletion. A new helper then lets the next access
	 * recreate the table through onCreate.
	 */
	private void deleteDatabase() {
		mOpenHelper.close();
		Context context = getContext();
		if (context != null) {
			RecordsDatabaseHelper.deleteDatabase(getContext());
			mOpenHelper = new RecordsDatabaseHelper(getContext());
		}
	}

	/**
	 * Returns null when no row matches or the stored metadata is null.
	 */
	public static String getMetadataByRecordId(Context context, long id) {
		Uri uri = ContentUris.withAppendedId(Uri.parse(URL), id);

		String[] projection = new String[]{
				RecordsProviderContract.COLUMN_NAME_METADATA
		};
		// Repeats the id already in the URI. Both the URI and the selection must agree for a row
		// to match.
		String selection = RecordsProviderContract._ID + "=?";
		String[] selectionArgs = { String.valueOf(id) };

		String result = null;
		Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					result = cursor.getString(cursor.getColumnIndex(
							RecordsProviderContract.COLUMN_NAME_METADATA));
				}
			} finally {
				cursor.close();
			}
		}
		return result;
	}
}
