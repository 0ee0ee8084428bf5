// Stand-in for the AT Internet (Piano) Android tracker SDK, which is not served here: only the
// members echo calls, written from those calls.
package com.atinternet.tracker;

/**
 * Told of each hit the tracker builds and sends (with its URL), and of its warnings and errors.
 */
public interface TrackerListener {

    enum HitStatus { Success, Failed }

    void warningDidOccur(String message);

    void sendDidEnd(HitStatus status, String hit);

    void errorDidOccur(String message);

    void buildDidEnd(HitStatus status, String hit);

    void saveDidEnd(String hit);

    void trackerNeedsFirstLaunchApproval(String message);

    void didCallPartner(String response);
}
