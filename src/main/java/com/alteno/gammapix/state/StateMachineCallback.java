/*
 * Listener contract for reporting state transitions and rejected events.
 */
package com.alteno.gammapix.state;

public interface StateMachineCallback
{
    void handle(StateImpl prev, StateImpl curr, Event event);

    void onStateMachineError(String str, StateImpl curr, Event event);
}
