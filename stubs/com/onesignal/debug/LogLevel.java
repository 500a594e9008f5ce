/*
 * Stand-in for the OneSignal push service SDK (see OneSignal.java): the log levels its callers use.
 */
package com.onesignal.debug;

public enum LogLevel {
    /**
     * Only two of the SDK's levels.
     */
    VERBOSE,
    WARN
}
