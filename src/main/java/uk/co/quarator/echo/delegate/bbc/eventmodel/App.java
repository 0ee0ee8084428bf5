/*
 * Holds an app id and a session id and writes them as a flat JSON object with keys id and
 * session_id, which BBCMessage uses as its app field.
 */
package uk.co.quarator.echo.delegate.bbc.eventmodel;

import java.io.Serializable;

import org.json.JSONObject;

import uk.co.quarator.echo.util.EchoDebug;
import uk.co.quarator.echo.util.StringUtils;

public class App implements Serializable {
    private String id;
    private String session_id;

    public App(String id, String session_id) {
        this.id = id;
        this.session_id = session_id;
    }

    public String getId() {
        return StringUtils.nullIfEmpty(id);
    }

    public String getSessionID() {
        return StringUtils.nullIfEmpty(session_id);
    }


    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", getId());
            jsonObject.put("session_id", getSessionID());
        } catch (Exception e) {
            // Failures are reported rather than thrown, and the partly filled object is still
            // returned.
            EchoDebug.reportError(new RuntimeException("Unable to write App to JSON: " + e.getMessage()), true);
        }

        return jsonObject;
    }
}
