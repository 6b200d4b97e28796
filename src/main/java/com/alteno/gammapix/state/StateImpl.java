package com.alteno.gammapix.state;

/**
 * Base template for each state.  Each state must implement this class
 * and handle its events.
 */
public abstract class StateImpl
{
    /**
     * The only identity a state has. Two instances built with the same State compare equal.
     */
    private final State mState;

    StateImpl(State state) {
        mState = state;
    }

    @Override
    public String toString() {
        return mState.toString();
    }

    /**
     * @param otherState the state to compare with
     * @return true if the two states are the same type
     */
    public boolean equals(StateImpl otherState) {
        return mState == otherState.mState;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StateImpl && equals((StateImpl) other);
    }

    @Override
    public int hashCode() {
        return mState.hashCode();
    }

    /**
     * @param state the state to compare with
     * @return true if this state is the same as the specified state
     */
    public boolean is(State state) {
        return mState == state;
    }

    /**
     * @return an integer representation of this state
     */
    public int toId() {
        // The id follows declaration order in State.
        return mState.ordinal();
    }

    public abstract void handleEvent(Event event);
}
