/*
 * Turns the text of a flat JSON object into a map of strings.
 */
package uk.co.quarator.echo.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

public final class SerializationUtils {

    private SerializationUtils() {}

    /**
     * A JSON object's members as strings; throws JSONException for anything else.
     */
    public static HashMap<String, String> jsonToHashMap(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        // A new map on every call, so the caller owns it; the member order of the JSON is not
        // kept.
        HashMap<String, String> map = new HashMap<>();
        // keys walks only the top-level names; a nested object remains a single member, read by
        // getString below.
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, object.getString(key));
        }
        return map;
    }
}
