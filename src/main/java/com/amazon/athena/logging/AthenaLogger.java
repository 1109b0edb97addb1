/*
 * Wraps an SLF4J logger named after the given class and forwards trace, debug and warn calls with
 * their format string and arguments unchanged. Instances come only from of, since the constructor
 * is private.
 */
package com.amazon.athena.logging;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands each message on to SLF4J, so the caller picks the backend.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class AthenaLogger
{
    private final Logger logger;

    public static AthenaLogger of(Class<?> type)
    {
        return new AthenaLogger(LoggerFactory.getLogger(type));
    }

    public void trace(String format, Object... arguments)
    {
        logger.trace(format, arguments);
    }

    public void debug(String format, Object... arguments)
    {
        logger.debug(format, arguments);
    }

    public void warn(String format, Object... arguments)
    {
        logger.warn(format, arguments);
    }
}
