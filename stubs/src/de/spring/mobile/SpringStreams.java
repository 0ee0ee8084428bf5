// Stand-in for the Kantar SpringStreams (BARB) Android SDK, which is not served here: only the
// members echo calls, written from those calls.
package de.spring.mobile;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Measures streams for a site and sends each report by GET to the collector: the site, the
 * application, the stream's attributes, the stretches played (pst=from+to;...), duration, the
 * player and the screen. With offline mode on, reports that cannot be sent are kept and sent
 * before the next one.
 */
public class SpringStreams {

    private final String site;
    private final String application;
    private final String collectorUrl;
    private final List<String> offlineReports = new ArrayList<>();
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private boolean offlineMode = false;

    /**
     * A null collector URL means https://&lt;site&gt;.2cnt.net/.
     */
    public SpringStreams(String site, String application, Context context, String collectorUrl) {
        this.site = site;
        this.application = application;
        this.collectorUrl = collectorUrl != null ? collectorUrl : "https://" + site + ".2cnt.net/";
    }

    public synchronized void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    public Stream track(StreamAdapter adapter, Map<String, Object> attributes) {
        return new Stream(this, adapter, attributes);
    }

    void report(StreamAdapter adapter, Map<String, Object> attributes, String played) {
        LinkedHashMap<String, Object> query = new LinkedHashMap<>();
        query.put("site", site);
        query.put("app", application);
        query.putAll(attributes);
        query.put("pst", played);
        query.put("dur", adapter.getDuration());
        query.put("vw", adapter.getWidth());
        query.put("vh", adapter.getHeight());
        query.put("cast", adapter.isCasting() ? 1 : 0);
        StreamAdapter.Meta meta = adapter.getMeta();
        if (meta != null) {
            query.put("sx", meta.getScreenWidth());
            query.put("sy", meta.getScreenHeight());
            query.put("pl", meta.getPlayerName());
            query.put("plv", meta.getPlayerVersion());
        }
        StringBuilder url = new StringBuilder(collectorUrl);
        try {
            for (Map.Entry<String, Object> entry : query.entrySet()) {
                if (entry.getValue() != null) {
                    url.append(url.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
                }
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        send(url.toString());
    }

    private void send(final String report) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                List<String> reports;
                synchronized (SpringStreams.this) {
                    reports = new ArrayList<>(offlineReports);
                    offlineReports.clear();
                }
                reports.add(report);
                for (String url : reports) {
                    boolean sent = false;
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        sent = connection.getResponseCode() < 400;
                        connection.disconnect();
                    } catch (Exception e) {
                        sent = false;
                    }
                    synchronized (SpringStreams.this) {
                        if (!sent && offlineMode) {
                            offlineReports.add(url);
                        }
                    }
                }
            }
        });
    }
}
