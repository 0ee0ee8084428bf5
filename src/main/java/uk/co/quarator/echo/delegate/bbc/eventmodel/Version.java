/*
 * Holds a content version's id and duration and writes them as the JSON object nested under a
 * Content's version key.
 */
package uk.co.quarator.echo.delegate.bbc.eventmodel;

import java.io.Serializable;

import org.json.JSONObject;

import uk.co.quarator.echo.util.EchoDebug;
import uk.co.quarator.echo.util.StringUtils;

public class Version implements Serializable {
    private String id;
    /**
     * Stored as text and written without parsing, so any format the caller supplies passes through
     * unchanged.
     */
    private String duration;

    public Version(String id, String duration){
        this.id = id;
        this.duration = duration;
    }

    public String getId() {
        return StringUtils.nullIfEmpty(id);
    }

    public String getDuration() {
        return StringUtils.nullIfEmpty(duration);
    }

    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", getId());
            jsonObject.put("duration", getDuration());
        } catch (Exception e) {
            // Errors are reported, not thrown, so Content always gets an object back.
            EchoDebug.reportError(new RuntimeException("Unable to write Version to JSON String: " + e.getMessage()), true);
        }

        return jsonObject;
    }
}
