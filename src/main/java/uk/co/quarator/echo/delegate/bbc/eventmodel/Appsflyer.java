/*
 * Wraps a single id and writes it as a JSON object with one id key, which becomes the appsflyer
 * field of an activity-type BBCMessage.
 */
package uk.co.quarator.echo.delegate.bbc.eventmodel;

import java.io.Serializable;

import org.json.JSONObject;

import uk.co.quarator.echo.util.EchoDebug;
import uk.co.quarator.echo.util.StringUtils;

public class Appsflyer implements Serializable {
    private String id;

    public Appsflyer(String id) {
        this.id = id;
    }

    public String getId() {
        return StringUtils.nullIfEmpty(id);
    }

    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", getId());
        } catch (Exception e) {
            // Errors are reported rather than thrown, so the returned object may be empty.
            EchoDebug.reportError(new RuntimeException("Unable to write Appsflyer to JSON String: " + e.getMessage()), true);
        }

        return jsonObject;
    }

}
