package com.alteno;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.alteno.gammapix.GammaPixService;
import com.alteno.gammapix.ReadingsManager;
import com.alteno.gammapix.Settings;
import com.alteno.gammapix.camera.CameraSettingsInfo;
import com.alteno.gammapix.location.LocationManagerListener;
import com.alteno.gammapix.reading.ReadingRequest;
import com.alteno.gammapixapp.activity.GammaPixActivity;
import com.alteno.magnesium.AnnualUnit;
import com.alteno.magnesium.ReadingType;
import com.alteno.magnesium.Result;
import com.alteno.magnesium.ResultPresented;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Stores records as the service does (ReadingsManager.addRecord) and opens the main screen for a test. */
public final class TestRecords
{
    private TestRecords()
    {
    }

    /** A result as the measuring library reports it: mode mSvHr, 3 to 5 times background, 7 to 11 weeks. */
    public static Result result(ResultPresented presented, double mSvHr)
    {
        return new Result("test", null, presented, true, 1, 0, null, false, "mSv/hr", mSvHr, mSvHr / 2,
                mSvHr * 2, 3, 5, AnnualUnit.WEEKS, 7, 11, 30, null, false, 64, null, Double.NaN, Double.NaN,
                null);
    }

    /**
     * Stores a reading taken with a camera (index -1: none, a simulation; index 1 faces front) and,
     * when latLon is given, a location fix; a real-time reading keeps two stage results.
     */
    public static long add(Context context, ReadingType type, int camera, ResultPresented presented,
                           double mSvHr, double... latLon) throws InterruptedException
    {
        Result result = result(presented, mSvHr);
        LocationManagerListener location = null;
        if (latLon.length == 2)
        {
            location = new LocationManagerListener(context);
            Location fix = new Location("gps");
            fix.setLatitude(latLon[0]);
            fix.setLongitude(latLon[1]);
            fix.setTime(System.currentTimeMillis());
            location.onLocationChanged(fix);
        }
        CameraSettingsInfo cameraInfo = null;
        if (camera > -1)
        {
            cameraInfo = new CameraSettingsInfo(context, camera, PreferenceManager.getDefaultSharedPreferences(context));
            cameraInfo.setFrontFacing(camera == 1);
        }
        ReadingRequest request = new ReadingRequest(cameraInfo, Settings.getRadiationUnits(context), true, false,
                false, 30, false, 2, type);
        ArrayList<Result> stages = type == ReadingType.RAPID_FIRE ? new ArrayList<>(Arrays.asList(result, result)) : null;
        // Records are told apart and sorted by their millisecond time.
        Thread.sleep(5);
        return ReadingsManager.addRecord(context, result, stages, request, location, null, true);
    }

    /**
     * Opens the main screen and connects the service as Android does: after the screen's first layout
     * (which attaches the tab fragments), where Robolectric would connect it before.
     */
    public static ActivityController<GammaPixActivity> startMainScreen(Intent intent)
    {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, GammaPixService.class);
        GammaPixService service = Robolectric.buildService(GammaPixService.class).create().get();
        shadowOf(app).declareComponentUnbindable(name);
        ActivityController<GammaPixActivity> main = Robolectric.buildActivity(GammaPixActivity.class, intent).setup();
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections())
        {
            connection.onServiceConnected(name, service.onBind(null));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Runs the main looper until the condition holds, for at most 10 s: queries finish on other threads. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
