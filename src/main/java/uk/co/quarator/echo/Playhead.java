package uk.co.quarator.echo;

/**
 * A stopwatch: milliseconds elapsed while started, kept across stop and start until reset.
 */
public class Playhead {

    private long elapsed = 0;
    private long startedAt = -1;

    public synchronized void start() {
        if (startedAt < 0) {
            startedAt = System.currentTimeMillis();
        }
    }

    public synchronized void stop() {
        if (startedAt >= 0) {
            elapsed += System.currentTimeMillis() - startedAt;
            startedAt = -1;
        }
    }

    public synchronized void reset() {
        elapsed = 0;
        startedAt = -1;
    }

    public synchronized long getPosition() {
        return startedAt < 0 ? elapsed : elapsed + System.currentTimeMillis() - startedAt;
    }
}
