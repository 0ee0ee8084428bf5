// Stand-in for the AT Internet (Piano) Android tracker SDK, which is not served here: only the
// members echo calls, written from those calls.
package com.atinternet.tracker;

public class Video extends RichMedia {

    Video(Tracker tracker, int playerId, String name) {
        super(tracker, playerId, "video", name, false);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
