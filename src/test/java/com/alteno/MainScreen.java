package com.alteno;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alteno.gammapix.GammaPixService;
import com.alteno.gammapixapp.activity.GammaPixActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen bound to the service AppConfig names, as Android starts them; waits and text look-ups for the tests. */
public final class MainScreen
{
    public final GammaPixService service;
    public final ActivityController<GammaPixActivity> controller;
    public final GammaPixActivity activity;

    private MainScreen(GammaPixService service, ActivityController<GammaPixActivity> controller)
    {
        this.service = service;
        this.controller = controller;
        this.activity = controller.get();
    }

    /**
     * Creates the service AppConfig names (intent: what a later startCommand gets, or null) and lets the app's
     * bindService reach it with its real binder, as Android does.
     */
    @SuppressWarnings("unchecked")
    public static ServiceController<? extends GammaPixService> createBindableService(Intent intent)
    {
        Application app = RuntimeEnvironment.getApplication();
        Class<? extends GammaPixService> serviceClass = AppConfig.get().SERVICE_CLASS;
        ServiceController<? extends GammaPixService> service = Robolectric.buildService(serviceClass, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                service.get().onBind(intent));
        return service;
    }

    /** Opens the main screen with the intent; it binds the service, which Robolectric connects at once. */
    public static MainScreen start(Intent intent)
    {
        GammaPixService service = createBindableService(null).get();
        ActivityController<GammaPixActivity> controller = Robolectric.buildActivity(GammaPixActivity.class, intent)
                .setup();
        shadowOf(getMainLooper()).idle();
        return new MainScreen(service, controller);
    }

    /**
     * Opens the main screen and connects the service as Android does: after the screen's first layout
     * (which attaches the tab fragments), where Robolectric would connect it before.
     */
    public static MainScreen startConnectingAfterLayout(Intent intent)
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
        shadowOf(getMainLooper()).idle();
        return new MainScreen(service, main);
    }

    /** Taps the view showing a text once it shows, a second after the last tap (quicker taps are dropped). */
    public void tap(int stringId)
    {
        waitFor(() -> shows(stringId));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        findByText(activity.getWindow().getDecorView(), activity.getString(stringId)).performClick();
    }

    public boolean shows(int stringId)
    {
        return findByText(activity.getWindow().getDecorView(), activity.getString(stringId)) != null;
    }

    /**
     * The text views under root, in layout order, each VISIBLE as are its parents up to root;
     * onScreen: only those shown and drawn within the screen.
     */
    public static List<TextView> textViews(View root, boolean onScreen)
    {
        List<TextView> found = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE
                || onScreen && !(root.isShown() && root.getGlobalVisibleRect(new Rect())))
        {
            return found;
        }
        if (root instanceof TextView)
        {
            found.add((TextView) root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
        {
            found.addAll(textViews(((ViewGroup) root).getChildAt(i), onScreen));
        }
        return found;
    }

    /** The shown view under root whose text is the given one, or null. */
    public static View findByText(View root, CharSequence text)
    {
        for (TextView view : textViews(root, false))
        {
            if (text.toString().contentEquals(view.getText()))
            {
                return view;
            }
        }
        return null;
    }

    /** The texts the user sees on the activity's screen, in layout order (empty ones left out). */
    public static List<String> textsOnScreen(Activity activity)
    {
        List<String> texts = new ArrayList<>();
        for (TextView view : textViews(activity.getWindow().getDecorView(), true))
        {
            if (view.getText().length() > 0)
            {
                texts.add(view.getText().toString());
            }
        }
        return texts;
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

    /** Runs the main looper, its clock still, while the app's threads work, until the condition holds (10 s at most). */
    public static void idleUntil(String what, BooleanSupplier condition)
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
}
