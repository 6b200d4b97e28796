/*
 * Drives a fixed graph of StateImpl states from Event values and reports each outcome to one
 * registered StateMachineCallback. Callers pass events to handleEvent: two kinds are handled at
 * once on the caller's thread, and the rest are queued by ordinal on a dedicated HandlerThread.
 * That thread's handler passes each one to the current state's handleEvent while holding the
 * StateMachine monitor. Each state either moves through changeState and then calls handle with the
 * previous and current state, reports the event without moving, ignores it, or calls
 * onStateMachineError. While no callback is registered, events are dropped and no state changes.
 */
package com.alteno.gammapix.state;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.alteno.gammapix.Utilities;

public class StateMachine
{
    /**
     * The single listener; while it is null, handleEvent and every state handler do nothing.
     */
    private StateMachineCallback    mCallback;

    /**
     * Bound to the looper of the thread started in the constructor, so queued events are handled
     * one at a time, in posting order, away from the caller's thread.
     */
    private final Handler           mStateHandler;

    /**
     * Field initializers, including the twelve state instances and mCurrentState, run before this
     * body, so every state exists before the handler thread can deliver anything.
     */
    public StateMachine()
    {
        final HandlerThread thread = new HandlerThread("State Machine Handler Thread");
        thread.start();
        mStateHandler = new StateHandler(thread.getLooper());
    }

    /**
     * Replaces any earlier callback and at once reports REGISTERED to the new one on the caller's
     * thread, passing the current state as both previous and current.
     */
    public void registerCallback(final StateMachineCallback callback)
    {
        mCallback = callback;
        mCallback.handle(mCurrentState, mCurrentState, Event.REGISTERED);
    }

    public void unregisterCallback(final StateMachineCallback callback)
    {
        // The argument is not compared with the registered callback; whichever callback is
        // registered is cleared.
        mCallback = null;
    }

    /**
     * The caller returns before the current state reacts to a queued event, so a state read right
     * after this call may not yet reflect it.
     */
    public void handleEvent(final Event event)
    {
        Utilities.Log(this + " Event:  " + event);
        // With no callback the event is discarded entirely, including the GOTO_START reset.
        if (mCallback != null)
        {
            switch(event)
            {
                case REGISTERED_UI:
                    // Replays the last transition to the listener without changing state or taking
                    // the lock.
                    mCallback.handle(mPreviousState, mCurrentState, event);
                    break;
                case GOTO_START:
                    // Takes the same monitor as StateHandler, so this reset cannot interleave with
                    // a queued event being handled; events already queued are still delivered
                    // afterwards, now to the start state.
                    synchronized (this)
                    {
                        changeState(stateInitial);
                        // Runs inside the lock, so the listener executes on the caller's thread
                        // while holding the StateMachine monitor.
                        mCallback.handle(mPreviousState, mCurrentState, event);
                    }
                    break;
                default:
                    // The ordinal travels as the Message what field, and StateHandler turns it
                    // back with Event.values(), so both sides rely on the same Event declaration
                    // order.
                    mStateHandler.sendEmptyMessage(event.ordinal());
                    break;
            }
        }
    }

    @Override
    public String toString()
    {
        String rc = "Current State:  " + mCurrentState;
        rc += "  Previous State:  ";
        rc += mPreviousState;
        return rc;
    }

    /**
     * Shifts current into previous before installing the new state, and callers invoke it before
     * handle so the listener sees the transition just made. A state that reports an event without
     * calling this leaves mPreviousState at whatever the last transition set.
     */
    private void changeState(final StateImpl newState)
    {
        mPreviousState = mCurrentState;
        mCurrentState = newState;
    }

    /**
     * Dispatches each queued ordinal to whichever state is current when the message is delivered,
     * not when it was posted.
     */
    private class StateHandler extends Handler
    {
        StateHandler(final Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(final Message message)
        {
            synchronized (StateMachine.this)
            {
                // Holding the monitor keeps each state change and its callback together with
                // respect to GOTO_START. For example, an ordinal of 17 delivered while in
                // StateComplete becomes Event.values()[17] and moves back to the start state.
                mCurrentState.handleEvent(Event.values()[message.what]);
            }
        }
    }

    /**
     * These are created in textual order before the constructor body; stateInitial below reads
     * stateStart, so it must stay declared after it.
     */
    final StateImpl stateStart              = new StateStart();
    final StateImpl stateGetLibrary         = new StateGetLibrary();
    final StateImpl stateCountdown          = new StateCountdown();
    final StateImpl stateMeasure            = new StateMeasure();
    final StateImpl stateBadFrames          = new StateBadFrames();
    final StateImpl stateUserInterrupted    = new StateUserInterrupted();
    final StateImpl stateFinishEarly        = new StateFinishEarly();
    final StateImpl stateAnalyzing          = new StateAnalyzing();
    final StateImpl stateComplete           = new StateComplete();
    final StateImpl stateInspectCargo       = new StateInspectCargo();
    final StateImpl stateMeasureError       = new StateMeasureError();
    final StateImpl stateMeasureErrorMore   = new StateMeasureErrorMore();

    private final StateImpl stateInitial    = stateStart;
    /**
     * Both begin at the start state, so the first REGISTERED report names start as both previous
     * and current.
     */
    private StateImpl mCurrentState         = stateInitial;
    private StateImpl mPreviousState        = stateInitial;

    /**
     * The idle state: any measurement or initialize request moves to StateGetLibrary, the inspect
     * button moves to StateInspectCargo, and LICENSE_DONE is only reported.
     */
    class StateStart extends StateImpl
    {
        StateStart()
        {
            super(State.START);
        }

        @Override
        public void handleEvent(final Event event)
        {
            if (mCallback != null)
            {
                switch(event)
                {
                    case LICENSE_DONE:
                        mCallback.handle(mPreviousState, mCurrentState, event);
                        break;
                    case SINGLE_STAGE_BUTTON:
                    case THREE_STAGE_BUTTON:
                    case REAL_TIME_BUTTON:
                    case WAKE_AND_TAKE:
                    case WAKE_AND_TAKE_REAL_TIME:
                    case AUGMENT_BACKGROUND:
                    case ACCUMULATE:
                    case INITIALIZE_BUTTON:
                        changeState(stateGetLibrary);
                        mCallback.handle(mPreviousState, mCurrentState, event);
                        break;
                    // Silently ignored here: no callback and no error report.
                    case STAGE_COMPLETE:
                    case COUNTDOWN_EXPIRED:
                        break;
                    case INSPECT_CARGO_BUTTON:
                        changeState(stateInspectCargo);
                        mCallback.handle(mPreviousState, mCurrentState, event);
                        break;
                    default:
                        // A rejected event leaves the state unchanged; the listener gets the
                        // current state and the event, but not the previous state.
                        mCallback.onStateMachineError("Unknown Event", mCurrentState, event);
                        break;
                }
            }
        }
    }

    /**
     * Accepts only LIBRARY_CREATED, which starts the countdown; any other event is reported as an
     * error without moving.
     */
    class StateGetLibrary extends StateImpl
    {
        StateGetLibrary()
        {
            super(State.GET_LIBRARY);
        }

        @Override
        public void handleEvent(final Event event)
        {
            if (mCallback != null)
            {
                switch(event)
                {
                    case LIBRARY_CREATED:
                        changeState(stateCountdown);
                        mCallback.handle(mPreviousState, mCurrentState, event);
                        break;
                    default:
                        mCallback.onStateMachineError("Unknown Event", mCurrentState, event);
                        break;
                }
            }
        }
    }

    /**
     * COUNTDOWN_EXPIRED moves on to measuring. Both cancellation events are only reported, so the
     * state stays COUNTDOWN until expiry or a GOTO_START reset.
     */
    class StateCountdown extends StateImpl
    {
        StateCountdown()
        {
            super(State.COUNTDOWN);
        }

        @Override
        public void handleEvent(final Event event)
        {
            if (mCallback != null)
            {
                switch(event)
                {
                    case COUNTDOWN_CANCELLED:
                    case CANCEL_BUTTON:
                        mCallback.handle(mPreviousState, mCurrentState, event);
                        break;
                    case COUNTDOWN_EXPIRED:
                        changeState(stateMeasure);
                        mCallback.handle(mPreviousState, mCurrentState, event);
                        break;
                    default:
                        mCallback.onStateMachineError("Unknown Event", mCurrentState, event);
                        break;
                }
            }
        }
    }

    /**
     * Ordinal groups decide the outcome: one group is only reported, and the others lead to
     * StateMeasureError, StateAnalyzing, StateUserInterrupted or StateBadFrames. Because the cases
     * are raw ordinals, any change to the order of Event constants changes which events take which
     * path.
     */
    class StateMeasure extends StateImpl
    {
        StateMeasure()
        {
            super(State.MEASURE);
        }

        @Override
        public void handleEvent(final Event event)
        {
            if (mCallback != null)
            {
                // cases are Event ordinals
                switch(event.ordinal())
                {
                    case 56:
                    case 69:
                    case 70:
                    case 11:
                    case 16:
                    case 25:
                    case 29:
                    case 57:
                    case 39:
                        mCallback.handle(mPreviousState, mCurrentState, event);
                        break;
                    // For example, ordinal 8 or 38 moves to StateMeasureError, and the listener
                    // receives StateMeasure as the previous state.
                    case 8:
                    case 38:
                        changeState(stateMeasureError);
                        mCallback.handle(mPreviousState, mCurrentState, event);
                        break;
                    case 43:
                    case 45:
                    case 52:
                    case 68:
                    case 34:
                        changeState(stateAnalyzing);
                        mCallback.handle(mPreviousState, mCurrentState, event);
                        break;
                    case 20:
                    case 44:
                        changeState(stateUserInterrupted);
                        mCallback.handle(mPreviousState, mCurrentState, event);
                        break;
                    case 21:
                    case 27:
                    case 9:
                    case 41:
                        changeState(stateBadFrames);
                        mCallback.handle(mPreviousState, mCurrentState, event);
                        break;
                    default:
                        mCallback.onStateMachineError("Unknown Event", mCurrentState, event);
                        break;
                }
            }
        }
    }

    /**
     * Reached from StateMeasure or StateAnalyzing; apart from GOTO_START, the only way out is the
     * two ordinals that reset to the start state.
     */
    class StateBadFrames extends StateImpl
    {
        StateBadFrames()
        {
            super(State.BAD_FRAMES);
        }

        /**
         * This state ignores events while no callback is registered.
         */
        @Override
        public void handleEvent(final Event event)
        {
            if (mCallback == null)
            {
                return;
            }
            // cases are Event ordinals
            switch(event.ordinal())
            {
                case 12:
                case 17:
                    changeState(stateInitial);
                    mCallback.handle(mPreviousState, mCurrentState, event);
                    break;
                case 7:
                case 35:
                    mCallback.handle(mPreviousState, mCurrentState, event);
                    break;
                default:
                    mCallback.onStateMachineError("Unknown Event", mCurrentState, event);
                    break;
            }
        }
    }

    /**
     * The paused measurement: RESUME goes back to StateMeasure, BAD_CAMERA to StateMeasureError
     * and CANCEL_BUTTON to StateFinishEarly, while camera and license events are only reported.
     */
    class StateUserInterrupted extends StateImpl
    {
        StateUserInterrupted()
        {
            super(State.USER_INTERRUPTED);
        }

        @Override
        public void handleEvent(final Event event)
        {
            if (mCallback != null)
            {
                switch(event)
                {
                    case BAD_CAMERA:
                        changeState(stateMeasureError);
                        mCallback.handle(mPreviousState, mCurrentState, event);
                        break;
                    case RESUME:
                        changeState(stateMeasure);
                        mCallback.handle(mPreviousState, mCurrentState, event);
                        break;
                    case CAMERA_READY:
                    case RESUME_BUTTON:
                    case NETWORK_INVALID_LICENSE:
                    case RESTART_CAMERA:
                        mCallback.handle(mPreviousState, mCurrentState, event);
                        break;
                    case STAGE_COMPLETE:
                        break;
                    case CANCEL_BUTTON:
                        changeState(stateFinishEarly);
                        mCallback.handle(mPreviousState, mCurrentState, event);
                        break;
                    default:
                        mCallback.onStateMachineError("Unknown Event", mCurrentState, event);
                        break;
                }
            }
        }
    }

    /**
     * Only ordinal 17 leaves this state, going back to start, and ordinal 56 is dropped without
     * any callback. The reported group includes the ordinals that move StateMeasure into
     * StateAnalyzing, so here those are only relayed.
     */
    class StateFinishEarly extends StateImpl
    {
        StateFinishEarly()
        {
            super(State.FINISH_EARLY);
        }

        @Override
        public void handleEvent(final Event event)
        {
            if (mCallback != null)
            {
                // cases are Event ordinals
                switch(event.ordinal())
                {
                    case 56:
                        break;
                    case 17:
                        changeState(stateInitial);
                        mCallback.handle(mPreviousState, mCurrentState, event);
                        break;
                    case 12:
                    case 1:
                    case 43:
                    case 45:
                    case 52:
                    case 68:
                    case 34:
                        mCallback.handle(mPreviousState, mCurrentState, event);
                        break;
                    default:
                        mCallback.onStateMachineError("Unknown Event", mCurrentState, event);
                        break;
                }
            }
        }
    }

    /**
     * Ordinals 43, 45, 52 and 68, which brought StateMeasure here, also move this state on to
     * StateComplete, along with 4 and 6. Ordinal 34 is not among them, so it reaches the error
     * branch here.
     */
    class StateAnalyzing extends StateImpl
    {
        StateAnalyzing()
        {
            super(State.ANALYZING);
        }

        @Override
        public void handleEvent(final Event event)
        {
            if (mCallback != null)
            {
                // cases are Event ordinals
                switch(event.ordinal())
                {
                    case 43:
                    case 45:
                    case 52:
                    case 68:
                    case 4:
                    case 6:
                        changeState(stateComplete);
                        mCallback.handle(mPreviousState, mCurrentState, event);
                        break;
                    case 38:
                    case 1:
                        changeState(stateMeasureError);
                        mCallback.handle(mPreviousState, mCurrentState, event);
                        break;
                    case 27:
                    case 41:
                        changeState(stateBadFrames);
                        mCallback.handle(mPreviousState, mCurrentState, event);
                        break;
                    default:
                        mCallback.onStateMachineError("Unknown Event", mCurrentState, event);
                        break;
                }
            }
        }
    }

    /**
     * Every event reaches handle, including unlisted ones, so this state never calls
     * onStateMachineError; only ordinal 17 changes state, back to start.
     */
    class StateComplete extends StateImpl
    {
        StateComplete()
        {
            super(State.COMPLETE);
        }

        @Override
        public void handleEvent(final Event event)
        {
            if (mCallback != null)
            {
                // cases are Event ordinals
                switch(event.ordinal())
                {
                    case 17:
                        changeState(stateInitial);
                        mCallback.handle(mPreviousState, mCurrentState, event);
                        break;
                    case 51:
                    case 7:
                    case 35:
                        mCallback.handle(mPreviousState, mCurrentState, event);
                        break;
                    default:
                        mCallback.handle(mPreviousState, mCurrentState, event);
                        break;
                }
            }
        }
    }

    /**
     * A measurement request from here passes through StateGetLibrary as it does from the start
     * state. Any other event is rejected without moving, so apart from those requests only
     * GOTO_START leaves this state.
     */
    class StateInspectCargo extends StateImpl
    {
        StateInspectCargo()
        {
            super(State.INSPECT_CARGO);
        }

        @Override
        public void handleEvent(final Event event)
        {
            if (mCallback != null)
            {
                switch (event)
                {
                    case ACCUMULATE:
                    case REAL_TIME_BUTTON:
                        changeState(stateGetLibrary);
                        mCallback.handle(mPreviousState, mCurrentState, event);
                        break;
                    // Swallowed without notifying the listener.
                    case CANCEL_BUTTON:
                        // stay here
                        break;
                    default:
                        mCallback.onStateMachineError("Unknown Event", mCurrentState, event);
                        break;
                }
            }
        }
    }

    /**
     * This state ignores events while no callback is registered.
     */
    class StateMeasureError extends StateImpl
    {
        StateMeasureError()
        {
            super(State.MEASURE_ERROR);
        }

        @Override
        public void handleEvent(final Event event)
        {
            if (mCallback == null)
            {
                return;
            }
            // DISMISS_BUTTON returns to start and MORE_BUTTON opens the detail state; both network
            // license results are dropped here so that they raise no error.
            switch(event)
            {
                case DISMISS_BUTTON:
                    changeState(stateInitial);
                    mCallback.handle(mPreviousState, mCurrentState, event);
                    break;
                case MORE_BUTTON:
                    changeState(stateMeasureErrorMore);
                    mCallback.handle(mPreviousState, mCurrentState, event);
                    break;
                case NETWORK_LICENSE_READY:
                case NETWORK_LICENSE_FAILED:
                    break;
                default:
                    mCallback.onStateMachineError("Unknown Event", mCurrentState, event);
                    break;
            }
        }
    }

    /**
     * After BACK_BUTTON, mPreviousState is this detail state; DISMISS_BUTTON resets to start from
     * either error level.
     */
    class StateMeasureErrorMore extends StateImpl
    {
        StateMeasureErrorMore()
        {
            super(State.MEASURE_ERROR_MORE);
        }

        @Override
        public void handleEvent(final Event event)
        {
            if (mCallback != null)
            {
                switch (event)
                {
                    case BACK_BUTTON:
                        changeState(stateMeasureError);
                        mCallback.handle(mPreviousState, mCurrentState, event);
                        break;
                    case DISMISS_BUTTON:
                        changeState(stateInitial);
                        mCallback.handle(mPreviousState, mCurrentState, event);
                        break;
                    default:
                        mCallback.onStateMachineError("Unknown Event", mCurrentState, event);
                        break;
                }
            }
        }
    }
}
