package com.alteno.gammapix;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * This class provides a facade for automatic error reporting. Currently implemented for Crashlytics only. Reporting
 * to Crashlytics is dependent on the Settings.isBugReportingEnabled().
 *
 * Call AutomaticErrorReporting.initErrorReporting() immediately after you know if you have permission to use the services.
 */

public class AutomaticErrorReporting
{

    // define the class state variable that tracks is permission has been granted
    private static boolean mIsBugReportingEnabled = true;

    /**
     * Reads the bug reporting setting and, if enabled, initializes Crashlytics through the app.
     */
    public static void initErrorReporting(Context context)
    {
        //
        // The app controls the enabling of this service outside of the library.
        //   - static function implemented in com.alteno.gammapixapp.activity.GammaPixActivity
        //   - search for the following method names :
        //     - crashlyticsEnable()
        //     - crashlyticsReportError()
        //
        mIsBugReportingEnabled = Settings.isBugReportingEnabled(context);
        if (mIsBugReportingEnabled)
        {
            //
            // If Crashlytics has been implemented, the static method will be
            // accessible via reflection.
            //
            Method method = getCrashlyticsMethod("crashlyticsEnable");
            if (method != null)
            {
                try
                {
                    //noinspection ConstantConditions
                    method.invoke(null);
                }
                catch (Exception e)
                {
                    Utilities.Log("failed to initialize Crashlytics");
                    Utilities.Log(e.toString());
                }
            }
        }
    }

    /**
     * Call this function with an exception to be reported to Crashlytics.
     *
     * @param exception is the exception to report to Crashlytics
     */
    public static void reportError(Exception exception)
    {
        if (mIsBugReportingEnabled)
        {

            //
            // If Crashlytics has been implemented, the static method will be
            // accessible via reflection.
            //
            Method method = getCrashlyticsMethod("crashlyticsReportError");
            if (method != null)
            {
                try
                {
                    //noinspection ConstantConditions
                    method.invoke(null, exception);
                    Utilities.Log("reported error to Crashlytics");
                }
                catch (Exception e)
                {
                    Utilities.Log("failed to report error to Crashlytics");
                    Utilities.Log(e.toString());
                }
            }
        }

        // Always save a local copy.
        Utilities.LogException(exception.getMessage(), exception);
    }

    private static Method getCrashlyticsMethod(String methodNamePrefix)
    {
        try
        {
            Class clazz = Class.forName("com.alteno.gammapixapp.activity.GammaPixActivity");

            // The declared method may have an argument so we look up the associated method name.
            for (Method method : clazz.getDeclaredMethods())
            {
                if (method.getName().startsWith(methodNamePrefix))
                {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        catch (Exception e)
        {
            Utilities.Log(e.toString());
        }

        Utilities.Log("did not find " + methodNamePrefix);
        return null;
    }
}
