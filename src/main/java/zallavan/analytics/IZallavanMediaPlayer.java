/*
 * Two calls that ZallavanMediaItem implements; after close there, saveCurrentState writes nothing.
 */
package zallavan.analytics;

/**
 * A player whose playback session is recorded: saveCurrentState writes the session as it is now,
 * close ends it.
 */
public interface IZallavanMediaPlayer {

    void saveCurrentState();

    void close();
}
