/*
 * Displays one stored measurement record, loaded by id from the records content provider, as a
 * result donut fragment with optional drill-down views. onCreate builds the title from the reading
 * time, a camera description and the fragments: a ResultMoreFragment always, and a
 * RealTimeFragment only for rapid-fire, wake-and-take rapid-fire or accumulate readings. Buttons
 * swap these into the same container on the back stack. The menu deletes the record after
 * confirmation, or shares a text message filled with a reverse-geocoded place, the mode dose rate
 * and the device model.
 */
package com.alteno.gammapixapp.activity;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alteno.AppConfig;
import com.alteno.gammapix.AutomaticErrorReporting;
import com.alteno.gammapix.GeoCoord;
import com.alteno.gammapix.RadiationUnit;
import com.alteno.gammapix.Record;
import com.alteno.gammapix.RecordsProviderContract;
import com.alteno.gammapix.Settings;
import com.alteno.gammapix.UIStateFactory;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapixapp.R;
import com.alteno.gammapixapp.fragment.RealTimeFragment;
import com.alteno.gammapixapp.fragment.ResultDonutFragment;
import com.alteno.gammapixapp.fragment.ResultMoreFragment;
import com.alteno.magnesium.ExperimentalE;
import com.alteno.magnesium.ReadingType;
import com.alteno.magnesium.Result;
import com.alteno.magnesium.ResultPresented;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordActivity extends FragmentActivity
{
	public static final String KEY_RECORD_ID = "com.alteno.gammapix.recordId";
	public static final String KEY_RECORD_VIEWED_LATER = "com.alteno.gammapix.recordViewedLater";


	/**
	 * Set only when the record has a result. shareString adds a place name from it and skips
	 * geocoding while it is null.
	 */
	private GeoCoord mLocation;
	/**
	 * The record id from the intent, used both to load the record and to build the delete URI; it
	 * stays 0 when there are no extras.
	 */
	private long mPosition;

	/**
	 * mRadiationUnit and mRadiationMode feed the share text. The unit is read only when a record
	 * loads, and the mode stays 0 when the record has no result.
	 */
	private RadiationUnit mRadiationUnit;
	private float mRadiationMode;
	/**
	 * Built in onCreate but shown only when a button swaps them in; null means that drill-down is
	 * not available.
	 */
	private ResultMoreFragment mResultMoreFragment = null;
	private RealTimeFragment mRealTimeFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		setTitle(getResources().getString(R.string.tab_records));
		// Without extras nothing is loaded: the title stays generic, and neither the background
		// nor the up arrow is set.
		if (bundle != null)
		{
			mPosition = bundle.getLong(KEY_RECORD_ID);
			boolean recordViewedLater = bundle.getBoolean(KEY_RECORD_VIEWED_LATER);

			Record record = getRecord(mPosition);
			if (record != null)
			{
				Date date = new Date(record.getTimeOfReading_mSec());
				// The title joins the locale's medium date and time formats for the reading's
				// timestamp in milliseconds.
				setTitle(DateFormat.getMediumDateFormat(this).format(date) + " " + DateFormat.getTimeFormat(this).format(date));

				// setup camera description data
				StringBuilder cameraDescription = new StringBuilder();
				// A camera index of -1 or below marks a simulated reading. Real indices are shown
				// counting from one, so index 0 is displayed as 1, followed by the front or rear
				// label.
				if (record.getCameraIndex() > -1)
				{
					cameraDescription.append(getString(R.string.camera));
					cameraDescription.append(" ");
					cameraDescription.append(String.format(Locale.getDefault(), "%d", record.getCameraIndex() + 1));
					cameraDescription.append(" ");
					cameraDescription.append(getString(record.isFrontFacing() ? R.string.camera_front_facing : R.string.camera_rear_facing));
				}
				else
				{
					cameraDescription.append("Simulation");
				}

				mRadiationUnit = Settings.getRadiationUnits(this);
				Result result = record.getResults();
				String locationDescription = record.getLocationDescription();
				if (result != null)
				{
					mRadiationMode = (float) result.getRadiationMode();
					ResultPresented resultPresented = result.getResultPresented();
					Utilities.LogDetailed("RecordActivity", "onCreate", "result presented: " + resultPresented.toString());

					// - capture the location to use when sharing this record with others
					mLocation = record.getLocation();

					boolean isCalibrated = record.isCalibrated();
					ReadingType readingType = record.getReadingType();
					// A BAD_MOMENTS result gets no fragment at all, leaving only the title and
					// background.
					if (resultPresented != ResultPresented.BAD_MOMENTS)
					{
						ResultDonutFragment resultDonutFragment = new ResultDonutFragment();
						resultDonutFragment.setResult(result, isCalibrated, recordViewedLater);
						resultDonutFragment.setRadiationUnit(mRadiationUnit);
						resultDonutFragment.setLocationString(locationDescription);

						// The same three reading types decide both the donut's mode and whether a
						// real-time drill-down exists.
						if (readingType == ReadingType.RAPID_FIRE || readingType == ReadingType.WAKE_AND_TAKE_RAPID_FIRE || readingType == ReadingType.ACCUMULATE)
							resultDonutFragment.setAsRealtime();
						else
							resultDonutFragment.setAsDetect();

						mResultMoreFragment = new ResultMoreFragment();
						mResultMoreFragment.setResult(result, isCalibrated, recordViewedLater);
						mResultMoreFragment.setType(readingType);
						mResultMoreFragment.setCameraDescription(cameraDescription.toString());

						if (readingType == ReadingType.RAPID_FIRE || readingType == ReadingType.WAKE_AND_TAKE_RAPID_FIRE || readingType == ReadingType.ACCUMULATE)
						{
							mRealTimeFragment = new RealTimeFragment();
							Bundle args = new Bundle();
							// The fragment receives the record id under the same key the activity
							// reads from its own extras.
							args.putLong(KEY_RECORD_ID, mPosition);
							mRealTimeFragment.setArguments(args);

							mRealTimeFragment.setRealTimeResults(record.getRealTimeResults());
							mRealTimeFragment.setResult(result, isCalibrated, recordViewedLater);
							mRealTimeFragment.setAsFinished();
							mRealTimeFragment.setTitle(cameraDescription.toString());
						}

						// In cargo or radon configurations, field1 of the submission's
						// experimental data may hold JSON vehicle data. Malformed JSON is ignored
						// and the donut is shown without it.
						if (AppConfig.get().CARGO_MODE || AppConfig.get().RADON_MODE) {
							ExperimentalE experimentalE = record.getSubmission().getExperimental();

							if (experimentalE != null) {
								try {
									String jsonField1 = experimentalE.getField1();
									if (jsonField1 != null) {
										JSONObject data = new JSONObject(jsonField1);
										resultDonutFragment.setVehicleData(data);
									}
								} catch (JSONException e) {

								}

							}
						}


						// The donut is committed without a back-stack entry, so it is the base
						// view that Back returns to after a drill-down.
						getSupportFragmentManager()
								.beginTransaction()
								.replace(R.id.recordRelativeLayout, resultDonutFragment)
								.commit();
					}
				}
			}

			View scrollView = findViewById(R.id.recordRelativeLayout);
			scrollView.setBackgroundResource(R.drawable.background_records);

			if (getActionBar() != null)
				getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Queries the single-record URI for the id and builds a Record from the first row. It returns
	 * null when the cursor is null or empty, or when the Record constructor throws; that error is
	 * reported. A non-null cursor is closed whatever the constructor does.
	 */
	private Record getRecord(long recordId)
	{
		Uri uri = ContentUris.withAppendedId(RecordsProviderContract.CONTENT_ID_URI_BASE, recordId);
		Cursor cursor = getContentResolver().query(uri, Record.PROJECTION, null, null, null);
		Record returnRecord = null;

		if (cursor != null)
		{
			if (cursor.getCount() > 0)
			{
				cursor.moveToPosition(0);
				try
				{
					returnRecord = new Record(this, cursor);
				}
				catch (Exception e)
				{
					AutomaticErrorReporting.reportError(e);
				}
			}
			cursor.close();
		}
		return returnRecord;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		UIStateFactory.getInstance().deactivate();

		Intent intent = new Intent("com.alteno.gammapix.GammaPixActivity.onActivityClosed");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		UIStateFactory.getInstance().activate();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.record, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		switch (id)
		{
			case R.id.menu_item_delete:
				deleteRecord();
				return true;
			case R.id.menu_item_share:
				shareRecord();
				return true;
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void deleteRecord()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.caption_delete);
		builder.setMessage(R.string.instructions_delete_record);
		builder.setNegativeButton(R.string.button_no, null);
		// Yes deletes the record by the same id and closes the screen; No only dismisses the
		// dialog.
		builder.setPositiveButton(R.string.button_yes, (dialog, which) ->
		{
			Uri uri = ContentUris.withAppendedId(RecordsProviderContract.CONTENT_ID_URI_BASE, mPosition);
			getContentResolver().delete(uri, null, null);
			finish();
		});
		builder.create().show();
	}

	private void shareRecord()
	{
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, shareString());
		sendIntent.setType("text/plain");
		startActivity(sendIntent);
	}

	/**
	 * Starts from the plain template and switches to the location template only when geocoding
	 * yields a locality or an admin area. For example, locality Springfield with admin area
	 * Ontario gives "Springfield, Ontario"; a null locality gives just "Ontario"; a null admin
	 * area gives just "Springfield". Any geocoder exception keeps the plain message.
	 */
	private String shareString()
	{
		String shareMessage = getResources().getString(R.string.share_message);

		if (mLocation != null)
		{
			try
			{
				Geocoder geoCoder = new Geocoder(RecordActivity.this);
				List<Address> addresses = geoCoder.getFromLocation(mLocation.latitude, mLocation.longitude, 1);
				if (addresses != null && addresses.size() > 0)
				{
					Address first = addresses.get(0);
					String address = first.getLocality() != null ? first.getLocality() : "";
					if (first.getAdminArea() != null)
						address = address.isEmpty() ? first.getAdminArea() : address + ", " + first.getAdminArea();
					if (address != null && !address.isEmpty())
					{
						shareMessage = getResources().getString(R.string.share_message_with_location);
						shareMessage = shareMessage.replace("***location***", address);
					}
				}
			}
			catch (Exception e)
			{
				// just leave it as defaults
			}
		}

		// The radiation and device placeholders are replaced in whichever template was chosen; a
		// template without a placeholder is left unchanged by replace.
		String radmonStr = Utilities.doseRateText(this, mRadiationMode, mRadiationUnit);
		String deviceStr = Build.MODEL;
		shareMessage = shareMessage.replace("***radiation***", radmonStr);
		shareMessage = shareMessage.replace("***device***", deviceStr);
		return shareMessage;
	}

	/**
	 * The donut's more-info button opens the real-time view when the reading has one, and
	 * otherwise falls through to the results detail.
	 */
	public void buttonMoreInfoDonutScreen(View view)
	{
		if (mRealTimeFragment != null)
		{
			getSupportFragmentManager()
					.beginTransaction()
					.addToBackStack(null)
					.replace(R.id.recordRelativeLayout, mRealTimeFragment)
					.commit();
		}
		else
		{
			buttonLearnMore(view);
		}
	}

	public void buttonLearnMore(View view)
	{
		// Nothing happens when the record produced no detail fragment, for example for a
		// BAD_MOMENTS result.
		if (mResultMoreFragment != null)
		{
			getSupportFragmentManager()
					.beginTransaction()
					.addToBackStack(null)
					.replace(R.id.recordRelativeLayout, mResultMoreFragment)
					.commit();
		}
	}

	public void buttonBack(View view)
	{
		// Delegates to the system Back handling, which pops a drill-down off the back stack or
		// finishes the screen when only the donut remains.
		onBackPressed();
	}

	public void buttonDismiss(View view)
	{
		finish();
	}
}
