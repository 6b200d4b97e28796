/*
 * Holds one full Wi-Fi lock and one partial wake lock, both created from the application context
 * so they do not keep a shorter-lived context alive. Each acquire and release checks isHeld first,
 * so repeated acquires take the lock once and a release is only issued while the lock is held.
 */
package com.alteno.gammapix;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

public class Locks {
    private WifiManager.WifiLock mWifiLock;
    private PowerManager.WakeLock mWakeLock;

    public Locks(Context context) {
        context = context.getApplicationContext();

        // A failure while creating the locks is logged and reported rather than thrown, leaving
        // the fields null.
        try {
            WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "gammapix:wifiLock");

            PowerManager mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gammapix:WakeLock");
        }
        catch(Exception e) {
            Utilities.LogException("Locks", e);
            AutomaticErrorReporting.reportError(e);
        }

        Utilities.LogDetailed("Locks", "Constructor", "locks constructed");
    }

    public void acquireWifiLock() {
        Utilities.LogDetailed("Locks", "acquireWifiLock", "entry");

        if(!mWifiLock.isHeld()) {
            mWifiLock.acquire();
            Utilities.Log("acquired");
        }
    }

    public void releaseWifiLock() {
        Utilities.LogDetailed("Locks", "releaseWifiLock", "entry");

        if(mWifiLock.isHeld()) {
            mWifiLock.release();
            Utilities.Log("released");
        }
    }

    /**
     * timeout is in milliseconds; the platform releases the wake lock when it runs out, even if
     * releaseWakeLock is never called.
     */
    public void acquireWakeLock(long timeout) {
        Utilities.LogDetailed("Locks", "acquireWakeLock", "entry");
        if (!mWakeLock.isHeld()){
            mWakeLock.acquire(timeout);
            Utilities.Log(String.format("acquired with timeout %d", timeout));
        }
    }

    public void releaseWakeLock () {
        Utilities.LogDetailed("Locks", "releaseWakeLock", "entry");
        if (mWakeLock.isHeld()){
            mWakeLock.release();
            Utilities.Log("released");
        }
    }
}
