// Stand-in for the AT Internet (Piano) Android tracker SDK, which is not served here: only the
// members echo calls, written from those calls.
package com.atinternet.tracker;

import android.util.SparseIntArray;

import java.util.LinkedHashMap;

/**
 * An audio or video medium. Each send is a hit with type, p (the medium's name), a (the action:
 * play, resume, info, pause, stop, move), m1 (duration in seconds), m5 (int/ext), m6 (live/clip),
 * plyr, s2 (level 2), the three themes, and prich/s2rich (the last page sent).
 */
public class RichMedia {

    private final Tracker tracker;
    private final int playerId;
    private final String type;
    private final String name;
    private final boolean live;
    private final String[] themes = new String[3];
    private boolean embedded;
    private int level2 = -1;
    int duration;

    RichMedia(Tracker tracker, int playerId, String type, String name, boolean live) {
        this.tracker = tracker;
        this.playerId = playerId;
        this.type = type;
        this.name = name;
        this.live = live;
    }

    public void setMediaTheme1(String theme) {
        themes[0] = theme;
    }

    public void setMediaTheme2(String theme) {
        themes[1] = theme;
    }

    public void setMediaTheme3(String theme) {
        themes[2] = theme;
    }

    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }

    public void setMediaLevel2(int level2) {
        this.level2 = level2;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * refreshDuration maps a minute of play to the refresh period in seconds from that minute on;
     * it is sent as rfsh=minute:seconds,...
     */
    public void sendPlay(SparseIntArray refreshDuration) {
        LinkedHashMap<String, String> extra = new LinkedHashMap<>();
        if (refreshDuration != null && refreshDuration.size() > 0) {
            StringBuilder refresh = new StringBuilder();
            for (int i = 0; i < refreshDuration.size(); i++) {
                refresh.append(i == 0 ? "" : ",").append(refreshDuration.keyAt(i)).append(':').append(refreshDuration.valueAt(i));
            }
            extra.put("rfsh", refresh.toString());
        }
        send("play", extra);
    }

    public void sendResume() {
        send("resume", null);
    }

    public void sendInfo(boolean buffering) {
        LinkedHashMap<String, String> extra = new LinkedHashMap<>();
        extra.put("buf", buffering ? "1" : "0");
        send("info", extra);
    }

    public void sendPause() {
        send("pause", null);
    }

    public void sendStop() {
        send("stop", null);
    }

    public void sendMove() {
        send("move", null);
    }

    private void send(String action, LinkedHashMap<String, String> extra) {
        LinkedHashMap<String, String> hit = new LinkedHashMap<>();
        if (level2 >= 0) {
            hit.put("s2", String.valueOf(level2));
        }
        hit.put("type", type);
        hit.put("p", name);
        hit.put("a", action);
        hit.put("m1", String.valueOf(duration));
        hit.put("m5", embedded ? "ext" : "int");
        hit.put("m6", live ? "live" : "clip");
        hit.put("plyr", String.valueOf(playerId));
        for (int i = 0; i < themes.length; i++) {
            if (themes[i] != null) {
                hit.put("mt" + (i + 1), themes[i]);
            }
        }
        String page = tracker.getLastScreenName();
        if (page != null) {
            hit.put("prich", page);
            hit.put("s2rich", String.valueOf(tracker.getLastScreenLevel2()));
        }
        if (extra != null) {
            hit.putAll(extra);
        }
        tracker.send(hit);
    }
}
