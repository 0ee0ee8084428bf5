/*
 * Describes the content that an activity event refers to and writes its fields, plus a nested
 * version object, as one JSON object. Each string getter goes through StringUtils.nullIfEmpty. The
 * version is converted by Version.toJsonObject only when it is present.
 */
package uk.co.quarator.echo.delegate.bbc.eventmodel;

import java.io.Serializable;

import org.json.JSONObject;

import uk.co.quarator.echo.util.EchoDebug;
import uk.co.quarator.echo.util.StringUtils;

public class Content implements Serializable {

    private String id;
    private String language;
    private String media_type;
    private String type;
    private String title;
    private String mode;
    /**
     * Optional; when it is null, getVersion returns null and toJsonObject writes no version key.
     */
    private Version version;

    public Content(String id, String language, String media_type, String type, String title, String mode, Version version) {
        this.id = id;
        this.language = language;
        this.media_type = media_type;
        this.type = type;
        this.title = title;
        this.mode = mode;
        this.version = version;
    }

    public String getId() {
        return StringUtils.nullIfEmpty(id);
    }

    public  String getLanguage() {
        return StringUtils.nullIfEmpty(language);
    }

    public String getMediaType() {
        return StringUtils.nullIfEmpty(media_type);
    }

    public String getType() {
        return StringUtils.nullIfEmpty(type);
    }

    public String getTitle() {
        return StringUtils.nullIfEmpty(title);
    }

    public String getMode() {
        return StringUtils.nullIfEmpty(mode);
    }

    public JSONObject getVersion() {
        if (version == null ) {
            return null;
        } else  {
            return version.toJsonObject();
        }
    }


    /**
     * org.json drops keys whose value is null, so the object holds only fields whose getters
     * return non-null; if only id and title do, the result has just those two keys.
     */
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", getId());
            jsonObject.put("language", getLanguage());
            jsonObject.put("media_type", getMediaType());
            jsonObject.put("type", getType());
            jsonObject.put("title", getTitle());
            jsonObject.put("mode", getMode());
            jsonObject.put("version", getVersion());
        } catch(Exception e) {
            // Failures are reported and the partial object is returned instead of throwing.
            EchoDebug.reportError(new RuntimeException("Unable to write Content to JSON String: " + e.getMessage()), true);
        }

        return jsonObject;
    }

}
