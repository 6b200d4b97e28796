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
     * Capture the current start time (in milliseconds).
     */
    public void start() {
        mStart = SystemClock.elapsedRealtime();
    }

    /**
     * Capture the current stop time (in milliseconds).
     */
    public void stop() {
        mStop = SystemClock.elapsedRealtime();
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
        return (mStop - mStart) / 1000;
    }

    /**
     * Get the current frame rate in frames per second.
     *
     * @return the current frame rate in frames per second
     */
    public float getRate() {
        return ((float) mCount) * 1000f / (mStop - mStart);
    }
}
