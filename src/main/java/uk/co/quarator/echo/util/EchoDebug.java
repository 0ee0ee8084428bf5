/*
 * Process-wide debug switches for the Echo code: static flags decide whether a reported problem is
 * dropped, written to the Android log under one tag, or thrown as a runtime exception.
 * DEBUG_ENABLED gates every reporting method, THROW_ON_ERROR picks throwing over logging, and
 * level filters log calls by enum order. The state is plain static fields with no synchronization,
 * so it is read at each report.
 */
package uk.co.quarator.echo.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

import uk.co.quarator.echo.enumerations.EchoDebugLevel;

public final class EchoDebug {

    /**
     * Minimum level accepted by log; a call whose level ordinal is lower than this one's is
     * dropped.
     */
    public static EchoDebugLevel level = EchoDebugLevel.ERROR;

    public static boolean DEBUG_ENABLED;

    private static final String ECHO_TAG = "ECHO";
    private static boolean THROW_ON_ERROR;

    private EchoDebug() {}

    public static void enable() {
        DEBUG_ENABLED = true;
    }

    public static void disable() {
        DEBUG_ENABLED = false;
    }

    public static void setThrowExceptionOnError(boolean shouldThrow) {
        THROW_ON_ERROR = shouldThrow;
    }

    /**
     * Throws whenever debugging is enabled, whatever THROW_ON_ERROR holds; with debugging off the
     * message is discarded.
     */
    public static void reportError(String errorMessage) {

        if (DEBUG_ENABLED) {
            throw new RuntimeException(ECHO_TAG + ": " + errorMessage);
        }
    }

    /**
     * With debugging on, either rethrows the given exception unchanged or writes its full stack
     * trace to the log as one entry.
     */
    public static void reportError(RuntimeException e, boolean throwExcpteion) {
        if (!DEBUG_ENABLED) {
            return;
        }
        if (THROW_ON_ERROR) {
            throw e;
        } else {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Log.e(ECHO_TAG, errors.toString());
        }
    }

    public static void log(EchoDebugLevel logLevel, String logString, Throwable logThrowable) {

        // The ordinal comparison means the enum's declaration order defines severity, so a level
        // declared before the current threshold is filtered out.
        if (!DEBUG_ENABLED || logLevel.ordinal() < EchoDebug.level.ordinal()) {
            return;
        }

        // Every message that passes the filter goes out at error priority, whatever logLevel is;
        // only ERROR-level messages can also throw.
        Log.e(ECHO_TAG, logString);

        if (THROW_ON_ERROR && logLevel == EchoDebugLevel.ERROR) {
            throw new RuntimeException(ECHO_TAG + ": " + logString);
        }
    }

    public static void reportArgumentError(String errorMessage) {
        if (DEBUG_ENABLED) {
            if (THROW_ON_ERROR) {
                throw new IllegalArgumentException(ECHO_TAG + ": " + errorMessage);
            } else {
                Log.e(ECHO_TAG, errorMessage);
            }
        }
    }
}
