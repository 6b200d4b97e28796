/*
 * Starts a TestServer and a Robolectric-built FcmService for each test, then calls the Firebase
 * callbacks directly. A new token must be POSTed to /notification_registration with its key and
 * type, and stored locally as the registration id. Data messages must update settings and start
 * the configured service with a source code naming the command. startedSource pops the next
 * started-service intent from the application shadow, so the commands are checked in the order
 * they were sent.
 */
package com.alteno.gammapix;

import android.app.Application;
import android.content.Intent;

import com.alteno.AppConfig;
import com.alteno.TestServer;
import com.google.firebase.messaging.RemoteMessage;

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
import static org.robolectric.Shadows.shadowOf;

/** Remote control by push, handed to the service as Firebase would. */
@RunWith(RobolectricTestRunner.class)
public class FcmServiceTest
{
    private Application context;
    private TestServer server;
    private FcmService service;

    @Before
    public void setUp() throws Exception
    {
        context = RuntimeEnvironment.getApplication();
        // The server starts first so its URL is already in Settings when the service posts the
        // token.
        server = TestServer.start(context);
        service = Robolectric.buildService(FcmService.class).create().get();
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    @Test
    public void newTokenIsRegisteredAtTheServer() throws Exception
    {
        service.onNewToken("token-1");

        JSONObject post = server.received().getJSONObject(0);
        assertEquals("/notification_registration", post.getString("path"));
        assertTrue(post.getBoolean("check"));
        JSONObject registration = new JSONObject(post.getString("payload"));
        assertEquals("token-1", registration.getString("key"));
        assertEquals("gcm", registration.getString("type"));
        // Besides being sent, the token must be kept as the local registration id.
        assertEquals("token-1", GcmClient.getRegistrationId(context));
    }

    @Test
    public void messageSetsTheIntervalOrStartsAReading()
    {
        // A "wakeAndTake" value of 15 becomes a 15-minute monitoring duration and starts the
        // service with the interval source id.
        service.onMessageReceived(push("wakeAndTake", "15"));
        assertEquals(15, Settings.getAutomaticMonitoringDurationMin(context));
        assertEquals(GammaPixService.SET_WAKE_AND_TAKE_INTERVAL_ID, startedSource());

        service.onMessageReceived(push("startReading", "true"));
        assertEquals(GammaPixService.WAKE_AND_TAKE_START_ID, startedSource());

        // "false" starts no reading, but the service is still started with REMOTE_PING_ID and the
        // interval stays 15.
        service.onMessageReceived(push("startReading", "false"));
        assertEquals(GammaPixService.REMOTE_PING_ID, startedSource());
        assertEquals(15, Settings.getAutomaticMonitoringDurationMin(context));

        // a value with spaces, as a dashboard note has, still lets the command through
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setMessageId("m2")
                .addData("startReading", "true").addData("note", "weekly check, site 2").build());
        assertEquals(GammaPixService.WAKE_AND_TAKE_START_ID, startedSource());
    }

    private static RemoteMessage push(String key, String value)
    {
        // Builds a message with a single data pair, always from the same sender and with message
        // id m1.
        return new RemoteMessage.Builder("sender@fcm.googleapis.com").setMessageId("m1").addData(key, value).build();
    }

    private int startedSource()
    {
        // getNextStartedService removes the intent from the shadow's queue; if nothing was started
        // it returns null and the next line throws.
        Intent intent = shadowOf(context).getNextStartedService();
        assertEquals(AppConfig.get().SERVICE_CLASS.getName(), intent.getComponent().getClassName());
        // Returns -1 when the intent has no source extra.
        return intent.getIntExtra(GammaPixService.SOURCE_INTENT_KEY, -1);
    }
}
