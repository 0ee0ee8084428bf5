package uk.co.quarator.echo.delegate.comscore;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import uk.co.quarator.echo.enumerations.EchoCacheMode;
import uk.co.quarator.echo.enumerations.EchoDebugLevel;
import uk.co.quarator.echo.util.EchoDebug;

/**
 * Sends comScore hits: a GET of comscoreURL with the persistent labels and the event's labels as
 * its query. With cache mode ALL every hit is kept until flushCache; with OFFLINE a hit is kept
 * only when it cannot be sent.
 */
public class CSAppTag {

    String comscoreCustomerID;
    String packageIdentifier;
    String comscoreURL;
    String shortBundleVersion;
    EchoCacheMode offlineCacheMode;

    private final LinkedHashMap<String, String> labels = new LinkedHashMap<>();
    private final List<String> cache = new ArrayList<>();
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private int eventCount = 0;
    private boolean foreground = false;

    synchronized void setLabel(String key, String value) {
        if (value == null) {
            labels.remove(key);
        } else {
            labels.put(key, value);
        }
    }

    void setLabels(HashMap<String, String> newLabels) {
        for (Map.Entry<String, String> label : newLabels.entrySet()) {
            setLabel(label.getKey(), label.getValue());
        }
    }

    void view(HashMap<String, String> eventLabels) {
        send("view", eventLabels);
    }

    void hidden(HashMap<String, String> eventLabels) {
        send("hidden", eventLabels);
    }

    void onEnterForeground() {
        foreground = true;
    }

    void onExitForeground() {
        foreground = false;
    }

    synchronized void clearInternalData() {
        eventCount = 0;
    }

    synchronized void clearCache() {
        cache.clear();
    }

    synchronized void flushCache() {
        final List<String> hits = new ArrayList<>(cache);
        cache.clear();
        for (String hit : hits) {
            dispatch(hit);
        }
    }

    private synchronized void send(String type, HashMap<String, String> eventLabels) {
        LinkedHashMap<String, String> query = new LinkedHashMap<>();
        query.put("c1", "2");
        query.put("c2", comscoreCustomerID);
        query.put("ns_type", type);
        query.put("ns_ap_bi", packageIdentifier);
        query.put("ns_ap_ver", shortBundleVersion);
        query.put("ns_ap_fg", foreground ? "1" : "0");
        query.put("ns_ap_ec", String.valueOf(++eventCount));
        query.putAll(labels);
        if (eventLabels != null) {
            query.putAll(eventLabels);
        }
        query.put("ns_ts", String.valueOf(System.currentTimeMillis()));

        StringBuilder url = new StringBuilder(comscoreURL);
        char separator = '?';
        try {
            for (Map.Entry<String, String> entry : query.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                url.append(separator).append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                separator = '&';
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }

        if (offlineCacheMode == EchoCacheMode.ALL) {
            cache.add(url.toString());
        } else {
            dispatch(url.toString());
        }
    }

    private void dispatch(final String hit) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(hit).openConnection();
                    int status = connection.getResponseCode();
                    connection.disconnect();
                    if (status >= 400) {
                        keepIfOffline(hit);
                    }
                } catch (Exception e) {
                    EchoDebug.log(EchoDebugLevel.WARN, "comScore hit not sent: " + e.getMessage(), null);
                    keepIfOffline(hit);
                }
            }
        });
    }

    private synchronized void keepIfOffline(String hit) {
        if (offlineCacheMode == EchoCacheMode.OFFLINE) {
            cache.add(hit);
        }
    }
}
