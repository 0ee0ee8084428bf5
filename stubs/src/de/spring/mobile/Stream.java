// Stand-in for the Kantar SpringStreams (BARB) Android SDK, which is not served here: only the
// members echo calls, written from those calls.
package de.spring.mobile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One measured stream. Every second it reads the adapter's position and records the stretches
 * played (a jump of more than 2 seconds starts a new stretch). It reports on start, every 20
 * seconds, and once more on stop.
 */
public class Stream {

    private static final int SAMPLE_SECONDS = 1;
    private static final int REPORT_EVERY_SAMPLES = 20;

    private final SpringStreams springStreams;
    private final StreamAdapter adapter;
    private final Map<String, Object> attributes;
    private final List<int[]> played = new ArrayList<>();
    private final ScheduledExecutorService sampler = Executors.newSingleThreadScheduledExecutor();
    private int samples = 0;
    private boolean stopped = false;

    Stream(SpringStreams springStreams, StreamAdapter adapter, Map<String, Object> attributes) {
        this.springStreams = springStreams;
        this.adapter = adapter;
        this.attributes = attributes;
        sample();
        report();
        sampler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                sample();
                if (++samples % REPORT_EVERY_SAMPLES == 0) {
                    report();
                }
            }
        }, SAMPLE_SECONDS, SAMPLE_SECONDS, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        sampler.shutdownNow();
        sample();
        report();
    }

    private synchronized void sample() {
        int position = adapter.getPosition();
        int[] last = played.isEmpty() ? null : played.get(played.size() - 1);
        if (last == null || position < last[1] || position - last[1] > 2) {
            played.add(new int[]{position, position});
        } else {
            last[1] = position;
        }
    }

    private synchronized void report() {
        StringBuilder stretches = new StringBuilder();
        for (int[] stretch : played) {
            stretches.append(stretches.length() == 0 ? "" : ";").append(stretch[0]).append('+').append(stretch[1]);
        }
        springStreams.report(adapter, attributes, stretches.toString());
    }
}
