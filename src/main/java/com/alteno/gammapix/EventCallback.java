/*
 * Single-method callback through which state Events are delivered to a listener.
 */
package com.alteno.gammapix;

import com.alteno.gammapix.state.Event;

public interface EventCallback {
    void triggerEvent(Event event);
}
