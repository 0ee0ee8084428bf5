/*
 * Models one activity event and turns it into a JSON object for a message's events array. Each
 * text field is read through StringUtils.nullIfEmpty, and because org.json drops a key whose value
 * is null, a getter that returns null leaves that key out. Content and Player are optional nested
 * objects, and each supplies its own JSON through its toJsonObject. The player block is written
 * only when both are set, which isAvEvent checks.
 */
package uk.co.quarator.echo.delegate.bbc.eventmodel;

import org.json.JSONObject;

import uk.co.quarator.echo.util.EchoDebug;
import uk.co.quarator.echo.util.StringUtils;

public class ActivityEvent extends BBCEvent {
    private String id;
    private String time;
    private String event_type;
    private String url;
    private String destination;
    private String producer;

    /**
     * Set by the constructor or by setContent and may be null, in which case getContent returns
     * null and no content key is written.
     */
    private Content content;
    /**
     * Not a constructor argument, so it stays null unless setPlayer is called.
     */
    private Player player;

    public ActivityEvent(String id,
                         String time,
                         String event_type,
                         String url,
                         String destination,
                         String producer,
                         Content content

    ) {
        this.id = id;
        this.time = time;
        this.event_type = event_type;
        this.url = url;
        this.destination = destination;
        this.producer = producer;
        this.content = content;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    /**
     * True only when both content and player are set, so a player set without content is not
     * written.
     */
    public Boolean isAvEvent() {
        return content != null && player != null;
    }

    public String getId() {
        return StringUtils.nullIfEmpty(id);
    }

    public String getTime() {
        return StringUtils.nullIfEmpty(time);
    }

    public String getEventType() {
        return StringUtils.nullIfEmpty(event_type);
    }

    public String getUrl() {
        return StringUtils.nullIfEmpty(url);
    }

    public String getDestination() {
        return StringUtils.nullIfEmpty(destination);
    }

    public String getProducer() {
        return StringUtils.nullIfEmpty(producer);
    }

    public JSONObject getContent() {
        if (content == null) {
            return null;
        } else {
            return content.toJsonObject();
        }
    }

    /**
     * toJsonObject calls this only after isAvEvent has confirmed that player is set.
     */
    public JSONObject getPlayer() {
        return player.toJsonObject();
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", getId());
            jsonObject.put("time", getTime());
            jsonObject.put("event_type", getEventType());
            jsonObject.put("url", getUrl());
            jsonObject.put("destination", getDestination());
            jsonObject.put("producer", getProducer());

            if (isAvEvent()) {
                jsonObject.put("player", getPlayer());
            }

            // Written in both cases; a null content leaves the key out.
            jsonObject.put("content", getContent());
        } catch (Exception e) {
            // On any failure the object keeps the keys written so far and is still returned, so
            // callers never get null.
            EchoDebug.reportError(new RuntimeException("Unable to write Event to JSON String: " + e.getMessage()), true);
        }

        return jsonObject;
    }

}
