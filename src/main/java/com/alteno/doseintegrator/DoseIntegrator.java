/*
 * Wraps a native-backed dose integrator. The constructor creates one helper from the window length
 * in milliseconds, and each instance method passes its arguments to the matching helper method and
 * returns that result.
 */
package com.alteno.doseintegrator;

public class DoseIntegrator
{

    private final DoseIntegratorObfuscated mDoseIntegrator;

    public DoseIntegrator (long windowDurationMS)
    {
        this.mDoseIntegrator =  new DoseIntegratorObfuscated(windowDurationMS);
    }

    public static String getVersion()
    {
        return DoseIntegratorObfuscated.f();
    }

    public void Destroy()
    {
        this.mDoseIntegrator.b();
    }


    public float dose()
    {
        return this.mDoseIntegrator.c();
    }

    public float addDoseRate(float EventsPerSecond, long durationMilliseconds)
    {
        return this.mDoseIntegrator.d(EventsPerSecond, durationMilliseconds);
    }

    public void setDose(float dose)
    {
        this.mDoseIntegrator.e(dose);
    }



}
