/*
 * Logging entry points at debug, info and error levels, each taking a tag and a message.
 */
package com.lanvilix.beingintouch.utils;

// Logging calls are no-ops.
public class Logger {

    public static void logDebug(String tag , String message) {
    }

    public static void logInfo(String tag , String message) {
    }
    public static void logError(String tag , String message) {
    }
}
