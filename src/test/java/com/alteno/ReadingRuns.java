package com.alteno;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.camera2.CameraCharacteristics;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.Size;

import com.alteno.gammapix.GammaPixService;
import com.alteno.gammapix.camera.CameraManager;
import com.alteno.gammapix.Record;
import com.alteno.gammapix.RecordsProviderContract;
import com.alteno.gammapix.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the reading tests: permissions, cameras, GPS fixes, the service as Android starts and binds it, records. */
public final class ReadingRuns
{
    private ReadingRuns()
    {
    }

    public static void grantPermissions(Application app)
    {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** The system's permission dialog answers through dispatchActivityResult, as on a device. */
    public static void answerPermissionRequest(Activity activity, ShadowActivity.PermissionsRequest request, int result)
    {
        if (result == PackageManager.PERMISSION_GRANTED)
        {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, data);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** What onboarding's Accept stores: the EULA accepted and onboarding done. */
    public static void acceptEula(Application app)
    {
        Settings.setHasAcceptedEula(app, true);
        Settings.setShowOnboarding(app, false);
        Settings.disableEula(app);
    }

    /** Gives the phone a camera facing that way, with a JPEG size. */
    public static void addCamera(Context context, String id, int facing)
    {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21 /* HAL_PIXEL_FORMAT_BLOB, what JPEG is listed as */, new Size(640, 480)).build());
        shadowOf((android.hardware.camera2.CameraManager) context.getSystemService(Context.CAMERA_SERVICE))
                .addCamera(id, characteristics);
    }

    /** Gives the phone rear cameras "0", "1"… and lets the app list them, as its first screen does. */
    public static void addCameras(Application app, int count)
    {
        for (int id = 0; id < count; id++)
        {
            addCamera(app, Integer.toString(id), CameraCharacteristics.LENS_FACING_BACK);
        }
        CameraManager.getCameraHardwareInfo(app);
    }

    /** A fresh GPS fix at that place, 5 m accurate. */
    public static Location gpsFix(double latitude, double longitude)
    {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /** Creates and starts the service with the given source, and lets a later bindService reach it. */
    public static GammaPixService startService(Application app, int source)
    {
        Intent intent = new Intent(app, GammaPixService.class).putExtra(GammaPixService.SOURCE_INTENT_KEY, source);
        return MainScreen.createBindableService(intent).startCommand(0, 1).get();
    }

    /** The stored records in the order they were stored, read back as the app reads them. */
    public static List<Record> records(Context context)
    {
        List<Record> records = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(RecordsProviderContract.CONTENT_URI,
                Record.PROJECTION, null, null, RecordsProviderContract._ID + " ASC"))
        {
            while (cursor != null && cursor.moveToNext())
            {
                records.add(new Record(context, cursor));
            }
        }
        return records;
    }

    /** Every submission the server stand-in received, oldest first (each upload holds one or more). */
    public static List<JSONObject> submissions(TestServer server)
    {
        List<JSONObject> submissions = new ArrayList<>();
        try
        {
            JSONArray received = server.received();
            for (int i = 0; i < received.length(); i++)
            {
                assertTrue(received.getJSONObject(i).getBoolean("check"));
                JSONArray payload = new JSONArray(received.getJSONObject(i).getString("payload"));
                for (int j = 0; j < payload.length(); j++)
                {
                    submissions.add(payload.getJSONObject(j));
                }
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        return submissions;
    }
}
