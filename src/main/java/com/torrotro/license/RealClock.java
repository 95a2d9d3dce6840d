/*
 * Milliseconds since the epoch, read from the system clock on every call.
 */
package com.torrotro.license;

/**
 * The system's clock.
 */
public class RealClock implements Clock {

    @Override
    public long millis() {
        return System.currentTimeMillis();
    }
}
