/*
 * Wraps the JDK logger registered under a class's fully qualified name and forwards error and
 * warning messages, each with its throwable, at the SEVERE and WARNING levels.
 */
package com.cydevia.core.util.logging;

import java.util.logging.Level;

/**
 * Logger of a class, handing on to the JDK's logging.
 */
public class Logger {

    private final java.util.logging.Logger logger;

    private Logger(java.util.logging.Logger logger) {
        this.logger = logger;
    }

    /**
     * Each call creates a new wrapper around the JDK logger looked up by that name.
     */
    public static Logger getLogger(Class<?> clazz) {
        return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
    }

    public void error(String message, Throwable t) {
        logger.log(Level.SEVERE, message, t);
    }

    public void warn(String message, Throwable t) {
        logger.log(Level.WARNING, message, t);
    }
}
