// Stand-in for the AT Internet (Piano) Android tracker SDK, which is not served here: only the
// members echo calls, written from those calls.
package com.atinternet.tracker;

/**
 * One player; its media are sent with plyr=&lt;player id&gt;.
 */
public class MediaPlayer {

    private final Tracker tracker;
    private final int playerId;

    MediaPlayer(Tracker tracker, int playerId) {
        this.tracker = tracker;
        this.playerId = playerId;
    }

    public Medias Videos() {
        return new Medias("video", false);
    }

    public Medias Audios() {
        return new Medias("audio", false);
    }

    public Medias LiveVideos() {
        return new Medias("video", true);
    }

    public Medias LiveAudios() {
        return new Medias("audio", true);
    }

    public class Medias {
        private final String type;
        private final boolean live;

        Medias(String type, boolean live) {
            this.type = type;
            this.live = live;
        }

        public RichMedia add(String name) {
            return add(name, 0);
        }

        /**
         * On-demand media get their duration in seconds; live media have none.
         */
        public RichMedia add(String name, int duration) {
            if (live) {
                return new RichMedia(tracker, playerId, type, name, true);
            }
            RichMedia media = type.equals("audio")
                    ? new Audio(tracker, playerId, name) : new Video(tracker, playerId, name);
            media.duration = duration;
            return media;
        }
    }
}
