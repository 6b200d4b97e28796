/*
 * Tests for JsonUpdater. The first test runs it as a separate java process through its main
 * method, passing the JSON as an argument and collecting stdout, stderr and the exit code. It
 * checks that a version 7 submission becomes version 8, that the old version is kept as
 * dataVersion and that the degraded coordinates move into their own object, and that bad or
 * missing input exits with 1. The second test checks that formatODT output for several offsets
 * parses back to the same time.
 */
package com.alteno.magnesium;

import org.json.JSONObject;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The submission converter, run as the command it is. */
public class JsonUpdaterTest
{
    @Test
    public void convertsAnOldSubmissionToVersion8() throws Exception
    {
        String old = "{\"version\":7,\"timeOfReading\":\"2024-03-01T10:15:30.123+0530\","
                + "\"location\":{\"latitude\":\"12.345678\",\"longitude\":\"-1.5\","
                + "\"latitudeDegraded\":\"12.35\",\"longitudeDegraded\":\"-1.5\",\"provider\":\"gps\"}}";

        // The whole submission is passed as one command-line argument, and the converted JSON is
        // read from stdout.
        Run run = run(old);

        // stderr is the failure message, so a failed conversion shows its own error output.
        assertEquals(run.err, 0, run.exit);
        JSONObject json = new JSONObject(run.out);
        assertEquals(8, json.getInt("version"));
        // The version of the input is kept as dataVersion, while version becomes 8.
        assertEquals(7, json.getInt("dataVersion"));
        assertEquals("2024-03-01T10:15:30.123+0530", json.getString("timeOfReading"));
        assertEquals("12.345678", json.getJSONObject("location").getString("latitude"));
        // The degraded coordinates move from location into locationDegraded, with provider set to
        // "degraded".
        JSONObject degraded = json.getJSONObject("locationDegraded");
        assertEquals("12.35", degraded.getString("latitude"));
        assertEquals("degraded", degraded.getString("provider"));
        assertEquals(true, json.isNull("result"));

        // Both malformed JSON and no argument at all must make the process exit with status 1.
        assertEquals(1, run("{not json").exit);
        assertEquals(1, run().exit);
    }

    @Test
    public void formatsEveryOffsetSoItParsesBack()
    {
        // X prints the offset as +HHmm, or Z for UTC; half-hour offsets such as +0530 and -0930
        // are included so the minutes must round-trip too.
        DateTimeFormatter iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX");
        for (ZoneOffset offset : Arrays.asList(ZoneOffset.UTC, ZoneOffset.ofHours(5), ZoneOffset.ofHours(-10),
                ZoneOffset.ofHoursMinutes(5, 30), ZoneOffset.ofHoursMinutes(-9, -30)))
        {
            OffsetDateTime time = OffsetDateTime.of(2024, 3, 1, 10, 15, 30, 0, offset);
            String text = JsonUpdater.formatODT(time, iso);
            assertEquals(text, time, OffsetDateTime.parse(text, iso));
        }
        // A five-hour offset prints as +0500 with no colon, and zero nanoseconds print as .000.
        assertEquals("2024-03-01T10:15:30.000+0500",
                JsonUpdater.formatODT(OffsetDateTime.of(2024, 3, 1, 10, 15, 30, 0, ZoneOffset.ofHours(5)), iso));
    }

    private static final class Run
    {
        int exit;
        String out;
        String err;
    }

    private static Run run(String... args) throws Exception
    {
        // The child process uses the same java binary and class path as the test, so it loads the
        // JsonUpdater under test.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), JsonUpdater.class.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).start();
        Run run = new Run();
        // Both output streams are read to the end before waitFor returns the exit status.
        run.out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        run.err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        run.exit = process.waitFor();
        return run;
    }
}
