/*
 * Position keeper started and stopped around playback; setPosition moves it, and getters read
 * position, timestamps and the interval maximum.
 */
package uk.co.quarator.echo.interfaces;

/**
 * Keeps the media position between player updates, in milliseconds.
 */
public interface Broker {
    void start();
    void stop();
    long getRawTimestamp();
    long getTimestamp();
    long getPosition();
    long getCurrentIntervalMaxPosition();
    void setPosition(long position);
}
