/*
 * Abstract factory that builds a concrete Reading for a request and its listeners.
 */
package com.alteno.gammapix.reading;

import com.alteno.gammapix.location.LocationListener;

public abstract class ReadingFactory
{
    public abstract Reading getReading( ReadingRequest request, ReadingListener listener, LocationListener locationListener );
}
