package com.alteno.gammapix;

/**
 * Remote control of readings. Only its completion callback is used in this flavour.
 */
public class RemoteControlClient {

    public interface RemoteControlClientOnComplete {
        void onComplete(int error);
    }
}
