/*
 * Each test starts a TestServer and sends a sticky battery broadcast with full status. The first
 * test starts the service before the EULA is accepted; it must upload one EULA failure to
 * /submissions and keep no rows. The second queues a battery failure and a record and shows that
 * uploads to a stopped server leave both unmarked. On a new server both go in one POST and are
 * marked, and a repeated upload sends nothing. With CLEAN_FAILURES_ON_UPLOAD back on, a later
 * failure is sent alone and failure rows are removed.
 */
package com.alteno.gammapix;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.alteno.AppConfig;
import com.alteno.TestRecords;
import com.alteno.TestServer;
import com.alteno.magnesium.AnnualUnit;
import com.alteno.magnesium.FailureMode;
import com.alteno.magnesium.Result;
import com.alteno.magnesium.ResultPresented;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** What a record, reference or failure leaves behind is sent to the server and marked uploaded. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest
{
    private Context context;
    private TestServer server;

    @Before
    public void setUp() throws Exception
    {
        context = RuntimeEnvironment.getApplication();
        server = TestServer.start(context);
        // Sticky, so battery status reads return the full status at any later point in the test.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
    }

    @After
    public void tearDown()
    {
        server.stop();
        // The flag lives in process-wide AppConfig, so it is reset for later tests.
        AppConfig.get().CLEAN_FAILURES_ON_UPLOAD = true;
    }

    @Test
    public void failureAtServiceStartIsUploaded() throws Exception
    {
        // A fresh install hasn't accepted the EULA: the service's start records that failure and uploads it.
        Robolectric.buildService(GammaPixService.class).create().destroy();

        JSONArray received = server.received();
        assertEquals(1, received.length());
        JSONObject post = received.getJSONObject(0);
        assertEquals("/submissions", post.getString("path"));
        assertTrue(post.getBoolean("check"));
        // The payload is a JSON array of submissions; the first one carries the failure.
        JSONObject submission = new JSONArray(post.getString("payload")).getJSONObject(0);
        assertEquals("EULA", submission.getJSONObject("failure").getString("failureMode"));
        // The failure leaves no row behind once it is uploaded.
        assertEquals(0, TestRecords.rows(context, null));
    }

    @Test
    public void uploadMarksOnlyWhatTheServerTook() throws Exception
    {
        // Turned off so uploaded failure rows stay and can be counted as uploaded.
        AppConfig.get().CLEAN_FAILURES_ON_UPLOAD = false;
        ReadingsManager.sendFailureResults(context, FailureMode.BATTERY, "low", null);
        Result result = new Result("lib", null, ResultPresented.CLEAR, true, 1.0, 0.1, null, false, "mSv/h", 0.0002,
                0.0001, 0.0003, 0.5, 1.5, AnnualUnit.fromString("days"), 1.0, 2.0, 30.0, "mode", false, 0, null,
                Double.NaN, Double.NaN, null);
        ReadingsManager.addRecord(context, result, null, null, null, null, true);

        // With the server gone, the upload fails and both rows stay at uploaded=0.
        server.stop();
        ReadingsManager.uploadFromDatabase(context);
        assertEquals(2, TestRecords.rows(context, "uploaded=0"));

        // The new server has a new port, and start stores its URL again.
        server = TestServer.start(context);
        ReadingsManager.uploadFromDatabase(context);
        // The second call finds nothing left to upload, so the server sees one POST.
        ReadingsManager.uploadFromDatabase(context);
        JSONArray received = server.received();
        assertEquals(1, received.length());
        // Both rows, the failure and the record, go in that single payload.
        assertEquals(2, new JSONArray(received.getJSONObject(0).getString("payload")).length());
        assertEquals(2, TestRecords.rows(context, "uploaded=1"));

        AppConfig.get().CLEAN_FAILURES_ON_UPLOAD = true;
        ReadingsManager.sendFailureResults(context, FailureMode.SCREEN_ON, "on", null);
        ReadingsManager.uploadFromDatabase(context);
        received = server.received();
        assertEquals(2, received.length());
        JSONArray second = new JSONArray(received.getJSONObject(1).getString("payload"));
        assertEquals(1, second.length());
        assertEquals("screen on", second.getJSONObject(0).getJSONObject("failure").getString("failureMode"));
        // One row remains, the uploaded successful record; the battery failure kept earlier is
        // gone as well as the new one.
        assertEquals(1, TestRecords.rows(context, null));
        assertEquals(1, TestRecords.rows(context, "successful=1 AND uploaded=1"));
    }
}
