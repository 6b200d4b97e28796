package com.alteno.magnesium;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** What one part writes, the other reads back whole: submissions and consents as the server gets them. */
public class SubmissionTest
{
    private static final OffsetDateTime HALF_HOUR = OffsetDateTime.of(2024, 3, 1, 10, 15, 30, 123000000,
            ZoneOffset.ofHoursMinutes(5, 30));
    private static final OffsetDateTime WHOLE_HOUR = OffsetDateTime.of(2024, 3, 1, 1, 0, 0, 0,
            ZoneOffset.ofHours(-3));

    @Test
    public void submissionReadsBackWhatItWrites() throws Exception
    {
        Moments moments = new Moments("{\"mean\":1.5,\"skew\":null}");
        PointList pixels = new PointList(new JSONArray("[[1,2],[30,40]]"));
        BackgroundReading reading = new BackgroundReading("1709270130", 2.5, null, null, 3, 4, 5, 6, null, null,
                null, null, null, null, 7, null, null, moments, pixels);
        Result result = new Result("lib", reading, ResultPresented.ALARM, true, 1.1, 0.1, null, false, "mSv/h",
                0.2, 0.18, 0.22, 500.0, 600.0, AnnualUnit.fromString("days"), 1.0, 2.0, 29.9, "mode", false, 12,
                null, Double.NaN, Double.NaN, null);
        Location location = new Location("home", "12.345678", "-1.5", null, 8.0, Double.NaN, 0.0,
                "1709270130000", Double.NaN, "GB", "gps");
        Location degraded = new Location(null, "12.35", "-1.5", null, 8.0, Double.NaN, 0.0, null, Double.NaN,
                null, "degraded");
        ReadingControl control = new ReadingControl(ReadingType.THREE_STAGE, "push", WHOLE_HOUR, 9, "user",
                "group", "token", "consent");
        ArrayList<Result> realTime = new ArrayList<>();
        realTime.add(result);
        Submission submission = new Submission(new App("by", HALF_HOUR, 158, "1.0", "variant", "15", "Android"),
                new Device("maker", "model", "id", "0"), result, null, null, location, degraded, HALF_HOUR,
                WHOLE_HOUR, null, control, realTime, Submission.JSON_VERSION, Submission.JSON_VERSION, null);

        String text = submission.generate();
        Submission back = new Submission(text);

        assertEquals(submission, back);
        assertEquals(text, back.generate());
        JSONObject json = new JSONObject(text);
        assertEquals("2024-03-01T10:15:30.123+0530", json.getString("timeOfReading"));
        assertEquals("2024-03-01T01:00:00.000-0300", json.getString("timeOfUpload"));
        JSONObject written = json.getJSONObject("result").getJSONObject("reading");
        assertTrue(written.getJSONObject("moments").isNull("skew"));
        assertEquals(30, written.getJSONArray("pixelLocations").getJSONArray(1).getInt(0));
        assertTrue(json.getJSONObject("locationDegraded").isNull("altitude"));
    }

    @Test
    public void consentReadsBackItsOwnTimes()
    {
        JSONObject choices = new JSONObject();
        Consent consent = new Consent(null, new Device("maker", "model", "id", "-1"), HALF_HOUR,
                OffsetDateTime.of(2024, 3, 1, 4, 45, 30, 0, ZoneOffset.UTC), choices, "uid");

        Consent back = new Consent(consent.generate());

        assertEquals(HALF_HOUR, back.getTimeOfConsent());
        assertEquals(consent.getTimeOfUpload(), back.getTimeOfUpload());
        assertEquals("uid", back.getUid());
    }
}
