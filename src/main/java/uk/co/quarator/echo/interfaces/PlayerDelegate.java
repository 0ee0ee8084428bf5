/*
 * The player implements this so delegates can read its position on demand.
 */
package uk.co.quarator.echo.interfaces;

/**
 * Supplied by the media player: its current position in milliseconds.
 */
public interface PlayerDelegate {
    long getPosition();
}
