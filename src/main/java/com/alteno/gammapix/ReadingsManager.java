/*
 * Turns readings, reference readings and failures into Submission JSON and stores each as one
 * RecordsProvider row, encrypting the location, description and data columns with the row's time.
 * The three add methods share one path: createSubmission builds the JSON, createValues fills the
 * columns, and insert writes the row. uploadFromDatabase later reads back the rows still marked
 * not uploaded, decrypts them and joins them into one JSON array. It posts them through
 * exchangeJsonWithServer and marks them uploaded only when the reply's status field is 200.
 * uploadConsent uses the same exchange to send the privacy choices.
 */
package com.alteno.gammapix;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.util.Pair;

import com.alteno.AppConfig;
import com.alteno.gammapix.camera.CameraSettingsInfo;
import com.alteno.gammapix.location.LocationJsons;
import com.alteno.gammapix.location.LocationListener;
import com.alteno.gammapix.reading.ReadingRequest;
import com.alteno.magnesium.App;
import com.alteno.magnesium.Consent;
import com.alteno.magnesium.Device;
import com.alteno.magnesium.ExperimentalE;
import com.alteno.magnesium.Failure;
import com.alteno.magnesium.FailureMode;
import com.alteno.magnesium.ReadingControl;
import com.alteno.magnesium.ReadingType;
import com.alteno.magnesium.Reference;
import com.alteno.magnesium.Result;
import com.alteno.magnesium.Sensors;
import com.alteno.magnesium.Submission;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores readings, references and failures as rows of RecordsProvider, encrypted as Record reads
 * them back, and sends them and the privacy consent to the upload server.
 */
public final class ReadingsManager {
    /** Source name of the dose rate sensor in a submission's sensors: this app's own reading. */
    private static final String DOSE_RATE_SOURCE = "app";
    /** An upload takes no more submissions once its text is this long. */
    private static final int MAX_UPLOAD_LENGTH = 524288;

    /**
     * Only static methods are used, so the class is never instantiated.
     */
    private ReadingsManager() {
    }

    /**
     * Stores a finished reading and returns its row id, or -1 when it could not be stored.
     */
    public static long addRecord(Context context, Result result, ArrayList<Result> realTimeResults,
                                 ReadingRequest request, LocationListener locationListener,
                                 SensorsListener sensorsListener, boolean calibrated) {
        // This one LocationJsons feeds both the submission JSON and the encrypted location columns
        // of the row.
        LocationJsons location = new LocationJsons(locationListener);
        // Cargo inspections and radon sessions keep the details entered for them with the record:
        // in its metadata column and, where RecordActivity reads them, in experimental field1.
        String metadata = AppConfig.get().CARGO_MODE ? Settings.getCargoInspectionMetadata(context)
                : AppConfig.get().RADON_MODE ? Settings.getRadonMetadata(context) : null;
        // The failure and reference are null, so the row counts as successful; the experimental
        // block is added only when cargo or radon metadata exists.
        Submission submission = createSubmission(context, result, null, null, realTimeResults,
                request, location, sensorsListener,
                metadata != null ? new ExperimentalE(null, metadata, null, null, null) : null);
        ContentValues values = createValues(context, submission, request, location);
        // RecordLabel reads this column back as a float to choose the map pin level and the dose
        // rate text.
        values.put(RecordsProviderContract.COLUMN_NAME_RESULT_MSVPHR, result.getRadiationMode());
        // This replaces the empty placeholder createValues put in, because ContentValues.put
        // overwrites an existing key.
        values.put(RecordsProviderContract.COLUMN_NAME_RESULT_PRESENTED, String.valueOf(result.getResultPresented()));
        values.put(RecordsProviderContract.COLUMN_NAME_CALIBRATED, calibrated);
        values.put(RecordsProviderContract.COLUMN_NAME_METADATA, metadata);
        // A failed insert gives -1 here instead of throwing.
        return insert(context, values);
    }

    /**
     * Stores a reference reading; only the common columns are set, so its presented result stays
     * empty and the calibrated and metadata columns are not set. The new row id is discarded.
     */
    public static void addReference(Context context, Reference reference, ReadingRequest request,
                                    LocationListener locationListener, SensorsListener sensorsListener) {
        LocationJsons location = new LocationJsons(locationListener);
        Submission submission = createSubmission(context, null, null, reference, null, request,
                location, sensorsListener, null);
        insert(context, createValues(context, submission, request, location));
    }

    /**
     * Because the failure is non-null, createValues marks this row unsuccessful, which makes it
     * one of the rows CLEAN_FAILURES_ON_UPLOAD removes once uploaded.
     */
    public static void addFailure(Context context, Failure failure, ReadingRequest request,
                                  LocationListener locationListener, SensorsListener sensorsListener) {
        LocationJsons location = new LocationJsons(locationListener);
        Submission submission = createSubmission(context, null, failure, null, null, request,
                location, sensorsListener, null);
        insert(context, createValues(context, submission, request, location));
    }

    /**
     * Stores a failure the app itself detected; the message is kept as {"message": text}. The
     * request may be null.
     */
    public static void sendFailureResults(Context context, FailureMode failureMode, String message,
                                          ReadingRequest request) {
        // If put throws, the error is reported and the failure is still stored, with whatever the
        // message object holds.
        JSONObject failureMessage = new JSONObject();
        try {
            failureMessage.put("message", message);
        } catch (JSONException e) {
            AutomaticErrorReporting.reportError(e);
        }
        // No sensors listener is passed, so the submission has no sensors block. With a null
        // request the type is UNKNOWN, the camera index is -1, and sharing falls back to the
        // data-sharing setting.
        addFailure(context, new Failure(null, failureMode, failureMessage, null), request, null, null);
    }

    /**
     * Sends the rows not yet uploaded as one JSON array of submissions and marks them uploaded
     * when the server answers with status 200.
     */
    public static synchronized void uploadFromDatabase(Context context) {
        // The method is synchronized on the class, so two calls cannot read the same unsent rows
        // and post them twice.
        ContentResolver resolver = context.getContentResolver();
        Cryptor cryptor = new Cryptor(context, AppConfig.get().ENCRYPTION_STRATEGY);
        ArrayList<Long> ids = new ArrayList<>();
        StringBuilder builder = new StringBuilder();

        // Selects only rows whose uploaded flag is stored as 0; rows saved while sharing was off
        // were already written as uploaded and never appear here.
        Cursor cursor = resolver.query(RecordsProviderContract.CONTENT_URI,
                new String[]{RecordsProviderContract._ID, RecordsProviderContract.COLUMN_NAME_TIME,
                        RecordsProviderContract.COLUMN_NAME_DATA},
                RecordsProviderContract.COLUMN_NAME_UPLOADED + "=?", new String[]{"0"}, null);
        // A null cursor means nothing can be read, so no request is made.
        if (cursor == null) {
            return;
        }
        try {
            // The length is checked before each row, so the last submission added can push the
            // text past the limit. For example, 524000 characters plus a 2000-character submission
            // gives about 526001. Rows left over wait for the next call.
            while (builder.length() < MAX_UPLOAD_LENGTH && cursor.moveToNext()) {
                try {
                    long time = cursor.getLong(cursor.getColumnIndex(RecordsProviderContract.COLUMN_NAME_TIME));
                    // Decrypts with the row's own time, the same value createValues encrypted
                    // with. Rows whose data decrypts to null are skipped and stay unuploaded.
                    String data = cryptor.decrypt(cursor.getString(cursor.getColumnIndex(RecordsProviderContract.COLUMN_NAME_DATA)), time);
                    if (data != null) {
                        // The stored JSON is parsed into a Submission and written out again before
                        // it is sent.
                        String submission = new Submission(data).generate();
                        // The first submission opens the array with "[" and each later one is
                        // preceded by a comma.
                        builder.append(builder.length() == 0 ? "[" : ",").append(submission);
                        // The id is recorded only after its submission is appended, so the ids
                        // always match the payload.
                        ids.add(cursor.getLong(cursor.getColumnIndex(RecordsProviderContract._ID)));
                    }
                } catch (Exception e) {
                    AutomaticErrorReporting.reportError(e);
                }
            }
        } finally {
            cursor.close();
        }

        // No readable rows means no request is sent, and no lone "]" is ever appended.
        if (ids.isEmpty()) {
            return;
        }
        builder.append("]");

        try {
            // The target is the upload URL setting, then "/", then UPLOAD_PATH; packagePayload
            // wraps the array into the posted form fields.
            JSONObject response = exchangeJsonWithServer(context,
                    Settings.getUploadUrl(context) + "/" + AppConfig.get().UPLOAD_PATH,
                    Utilities.packagePayload(context, builder.toString()));
            // The response is null after any transport error or non-200 HTTP status. optInt gives
            // 0 when the field is missing, so a reply without "status": 200 leaves every row
            // unuploaded for a later retry.
            if (response != null && response.optInt("status") == 200) {
                ContentValues uploaded = new ContentValues();
                uploaded.put(RecordsProviderContract.COLUMN_NAME_UPLOADED, true);
                // Each row is marked separately by its id URI.
                for (long id : ids) {
                    resolver.update(ContentUris.withAppendedId(RecordsProviderContract.CONTENT_URI, id), uploaded, null, null);
                }
                // Deletes unsuccessful rows that are marked uploaded. That also takes the failures
                // stored as uploaded because sharing was off, even though they were never sent.
                if (AppConfig.get().CLEAN_FAILURES_ON_UPLOAD) {
                    resolver.delete(RecordsProviderContract.CONTENT_URI,
                            RecordsProviderContract.COLUMN_NAME_SUCCESSFUL + "=? AND "
                                    + RecordsProviderContract.COLUMN_NAME_UPLOADED + "=?",
                            new String[]{"0", "1"});
                }
            } else {
                // The rows keep uploaded = 0, so the next call sends them again.
                Utilities.Log("uploadFromDatabase: upload not accepted " + response);
            }
        } catch (Exception e) {
            AutomaticErrorReporting.reportError(e);
        }
    }

    /**
     * Sends the stored privacy choices, in a one-element array, to the submissions path. A consent
     * id is made the first time.
     */
    public static void uploadConsent(Context context) {
        try {
            // The consent id is created before first use, so this consent and later ReadingControl
            // blocks, which carry getConsentUid, share one id.
            if (Settings.getConsentUid(context).isEmpty()) {
                Settings.generateConsentUid(context);
            }
            JSONObject choices = new JSONObject();
            choices.put("acceptedEula", Settings.hasAcceptedEula(context));
            choices.put("bugReporting", Settings.isBugReportingEnabled(context));
            choices.put("personalizedAds", Settings.isUsingPersonalizedAds(context));
            choices.put("shareData", Settings.isSharingData(context));

            // The same instant is passed for both timestamps of the consent.
            OffsetDateTime now = OffsetDateTime.now();
            // Camera index -1: a consent is not tied to any camera.
            Consent consent = new Consent(getApp(), getDevice(context, -1), now, now, choices,
                    Settings.getConsentUid(context));
            // Sent as a one-element array, the same shape the submissions upload uses.
            JSONObject response = exchangeJsonWithServer(context,
                    Settings.getUploadUrl(context) + "/" + AppConfig.get().UPLOAD_PATH,
                    Utilities.packagePayload(context, "[" + consent.generate() + "]"));
            // The reply is only logged; nothing records whether the consent was accepted, so a
            // failed send is not retried here.
            Utilities.Log("uploadConsent response: " + response);
        } catch (Exception e) {
            AutomaticErrorReporting.reportError(e);
        }
    }

    /**
     * The camera index is sent as text; -1 marks a submission with no camera.
     */
    public static Device getDevice(Context context, int cameraIndex) {
        return new Device(AppConfig.get().MANUFACTURER, AppConfig.get().MODEL,
                Utilities.getDeviceId(context), Integer.toString(cameraIndex));
    }

    /**
     * Posts the packed fields as a form and returns the reply parsed as a JSON object, or null
     * when the exchange fails or the status is not 200.
     */
    public static JSONObject exchangeJsonWithServer(Context context, String url,
                                                    List<Pair<String, String>> postPackage) {
        // The Wi-Fi lock is held for the whole exchange and released in finally, whether the
        // exchange returns normally or fails.
        Locks locks = new Locks(context);
        HttpURLConnection urlConnection = null;

        try {
            // The form body is encoded before the lock is taken, so its exact byte length is known
            // for the fixed-length mode below.
            byte[] body = Utilities.getPostDataString(postPackage).getBytes(StandardCharsets.UTF_8);
            locks.acquireWifiLock();

            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each give up after 15000 ms; the timeout exception is caught
            // below and gives null.
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            // With a fixed length, the body is streamed with a Content-Length header of
            // body.length instead of being buffered in full.
            urlConnection.setFixedLengthStreamingMode(body.length);

            OutputStream outputStream = urlConnection.getOutputStream();
            outputStream.write(body);
            outputStream.close();

            int status = urlConnection.getResponseCode();
            Utilities.LogDetailed("ReadingsManager", "exchangeJsonWithServer", url + " status: " + status);
            // A non-200 status returns null without reading the body; finally still disconnects
            // and releases the lock.
            if (status != HttpURLConnection.HTTP_OK) {
                return null;
            }

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Line breaks are restored so the parsed text matches what the server sent, apart
                // from the line endings.
                sb.append(line).append("\n");
            }
            reader.close();

            // A body that is not one JSON object throws JSONException, which the catch turns into
            // null.
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            Utilities.LogException("exchangeJsonWithServer", e);
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            locks.releaseWifiLock();
        }
    }

    private static App getApp() {
        return new App(BuildConfig.BY, BuildConfig.DATE, BuildConfig.VERSION_CODE,
                AppConfig.get().APP_VERSION_NAME, AppConfig.get().APP_VARIANT,
                Build.VERSION.RELEASE, "Android");
    }

    /**
     * Callers pass exactly one of result, failure or reference; the other two are null.
     */
    private static Submission createSubmission(Context context, Result result, Failure failure,
                                               Reference reference, ArrayList<Result> realTimeResults,
                                               ReadingRequest request, LocationJsons location,
                                               SensorsListener sensorsListener, ExperimentalE experimental) {
        // Without a request, the type is UNKNOWN and the camera index is -1, matching what
        // createValues stores.
        ReadingType readingType = request != null ? request.getReadingType() : ReadingType.UNKNOWN;
        int cameraIndex = request != null && request.getCameraInfo() != null
                ? request.getCameraInfo().getCameraId() : -1;
        // Carries the device name, group id, push registration id and consent id, so that the
        // server can tie submissions to one installation.
        ReadingControl readingControl = new ReadingControl(readingType, null, null, Integer.MIN_VALUE,
                Settings.getDeviceName(context), Settings.getGroupId(context),
                GcmClient.getRegistrationId(context), Settings.getConsentUid(context));

        // The time of reading is now; createValues derives the row time and the encryption
        // parameter from it.
        return new Submission(getApp(), getDevice(context, cameraIndex), result,
                getSensors(context, result, sensorsListener), failure, location.getLocation(),
                location.getDegradedLocation(), OffsetDateTime.now(), null, reference, readingControl,
                realTimeResults, Submission.JSON_VERSION, Submission.JSON_VERSION, experimental);
    }

    /** Null without a listener; the dose rate sensor comes from the result, if any. */
    private static Sensors getSensors(Context context, Result result, SensorsListener listener) {
        // Without a listener, the submission has no sensors block at all.
        if (listener == null) {
            return null;
        }
        // NaN and null fill the readings this app does not take; the dose rate sensor is present
        // only when there is a result.
        return new Sensors(null, Double.NaN, Double.NaN, listener.getPressureMillibars(),
                listener.getAmbientTemperatureCelsius(), listener.getHumidityPercent(),
                listener.getLightIx(), listener.getAccelerometerMetersPerSecondSquared(),
                listener.getGravityMetersPerSecondSquared(), listener.getMagneticFieldMicroTeslas(),
                listener.getOrientation(), listener.getProximityCentimeters(), SystemClock.uptimeMillis(),
                Double.NaN, Double.NaN, null, Utilities.getBatteryPercentage(context),
                result != null ? result.getDoseRateSensor(DOSE_RATE_SOURCE) : null);
    }

    /**
     * The columns every row has. Location, description and data are encrypted with the record
     * time, as Record decrypts them. A row the user chose not to share is stored as uploaded, so
     * it is never sent.
     */
    private static ContentValues createValues(Context context, Submission submission,
                                              ReadingRequest request, LocationJsons location) {
        Cryptor cryptor = new Cryptor(context, AppConfig.get().ENCRYPTION_STRATEGY);
        // Epoch milliseconds of the submission time. This is both the TIME column and the value
        // that encryption and decryption must share; changing one without the other breaks the
        // decryption.
        long time = submission.getTimeOfReading().toInstant().toEpochMilli();
        CameraSettingsInfo cameraInfo = request != null ? request.getCameraInfo() : null;
        // The request's own sharing choice wins; with no request, the global data-sharing setting
        // decides.
        boolean sharing = request != null ? request.isSharingResult() : Settings.isSharingData(context);

        ContentValues values = new ContentValues();
        values.put(RecordsProviderContract.COLUMN_NAME_TIME, time);
        // Unshared rows are written as already uploaded, so the upload query never selects them.
        values.put(RecordsProviderContract.COLUMN_NAME_UPLOADED, !sharing);
        // A row counts as successful exactly when its submission has no failure.
        values.put(RecordsProviderContract.COLUMN_NAME_SUCCESSFUL, submission.getFailure() == null);
        // A placeholder that addRecord overwrites with the real presented result.
        values.put(RecordsProviderContract.COLUMN_NAME_RESULT_PRESENTED, "");
        values.put(RecordsProviderContract.COLUMN_NAME_LOCATION, cryptor.encrypt(location.getLocationString(), time));
        values.put(RecordsProviderContract.COLUMN_NAME_LOCATION_DESCRIPTION, cryptor.encrypt(location.getLocationDescription(), time));
        values.put(RecordsProviderContract.COLUMN_NAME_CAMERA_INDEX, cameraInfo != null ? cameraInfo.getCameraId() : -1);
        values.put(RecordsProviderContract.COLUMN_NAME_FRONT_FACING, cameraInfo != null && cameraInfo.isFrontFacing());
        values.put(RecordsProviderContract.COLUMN_NAME_TYPE, submission.getReadingControl().getReadingType().toID());
        // The whole submission JSON is stored encrypted; uploadFromDatabase reads it back from
        // this column.
        values.put(RecordsProviderContract.COLUMN_NAME_DATA, cryptor.encrypt(submission.generate(), time));
        return values;
    }

    /** Returns the new row's id, or -1 when the insert fails. */
    private static long insert(Context context, ContentValues values) {
        try {
            // If insert returns null or a URI without a numeric last segment, parseId throws, and
            // that case also ends in -1.
            return ContentUris.parseId(context.getContentResolver().insert(RecordsProviderContract.CONTENT_URI, values));
        } catch (Exception e) {
            AutomaticErrorReporting.reportError(e);
            return -1;
        }
    }
}
