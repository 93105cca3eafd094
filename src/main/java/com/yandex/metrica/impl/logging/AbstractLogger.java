/*
 * Writes Android log lines at info, warning or error level only while an enabled flag is set,
 * using a subclass's tag and prefix. Calls with arguments go through the subclass's format step,
 * and if that throws, only the prefix is logged.
 */
package com.yandex.metrica.impl.logging;

import android.support.annotation.VisibleForTesting;
import android.util.Log;

public abstract class AbstractLogger {

    /**
     * Volatile so that enable() called on one thread is seen by loggers on other threads; nothing
     * here resets it to false.
     */
    private volatile boolean enabled = false;

    public AbstractLogger(boolean enabled) {
        this.enabled = enabled;
    }

    abstract String tag();

    abstract String prefix();

    abstract String format(String message, Object[] args);

    public void enable() {
        enabled = true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void info(String message) {
        log(Log.INFO, message);
    }

    public void warning(String message) {
        log(Log.WARN, message);
    }

    public void error(String message) {
        log(Log.ERROR, message);
    }

    public void info(String message, Object... args) {
        log(Log.INFO, message, args);
    }

    public void warning(String message, Object... args) {
        log(Log.WARN, message, args);
    }

    void log(int level, String message) {
        if (enabled) {
            Log.println(level, tag(), prefix() + nonNull(message));
        }
    }

    void log(int level, String message, Object... args) {
        if (enabled) {
            Log.println(level, tag(), buildMessage(message, args));
        }
    }

    // Falls back to a plain message if formatting fails
    private String buildMessage(String message, Object[] args) {
        String logMessage;
        try {
            logMessage = prefix() + format(nonNull(message), args);
        } catch (Throwable e) {
            logMessage = fallbackMessage();
        }
        return logMessage;
    }

    @VisibleForTesting
    String fallbackMessage() {
        return prefix();
    }

    private static String nonNull(String str) {
        // Keeps a null message from showing up as the text null after the prefix.
        return str == null ? "" : str;
    }
}
