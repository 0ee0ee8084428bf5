/*
 * Clip type of a media item; only the undefined value exists.
 */
package uk.co.quarator.echo.enumerations;

public enum MediaClipType {
    UNDEFINED
}
