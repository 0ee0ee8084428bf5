/*
 * Carries the playhead position for an event that ActivityEvent treats as AV, and writes it as a
 * JSON object with a single playhead_position key.
 */
package uk.co.quarator.echo.delegate.bbc.eventmodel;

import java.io.Serializable;

import org.json.JSONObject;

import uk.co.quarator.echo.util.EchoDebug;
import uk.co.quarator.echo.util.StringUtils;

public class Player  implements Serializable{
    private String playhead_position;


    public Player(String playhead_position) {
        this.playhead_position = playhead_position;
    }

    /**
     * The position is kept as a string and returned through nullIfEmpty, with no numeric parsing
     * or range check here.
     */
    public String getPlayHeadPosition() {
        return StringUtils.nullIfEmpty(playhead_position);
    }

    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("playhead_position", getPlayHeadPosition());
        } catch (Exception e) {
            EchoDebug.reportError(new RuntimeException("Unable to write Player to JSON String: " + e.getMessage()), true);
        }

        return jsonObject;
    }
}
