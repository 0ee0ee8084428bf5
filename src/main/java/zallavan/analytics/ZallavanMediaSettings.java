/*
 * Holds the description of one media item. Its package-private fields are read directly by
 * ZallavanMediaItem when it builds JSON.
 */
package zallavan.analytics;

import java.util.Map;

/**
 * What is being played: title, duration in ms, the player's name, extra labels, a content id,
 * audio or video, and the mime type.
 */
public class ZallavanMediaSettings {

    public enum MediaType {
        AUDIO_ON_DEMAND,
        VIDEO_ON_DEMAND
    }

    final String title;
    /**
     * The only field that can change after construction, through setDuration; volatile so a later
     * write sees the new value.
     */
    volatile long duration;
    final String playerName;
    final Map<String, String> labels;
    final String contentId;
    final MediaType mediaType;
    final String mimeType;

    /**
     * The empty form leaves title, player, labels and mime type null, duration 0 and the content
     * id empty, and marks the item as audio on demand.
     */
    public ZallavanMediaSettings() {
        this(null, 0, null, null, "", MediaType.AUDIO_ON_DEMAND, null);
    }

    public ZallavanMediaSettings(String title, long duration, String playerName, Map<String, String> labels,
                                 String contentId, MediaType mediaType, String mimeType) {
        this.title = title;
        this.duration = duration;
        this.playerName = playerName;
        this.labels = labels;
        this.contentId = contentId;
        this.mediaType = mediaType;
        this.mimeType = mimeType;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
