package com.alteno.doseintegrator;

public class DoseIntegratorObfuscated
{
    static
    {
        System.loadLibrary("DoseIntegrator");
    }

    public DoseIntegratorObfuscated (long windowDurationMS)
    {
        a(windowDurationMS);
    }

    // Native entry points: f = version, a = initialize, b = destroy,
    // c = dose, d = addDoseRate, e = setDose
    public static native String f();
    private native void a(long windowDurationMS);
    public native void b();
    public native float c();
    public native float d(float EventsPerSecond, long durationMilliseconds);
    public native void e(float dose);

}
