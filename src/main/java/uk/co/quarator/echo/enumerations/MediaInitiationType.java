/*
 * How media playback began; only the undefined value exists.
 */
package uk.co.quarator.echo.enumerations;

public enum MediaInitiationType {
    UNDEFINED
}
