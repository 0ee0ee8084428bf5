// Stand-in for the AT Internet (Piano) Android tracker SDK, which is not served here: only the
// members echo calls, written from those calls.
package com.atinternet.tracker;

/**
 * The visitor's consent, for every tracker: an opted-out visitor's hits are not sent, unless the
 * tracker sends them anyway as anonymous "opt-out" hits.
 */
public class Privacy {

    private static volatile boolean optedOut = false;

    public static void setVisitorOptOut() {
        optedOut = true;
    }

    public static void setVisitorOptIn() {
        optedOut = false;
    }

    static boolean isVisitorOptedOut() {
        return optedOut;
    }
}
