package uk.co.quarator.echo.delegate.bbc.eventmodel;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.quarator.echo.util.EchoDebug;
import uk.co.quarator.echo.util.StringUtils;

/**
 * Model representation of a CustomEvent at the library core.
 */

public class CustomEvent extends BBCEvent {

    private final String id;
    private final String customEventJson;
    private final String eventCategory;
    private final String eventAction;
    private final String appName;
    private final String appType;
    private final String time;
    private final String destination;
    private final String producer;

    /**
     * customEventJson is the caller's JSON body. The other fields are layered on top of it in
     * toJsonObject.
     */
    public CustomEvent(String id, String customEventJson, String eventCategory, String eventAction, String appName, String appType, String time, String destination, String producer) {
        this.id = id;
        this.customEventJson = customEventJson;
        this.eventCategory = eventCategory;
        this.eventAction = eventAction;
        this.appName = appName;
        this.appType = appType;
        this.time = time;
        this.destination = destination;
        this.producer = producer;
    }

    public String getEventCategory() {
        return eventCategory;
    }

    @Override
    public JSONObject toJsonObject() {
        // Kept as the result if parsing customEventJson throws, so a bad body yields an empty
        // object rather than null.
        JSONObject baseObject = new JSONObject();
        try {
            baseObject = new JSONObject(customEventJson);

            // Top-level non-nested.
            baseObject.put("id", id);
            // These fixed fields, and the id above, overwrite any same-named keys from
            // customEventJson. id and time skip nullIfEmpty.
            baseObject.put("event_time", time);
            baseObject.put("destination", StringUtils.nullIfEmpty(destination));
            baseObject.put("producer", StringUtils.nullIfEmpty(producer));

            // Nested values.
            JSONObject app = getOrCreateNestedJSONObject(baseObject, "app");
            // Keys from the body already inside "app" are kept; only name and type are replaced.
            app.put("name", appName);
            app.put("type", appType);

            // The same merge applies to "event": existing keys survive, while category and action
            // are overwritten.
            JSONObject event = getOrCreateNestedJSONObject(baseObject, "event");
            event.put("category", eventCategory);
            event.put("action", eventAction);
        } catch (JSONException e) {
            EchoDebug.reportError(new RuntimeException("Unable to write CustomEvent to JSON: " + e.getMessage()), true);
        }

        return baseObject;
    }

    /**
     * Utility method that either gets an existing named JSONObject that is part of obj, or create
     * (and add it to obj) and return an empty one.
     *
     * @param obj      the object in which a JSONObject is to be retrieved
     * @param jsonName the name of the JSONObject associated with obj which should be retrieved.
     * @return a JSONObject associated with "obj" with the given name, either referring to a
     * JSONObject already in the obj, or if that does not exist an empty JSONObject
     * ready to use.
     */
    private JSONObject getOrCreateNestedJSONObject(JSONObject obj, String jsonName) throws JSONException {
        // If jsonName holds a non-object value, getJSONObject throws. toJsonObject then returns
        // the object with only the keys set so far.
        if (obj.has(jsonName)) {
            return obj.getJSONObject(jsonName);
        } else {
            JSONObject newObj = new JSONObject();
            obj.put(jsonName, newObj);
            return newObj;
        }
    }

}
