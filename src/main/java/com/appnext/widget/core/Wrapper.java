/*
 * Logging hooks that accept a message or throwable and do nothing.
 */
package com.appnext.widget.core;

public class Wrapper {

    public static void log(String message) {
    }

    public static void logException(Throwable throwable) {
    }
}
