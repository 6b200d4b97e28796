/*
 * Base class for a reading driven by an outside state machine. handle records the new state, then
 * dispatches to one abstract hook per state, except COUNTDOWN, which the base runs itself with an
 * Android CountDownTimer. The timer reports the remaining seconds to the listener once per second.
 * On expiry it reports 0 and fires COUNTDOWN_EXPIRED, unless stopCountdown ran first. The state
 * and the cancel flag are read and written under the object's lock.
 */
package com.alteno.gammapix.reading;

import android.os.CountDownTimer;

import com.alteno.gammapix.Settings;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapix.state.Event;
import com.alteno.gammapix.state.State;

import java.util.concurrent.TimeUnit;

public abstract class Reading
{
    protected final ReadingListener mListener;
    protected ReadingRequest mReadingRequest;

    protected CountDownTimer mCountDownTimer;
    /**
     * Set by stopCountdown and cleared by startCountdown, so a timer that finishes after being
     * stopped sends no expiry event.
     */
    private boolean mCancel = false;
    /**
     * Seconds left in the countdown, decremented on each tick. Without a listener it keeps its
     * previous value, which is 0 before the first countdown.
     */
    protected int mDurationSec;

    protected State mState = State.UNKNOWN;

    public Reading( ReadingRequest request, ReadingListener listener )
    {
        mReadingRequest = request;
        mListener = listener;
    }

    protected abstract void measureRadiation( Event event );

    protected abstract void interrupted( Event event );

    protected abstract void finishEarly( Event event );

    protected abstract void analyzing( Event event );

    protected abstract void complete( Event event );

    protected synchronized State getState()
    {
        return mState;
    }

    protected synchronized void setState( State state )
    {
        mState = state;
    }

    /**
     * A CANCEL_BUTTON event during COUNTDOWN stops the timer; any other event starts a fresh one.
     */
    protected void countdown( Event event )
    {
        if( event == Event.CANCEL_BUTTON )
        {
            stopCountdown();
        }
        else
        {
            startCountdown();
        }
    }

    protected void startCountdown()
    {
        mCancel = false;

        if( mListener != null )
        {
            // One extra second is added because each tick pre-decrements. With a setting of 3 the
            // timer runs 4000 ms, and the first value reported is 3.
            mDurationSec = Settings.getCountdownSec( mListener.getContext() ) + 1;
        }

        mCountDownTimer = new CountDownTimer( TimeUnit.SECONDS.toMillis( mDurationSec ), 1000 )
        {
            @Override
            public void onTick( long millisUntilFinished )
            {
                if( mListener != null )
                {
                    mListener.onUpdateCountdown( --mDurationSec );
                }
            }

            @Override
            public void onFinish()
            {
                Utilities.Log( "onFinish ()" );

                // Checked because onFinish can still arrive after stopCountdown; without it a
                // cancelled countdown would still trigger COUNTDOWN_EXPIRED.
                if( isCountingDown() )
                {
                    // if the countdown wasn't cancelled then send the event
                    if( mListener != null )
                    {
                        mListener.onUpdateCountdown( 0 );
                        mListener.triggerEvent( Event.COUNTDOWN_EXPIRED );
                    }
                }
            }
        }.start();
    }

    protected void stopCountdown()
    {
        // The flag is raised before the timer is cancelled, so any finish callback already queued
        // sees the cancellation.
        cancelCountdown();

        if( mCountDownTimer != null )
        {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    private synchronized void cancelCountdown()
    {
        mCancel = true;
    }

    private synchronized boolean isCountingDown()
    {
        return !mCancel;
    }

    /***
     * Cancels the internal countdown.
     */
    public void shutdown()
    {
        Utilities.LogDetailed( "Reading", "shutdown", "entered" );

        stopCountdown();
    }

    public void handle( State lastState, State currentState, Event event )
    {
        // The state is stored before dispatch, so hooks and getState see the new state. States not
        // listed below are only recorded.
        setState( currentState );

        switch( currentState )
        {
            case COUNTDOWN:
                countdown( event );
                break;
            case MEASURE:
                measureRadiation( event );
                break;
            case USER_INTERRUPTED:
                interrupted( event );
                break;
            case FINISH_EARLY:
                finishEarly( event );
                break;
            case ANALYZING:
                analyzing( event );
                break;
            case COMPLETE:
                complete( event );
                break;
        }
    }
}
