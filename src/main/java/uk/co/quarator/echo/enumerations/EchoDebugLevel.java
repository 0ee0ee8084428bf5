/*
 * Debug severities; a constant's position is its rank, so reordering changes comparisons.
 */
package uk.co.quarator.echo.enumerations;

/**
 * Declared in ascending order: EchoDebug compares ordinals.
 */
public enum EchoDebugLevel {
    INFO,
    WARN,
    ERROR
}
