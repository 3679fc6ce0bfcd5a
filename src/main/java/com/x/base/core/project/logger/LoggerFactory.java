/*
 * Wraps a new SLF4J logger, named after the class, on each call.
 */
package com.x.base.core.project.logger;

public class LoggerFactory {

    private LoggerFactory() {
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(org.slf4j.LoggerFactory.getLogger(clazz));
    }
}
