package com.alteno;

import android.app.Application;
import android.content.ComponentName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alteno.gammapix.GammaPixService;
import com.alteno.gammapixapp.activity.GammaPixActivity;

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

    /** Taps a view once it shows, a second after the last tap (the screen drops quicker taps). */
    public void tap(int id)
    {
        waitFor(() -> activity.findViewById(id) != null && activity.findViewById(id).isShown());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(id).performClick();
    }

    public boolean shows(int stringId)
    {
        return shows(activity.getWindow().getDecorView(), activity.getString(stringId));
    }

    private static boolean shows(View view, String text)
    {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText()))
        {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            if (shows(((ViewGroup) view).getChildAt(i), text))
            {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper, with the clock, until the condition holds (a minute at most). */
    public static void waitFor(BooleanSupplier condition)
    {
        long end = System.nanoTime() + Duration.ofSeconds(60).toNanos();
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
