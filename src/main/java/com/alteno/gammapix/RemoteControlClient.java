/*
 * Declares a client that registers a device key for a context, a callback that receives an integer
 * status, and codes for connected, error and unknown outcomes.
 */
package com.alteno.gammapix;

import android.content.Context;

public abstract class RemoteControlClient {
    abstract public void register(Context context, String deviceKey);

    public interface RemoteControlClientOnComplete {
        public void onComplete(int status);
    }

    //region Members
    public final static int STATUS_CONNECTED = 402;     // Connected successfully
    public final static int STATUS_ERROR = 403;         // Encountered an error
    public final static int STATUS_UNKNOWN = 400;       // Unknown response
    //endregion
}
