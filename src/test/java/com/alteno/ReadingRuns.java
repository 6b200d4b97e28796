package com.alteno;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.camera2.CameraCharacteristics;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alteno.gammapix.GammaPixService;
import com.alteno.gammapix.camera.CameraManager;
import com.alteno.gammapix.Record;
import com.alteno.gammapix.RecordsProviderContract;
import com.alteno.gammapix.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the reading tests: permissions, the service as Android starts and binds it, waits, records. */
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

    /** What onboarding's Accept stores: the EULA accepted and onboarding done. */
    public static void acceptEula(Application app)
    {
        Settings.setHasAcceptedEula(app, true);
        Settings.setShowOnboarding(app, false);
        Settings.disableEula(app);
    }

    /** Gives the phone rear cameras "0", "1"… and lets the app list them, as its first screen does. */
    public static void addCameras(Application app, int count)
    {
        for (int id = 0; id < count; id++)
        {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
            shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
            shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(0x21 /* HAL_PIXEL_FORMAT_BLOB, what JPEG is listed as */, new Size(640, 480)).build());
            shadowOf((android.hardware.camera2.CameraManager) app.getSystemService(Context.CAMERA_SERVICE))
                    .addCamera(Integer.toString(id), characteristics);
        }
        CameraManager.getCameraHardwareInfo(app);
    }

    /** Creates and starts the service with the given source, and lets a later bindService reach it. */
    public static GammaPixService startService(Application app, int source)
    {
        Intent intent = new Intent(app, GammaPixService.class).putExtra(GammaPixService.SOURCE_INTENT_KEY, source);
        ServiceController<GammaPixService> controller = Robolectric.buildService(GammaPixService.class, intent)
                .create().startCommand(0, 1);
        GammaPixService service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GammaPixService.class),
                service.onBind(intent));
        return service;
    }

    /** Runs the main looper while the app's own threads work, until the condition holds (at most 10 s). */
    public static void waitFor(String what, BooleanSupplier condition)
    {
        shadowOf(getMainLooper()).idle();
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
        {
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
            shadowOf(getMainLooper()).idle();
        }
        assertTrue("waited for " + what, condition.getAsBoolean());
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

    /** How many stored rows wait for upload. */
    public static int notUploaded(Context context)
    {
        try (Cursor cursor = context.getContentResolver().query(RecordsProviderContract.CONTENT_URI, null,
                RecordsProviderContract.COLUMN_NAME_UPLOADED + "=?", new String[]{"0"}, null))
        {
            return cursor.getCount();
        }
    }

    /** The shown view whose text is the given one, or null. */
    public static View findByText(View view, CharSequence text)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return null;
        }
        if (view instanceof TextView && text.toString().contentEquals(((TextView) view).getText()))
        {
            return view;
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }
}
