/*
 * Both methods match Delegate's own signatures, so a Delegate that also implements this can be
 * handed to the broker as its target.
 */
package uk.co.quarator.echo.interfaces;

import java.util.HashMap;

/**
 * What OnDemandBroker reports back: heartbeats and the pause at the end of the media.
 */
public interface OnDemandInterface {
    void avUserActionEvent(String category, String action, long position, HashMap<String, String> labels);
    void avPauseEvent(long position, HashMap<String, String> labels);
}
