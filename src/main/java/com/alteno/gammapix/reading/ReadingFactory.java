/*
 * Abstract factory that builds a Reading from a request, a reading listener and a location
 * listener.
 */
package com.alteno.gammapix.reading;

import com.alteno.gammapix.location.LocationListener;

public abstract class ReadingFactory {
    public abstract Reading getReading(ReadingRequest request, ReadingListener listener,
                                       LocationListener locationListener);
}
