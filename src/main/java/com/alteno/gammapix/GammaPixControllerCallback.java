/*
 * Event callback that can also register and unregister a GammaPixModel.
 */
package com.alteno.gammapix;

import com.alteno.gammapix.state.Event;

public interface GammaPixControllerCallback extends EventCallback {
    void registerModelCallback(GammaPixModel modelCallback);
    void unregisterModelCallback();
    @Override
    void triggerEvent(Event event);
}
