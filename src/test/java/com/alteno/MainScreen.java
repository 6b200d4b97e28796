package com.alteno;

import android.app.Application;
import android.content.ComponentName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alteno.gammapix.GammaPixService;
import com.alteno.gammapixapp.activity.GammaPixActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen bound to the service AppConfig names, as Android starts them, and ways to wait on it. */
public final class MainScreen
{
    public final GammaPixService service;
    public final GammaPixActivity activity;

    private MainScreen(GammaPixService service, GammaPixActivity activity)
    {
        this.service = service;
        this.activity = activity;
    }

    @SuppressWarnings("unchecked")
    public static MainScreen start(Application app)
    {
        Class<? extends GammaPixService> serviceClass = AppConfig.get().SERVICE_CLASS;
        GammaPixService service = Robolectric.buildService(serviceClass).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                service.onBind(null));
        return new MainScreen(service, Robolectric.buildActivity(GammaPixActivity.class).setup().get());
    }

    /** Taps the view showing a text once it shows, a second after the last tap (quicker taps are dropped). */
    public void tap(int stringId)
    {
        waitFor(() -> shows(stringId));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        find(activity.getWindow().getDecorView(), activity.getString(stringId)).performClick();
    }

    public boolean shows(int stringId)
    {
        return find(activity.getWindow().getDecorView(), activity.getString(stringId)) != null;
    }

    private static View find(View view, String text)
    {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText()))
        {
            return view;
        }
        View found = null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            found = find(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    /** Waits for the server to receive a submission of the reading type (as written) and returns it. */
    public static JSONObject submitted(TestServer server, String readingType)
    {
        JSONObject[] found = new JSONObject[1];
        waitFor(() -> (found[0] = find(server, readingType)) != null);
        return found[0];
    }

    private static JSONObject find(TestServer server, String readingType)
    {
        try
        {
            JSONArray posts = server.received();
            for (int i = 0; i < posts.length(); i++)
            {
                JSONArray submissions = new JSONArray(posts.getJSONObject(i).getString("payload"));
                for (int k = 0; k < submissions.length(); k++)
                {
                    JSONObject submission = submissions.getJSONObject(k);
                    if (readingType.equals(submission.getJSONObject("readingControl").getString("readingType")))
                    {
                        return submission;
                    }
                }
            }
            return null;
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, with the clock, until the condition holds (two minutes at most). */
    public static void waitFor(BooleanSupplier condition)
    {
        long end = System.nanoTime() + Duration.ofSeconds(120).toNanos();
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }
}
