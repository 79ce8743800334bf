package com.bridelix;

import org.slf4j.LoggerFactory;

/**
 * Thin logging facade that adds a conventional debug flag on top of SLF4J.
 *
 * <p>Diagnostic messages are logged at info level only while debug mode is on,
 * while warnings and errors always reach the logging backend.</p>
 */
public final class Logger {

    private static final Logger INSTANCE = new Logger();
    private final org.slf4j.Logger delegate = LoggerFactory.getLogger("BrideLix");
    /**
     * volatile so a change made on one thread is seen by readers on other threads without locking.
     */
    private volatile boolean debugMode;

    private Logger() {
    }

    public static Logger get() {
        return INSTANCE;
    }

    public org.slf4j.Logger delegate() {
        return delegate;
    }

    public void setDebugMode(boolean enabled) {
        this.debugMode = enabled;
        // The notice is logged only when the flag turns on; turning it off logs nothing.
        if (enabled) delegate.info("Keep My Options diagnostic logging enabled.");
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void info(String message) {
        delegate.info(message);
    }

    public void info(String message, Object arg) {
        delegate.info(message, arg);
    }

    public void warn(String message) {
        delegate.warn(message);
    }

    public void warn(String message, Object arg) {
        delegate.warn(message, arg);
    }

    public void warn(String message, Throwable throwable) {
        delegate.warn(message, throwable);
    }

    public void error(String message) {
        delegate.error(message);
    }

    public void error(String message, Throwable throwable) {
        delegate.error(message, throwable);
    }

    public void debug(String message) {
        // Diagnostics go out at info level with a prefix, and only while debug mode is on;
        // otherwise they are dropped.
        if (debugMode) delegate.info("[diagnostic] " + message);
    }

    public void debug(String message, Object arg) {
        if (debugMode) delegate.info("[diagnostic] " + message, arg);
    }

    /**
     * Varargs form for messages with more than one placeholder argument.
     */
    public void debug(String message, Object... arguments) {
        if (debugMode) delegate.info("[diagnostic] " + message, arguments);
    }
}
