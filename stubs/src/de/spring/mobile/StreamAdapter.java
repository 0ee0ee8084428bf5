// Stand-in for the Kantar SpringStreams (BARB) Android SDK, which is not served here: only the
// members echo calls, written from those calls.
package de.spring.mobile;

/**
 * What the SDK reads from the player while a stream is measured; positions and durations in
 * seconds.
 */
public interface StreamAdapter {

    interface Meta {
        int getScreenWidth();

        int getScreenHeight();

        String getPlayerName();

        String getPlayerVersion();
    }

    Meta getMeta();

    int getPosition();

    int getDuration();

    int getWidth();

    int getHeight();

    boolean isCasting();
}
