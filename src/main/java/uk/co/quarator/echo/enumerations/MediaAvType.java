/*
 * Whether a piece of media is audio or video.
 */
package uk.co.quarator.echo.enumerations;

public enum MediaAvType {
    AUDIO,
    VIDEO
}
