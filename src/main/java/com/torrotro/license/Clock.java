/*
 * A single-method interface, so a lambda or a method reference such as now::get can serve as the
 * clock.
 */
package com.torrotro.license;

/**
 * The time the license checks run at, so that a test can hand in its own.
 */
public interface Clock {

    long millis();
}
