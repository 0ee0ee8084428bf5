/*
 * Builds the top-level payload that carries a batch of events in one of two shapes, chosen by
 * which public constructor was used. The activity constructor stores app, Appsflyer and an
 * ActivityEvent array. The custom constructor stores a CustomEvent array plus a category and a
 * request time, and leaves app and Appsflyer null. isCustomEvent picks the shape by whether
 * customEvents is non-null, and toJsonObject, getEvents and the two array writers all follow that
 * choice. Each nested object and event supplies its own JSON, and toJsonString serialises the
 * result.
 */
package uk.co.quarator.echo.delegate.bbc.eventmodel;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.quarator.echo.util.EchoDebug;
import uk.co.quarator.echo.util.StringUtils;

public class BBCMessage {
    private String id;
    private String device_id;
    private String collection_library;
    private String schema_version;
    private App app;
    private Appsflyer appsflyer;

    /**
     * Each public constructor sets only one of these two arrays, and a non-null customEvents is
     * what marks a custom message.
     */
    private ActivityEvent[] activityEvents;
    private CustomEvent[] customEvents;

    private String customEventCategory;
    private String requestTime;

    private String access_token;
    private String identity_token;
    private String trace;

    /**
     * Both public constructors use this for the common fields; the event arrays are left null here
     * and set by the caller.
     */
    private BBCMessage(String id, String device_id, String collection_library, String schema_version, App app, Appsflyer appsflyer, String access_token, String identity_token, String trace) {
        this.id = id;
        this.device_id = device_id;
        this.collection_library = collection_library;
        this.schema_version = schema_version;
        this.app = app;
        this.appsflyer = appsflyer;
        this.access_token = access_token;
        this.identity_token = identity_token;
        this.trace = trace;
    }

    public BBCMessage(String id, String device_id, String collection_library, String schema_version,
                      App app, Appsflyer appsflyer, ActivityEvent[] activityEvents, String access_token, String identity_token, String trace) {
        this(id, device_id, collection_library, schema_version, app, appsflyer, access_token, identity_token, trace);
        this.activityEvents = activityEvents;
    }

    public BBCMessage(String id, String device_id, String collection_library, String schema_version, CustomEvent[] customEvents,
                      String access_token,
                      String identity_token,
                      String trace,
                      String customEventCategory,
                      String requestTime) {
        // App and Appsflyer are passed as null because the custom shape never writes them. If
        // customEvents is itself null, the message falls back to the activity shape and writes an
        // empty events array.
        this(id, device_id, collection_library, schema_version, null, null, access_token, identity_token, trace);
        this.customEvents = customEvents;
        this.customEventCategory = customEventCategory;
        this.requestTime = requestTime;
    }

    public String getId() {
        return StringUtils.nullIfEmpty(id);
    }

    public String getDeviceId() {
        return StringUtils.nullIfEmpty(device_id);
    }

    public String getCollectionLibrary() {
        return StringUtils.nullIfEmpty(collection_library);
    }

    public String getSchemaVersion() {
        return StringUtils.nullIfEmpty(schema_version);
    }

    public JSONObject getApp() {
        if (app == null) {
            return null;
        } else {
            return app.toJsonObject();
        }
    }

    public JSONObject getAppsflyer() {
        if (appsflyer == null) {
            return null;
        } else {
            return appsflyer.toJsonObject();
        }
    }

    public ActivityEvent[] getActivityEvents() {
        return activityEvents;
    }

    public CustomEvent[] getCustomEvents() {
        return customEvents;
    }

    /**
     * Returns the custom events when present, otherwise the activity events. It gives an empty
     * array rather than null, so an activity message built with a null array yields a zero-length
     * array.
     */
    public BBCEvent[] getEvents() {
        BBCEvent[] events = isCustomEvent() ? this.customEvents : this.activityEvents;
        return events != null ? events : new BBCEvent[0];
    }

    public String getAccessToken() {
        return StringUtils.nullIfEmpty(access_token);
    }

    public String getIdentityToken() {
        return StringUtils.nullIfEmpty(identity_token);
    }

    public String getTrace() {
        return StringUtils.nullIfEmpty(trace);
    }

    /**
     * Unlike the other string getters, this one and getRequestTime return the stored value
     * directly, without nullIfEmpty.
     */
    public String getCustomEventCategory() {
        return customEventCategory;
    }

    public String getRequestTime() {
        return requestTime;
    }

    private JSONArray activityEventsToJsonArray() {
        JSONArray eventArray = new JSONArray();
        // A null or empty array yields an empty JSON array, so the events key is still written.
        if (getActivityEvents() == null || getActivityEvents().length == 0) {
            return eventArray;
        }

        try {
            // An exception from any event ends the loop, and the returned array keeps only the
            // events written before it.
            for (ActivityEvent event : getActivityEvents()) {
                eventArray.put(event.toJsonObject());
            }
        } catch (Exception e) {
            EchoDebug.reportError(new RuntimeException("Unable to write ActivityEvents on ActivityMessage to JSON Array: " + e.getMessage()), true);
        }

        return eventArray;
    }

    private JSONArray customEventsToJsonArray() {
        JSONArray eventArray = new JSONArray();
        if (getCustomEvents() == null || getCustomEvents().length == 0) {
            return eventArray;
        }

        try {
            for (CustomEvent customEvent : getCustomEvents()) {
                eventArray.put(customEvent.toJsonObject());
            }
        } catch (Exception e) {
            EchoDebug.reportError(new RuntimeException("Unable to write CustomEvents on ActivityMessage to JSON Array: " + e.getMessage()), true);
        }

        return eventArray;
    }

    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", getId());
            jsonObject.put("device_id", getDeviceId());
            jsonObject.put("collection_library", getCollectionLibrary());
            jsonObject.put("schema_version", getSchemaVersion());

            if (isCustomEvent()) {
                jsonObject.put("events", customEventsToJsonArray());
                jsonObject.put("event_category", getCustomEventCategory());
                jsonObject.put("request_time", getRequestTime());
                // In custom messages the device id is written a second time under
                // bag_correlation_id.
                jsonObject.put("bag_correlation_id", getDeviceId());
            } else {
                jsonObject.put("app", getApp());
                jsonObject.put("appsflyer", getAppsflyer());
                jsonObject.put("events", activityEventsToJsonArray());
            }

            // Written in both shapes, after the keys that belong to one shape only.
            jsonObject.put("trace", getTrace());

        } catch (Exception e) {
            EchoDebug.reportError(new RuntimeException("Unable to write BBCMessage to JSON: " + e.getMessage()), true);
        }

        return jsonObject;
    }

    public String toJsonString() {
        return toJsonObject().toString();
    }

    /**
     * Decides the shape for toJsonObject and getEvents; an empty but non-null customEvents array
     * still counts as custom.
     */
    private boolean isCustomEvent() {
        return customEvents != null;
    }
}
