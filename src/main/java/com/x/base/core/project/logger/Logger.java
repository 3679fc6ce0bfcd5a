/*
 * Forwards to an SLF4J logger, keeping the {} placeholders and arguments as given.
 */
package com.x.base.core.project.logger;

/**
 * Logs through SLF4J; messages take {} placeholders.
 */
public class Logger {

    private final org.slf4j.Logger slf4jLogger;

    Logger(org.slf4j.Logger slf4jLogger) {
        this.slf4jLogger = slf4jLogger;
    }

    public void info(String format, Object... arguments) {
        slf4jLogger.info(format, arguments);
    }

    public void warn(String format, Object... arguments) {
        slf4jLogger.warn(format, arguments);
    }

    public void debug(String message) {
        slf4jLogger.debug(message);
    }

    /**
     * Logs the exception's message together with its stack trace.
     */
    public void error(Exception e) {
        slf4jLogger.error(e.getMessage(), e);
    }
}
