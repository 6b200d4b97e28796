package com.alteno.gammapix.camera;

import android.os.SystemClock;

/**
 * Keep track of start and stop times and frame count, and report frame rate at the end.
 */
public class FrameRate {
    private long mStart;
    private long mStop;
    private int mCount;

    /**
     * Capture the current start time (in seconds).
     */
    public void start() {
        mStart = SystemClock.elapsedRealtime() / 1000;
    }

    /**
     * Capture the current stop time (in seconds).
     */
    public void stop() {
        mStop = SystemClock.elapsedRealtime() / 1000;
    }

    /**
     * Increase the frame-count.
     */
    public void tick() {
        mCount++;
    }

    public int getCount() {
        return mCount;
    }

    @Override
    public String toString() {
        return "StartTime: " + mStart
                + ",  EndTime: " + mStop
                + ", Elapsed: " + getElapsedTime()
                + ", Count: " + mCount
                + ", FPS: " + getRate();
    }

    public long getElapsedTime() {
        return mStop - mStart;
    }

    /**
     * Get the current frame rate in frames per second.
     *
     * @return the current frame rate in frames per second
     */
    public float getRate() {
        return ((float) mCount) / (mStop - mStart);
    }
}
