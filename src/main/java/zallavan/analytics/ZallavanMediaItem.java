/*
 * Tracks one playback session as a small state machine under the instance lock. Play, stop,
 * forced-stop and buffering calls move between IDLE, PLAYING, BUFFERING and STOPPED, counting each
 * move, and close leads to CLOSED, after which nothing changes. Played time is the sum of each
 * stretch from a play to the stop or stall that ends it. Settings are read only when the JSON is
 * built, so setSettings changes what the next write records.
 */
package zallavan.analytics;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The playback session of one media item, as the player reports it: how often playback started,
 * stopped, stalled and jumped, how long was played, and the last position. saveCurrentState writes
 * the session as JSON to zallavan/&lt;session id&gt;.json under the temporary directory (the app's
 * cache directory on Android); close ends the session and writes it a last time.
 */
public class ZallavanMediaItem implements IZallavanMediaPlayer {

    private enum State {
        IDLE,
        PLAYING,
        BUFFERING,
        STOPPED,
        CLOSED
    }

    /**
     * Random for each instance, so each item writes its own file and never overwrites another
     * item's file.
     */
    private final String sessionId = UUID.randomUUID().toString();
    /**
     * setSettings is not synchronized, so volatile lets the locked methods see the newest
     * reference.
     */
    private volatile ZallavanMediaSettings settings;
    private State state = State.IDLE;
    private long position;
    /**
     * Where the current stretch of playing began; endPlay measures played time from it.
     */
    private long playStartPosition;
    private long playedMs;
    private int plays;
    private int stops;
    private int seeks;
    private int bufferings;

    private ZallavanMediaItem(ZallavanMediaSettings settings) {
        this.settings = settings;
    }

    public static ZallavanMediaItem createItem(ZallavanMediaSettings settings) {
        return new ZallavanMediaItem(settings);
    }

    public ZallavanMediaSettings getSettings() {
        return settings;
    }

    public void setSettings(ZallavanMediaSettings settings) {
        this.settings = settings;
    }

    /**
     * A play while already playing is the same play. Resuming somewhere else than where playback
     * stopped counts as a seek.
     */
    public synchronized void mediaPlay(long positionMs) {
        // A repeat play while PLAYING is ignored, so plays counts starts, not calls.
        if (state == State.CLOSED || state == State.PLAYING) {
            return;
        }
        // Only a resume from STOPPED counts as a seek. Stopping at 12000 and playing at 30000 adds
        // one seek. Playing from IDLE, or straight from BUFFERING, never counts one.
        if (state == State.STOPPED && positionMs != position) {
            seeks++;
        }
        plays++;
        state = State.PLAYING;
        position = positionMs;
        playStartPosition = positionMs;
    }

    /**
     * Only a running or stalled playback can stop.
     */
    public synchronized void mediaStop(long positionMs) {
        if (state != State.PLAYING && state != State.BUFFERING) {
            return;
        }
        // endPlay runs before the state changes because it adds time only while the state is still
        // PLAYING. Playing at 5000 and stopping at 20000 adds 15000 to playedMs.
        endPlay(positionMs);
        stops++;
        state = State.STOPPED;
    }

    /**
     * Stops whatever the state, at the last known position.
     */
    public synchronized void mediaForceStop() {
        if (state == State.CLOSED) {
            return;
        }
        // Unlike mediaStop, this counts a stop even from IDLE or STOPPED.
        endPlay(position);
        stops++;
        state = State.STOPPED;
    }

    public synchronized void mediaStartBuffering(long positionMs) {
        if (state == State.CLOSED || state == State.BUFFERING) {
            return;
        }
        // A stall ends the current stretch, so time spent buffering is not counted as played.
        endPlay(positionMs);
        bufferings++;
        state = State.BUFFERING;
    }

    /**
     * The player reports a play next if it is still running.
     */
    public synchronized void mediaStopBuffering() {
        // Leaves BUFFERING for STOPPED, not PLAYING, so the next mediaPlay starts a new stretch
        // and counts another play.
        if (state == State.BUFFERING) {
            state = State.STOPPED;
        }
    }

    @Override
    public synchronized void saveCurrentState() {
        if (state != State.CLOSED) {
            write();
        }
    }

    @Override
    public synchronized void close() {
        if (state == State.CLOSED) {
            return;
        }
        // mediaStop does nothing unless the item is playing or buffering, so closing from IDLE or
        // STOPPED adds no stop.
        mediaStop(position);
        // CLOSED is set before the write, so the last saved JSON shows state CLOSED.
        state = State.CLOSED;
        write();
    }

    private void endPlay(long positionMs) {
        // A stretch ending at or before its start, such as a stop reported at an earlier position,
        // adds nothing.
        if (state == State.PLAYING && positionMs > playStartPosition) {
            playedMs += positionMs - playStartPosition;
        }
        // position changes even when no time is added, and a later forced stop or close uses this
        // value.
        position = positionMs;
    }

    private void write() {
        // The folder under the java.io.tmpdir property is created when missing, and each write
        // overwrites the same file.
        File dir = new File(System.getProperty("java.io.tmpdir"), "zallavan");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, sessionId + ".json"))) {
            out.write(toJson().toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("session", sessionId);
        json.put("state", state.name());
        json.put("position", position);
        json.put("played", playedMs);
        json.put("plays", plays);
        json.put("stops", stops);
        json.put("seeks", seeks);
        json.put("bufferings", bufferings);
        // settings and its mediaType must not be null here, since both are dereferenced.
        json.put("title", settings.title);
        json.put("duration", settings.duration);
        json.put("player", settings.playerName);
        // org.json removes a key whose value is null, so a null labels map, title, player, content
        // id or mime type leaves that key out.
        json.put("labels", settings.labels == null ? null : new JSONObject(settings.labels));
        json.put("contentId", settings.contentId);
        json.put("mediaType", settings.mediaType.name());
        json.put("mimeType", settings.mimeType);
        return json;
    }
}
