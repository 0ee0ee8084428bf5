// Stand-in for the AT Internet (Piano) Android tracker SDK, which is not served here: only the
// members echo calls, written from those calls.
package com.atinternet.tracker;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Builds each hit's query from the site, the hit's own values, the props, then the persistent
 * params and the params set for this hit only, and sends it by GET to
 * https://&lt;logSSL&gt;.&lt;domain&gt;&lt;pixelPath&gt;. A domain written with its scheme
 * (http://127.0.0.1:8080) is used as written, without the log prefix. Hits are sent one at a time
 * on a background thread; the listener hears of each.
 */
public class Tracker {

    /** always: keep every hit until Offline().dispatch(); required: keep hits that fail; never: drop them. */
    public enum OfflineMode { always, required, never }

    public interface SetConfigCallback {
        void setConfigEnd();
    }

    private final HashMap<String, Object> config = new HashMap<>();
    private final LinkedHashMap<String, String> persistentParams = new LinkedHashMap<>();
    private final LinkedHashMap<String, String> nextHitParams = new LinkedHashMap<>();
    private final LinkedHashMap<String, String> props = new LinkedHashMap<>();
    private final LinkedHashMap<String, String> nextHitProps = new LinkedHashMap<>();
    private final List<JSONObject> pendingEvents = new ArrayList<>();
    private final List<String> offlineHits = new ArrayList<>();
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private final String sessionId = UUID.randomUUID().toString();
    private TrackerListener listener;
    private String identifiedVisitor;
    private boolean hashUserId = false;
    private boolean sendHitWhenOptOut = true;
    private OfflineMode offlineMode = OfflineMode.required;
    private int players = 0;
    private String lastScreenName;
    private int lastScreenLevel2;

    Tracker(HashMap<String, Object> config) {
        this.config.putAll(config);
    }

    public void setListener(TrackerListener listener) {
        this.listener = listener;
    }

    public void setHashUserIdEnabled(boolean enabled, SetConfigCallback callback, boolean... sync) {
        hashUserId = enabled;
        configured(callback);
    }

    public void setSendHitWhenOptOutEnabled(boolean enabled, SetConfigCallback callback, boolean... sync) {
        sendHitWhenOptOut = enabled;
        configured(callback);
    }

    public void setSiteId(int siteId, SetConfigCallback callback) {
        config.put("site", siteId);
        configured(callback);
    }

    public void setDomain(String domain, SetConfigCallback callback) {
        config.put("domain", domain);
        configured(callback);
    }

    public void setLog(String log, SetConfigCallback callback) {
        config.put("log", log);
        configured(callback);
    }

    public void setSecuredLog(String securedLog, SetConfigCallback callback) {
        config.put("logSSL", securedLog);
        configured(callback);
    }

    public synchronized void setOfflineMode(OfflineMode mode, SetConfigCallback callback) {
        offlineMode = mode;
        configured(callback);
    }

    public synchronized void setParam(String key, String value, ParamOption option) {
        if (option != null && option.isPersistent()) {
            persistentParams.put(key, value);
        } else {
            nextHitParams.put(key, value);
        }
    }

    public synchronized void unsetParam(String key) {
        persistentParams.remove(key);
        nextHitParams.remove(key);
    }

    public synchronized void setProp(String key, String value, boolean persistent) {
        (persistent ? props : nextHitProps).put(key, value);
    }

    public synchronized void delProp(String key) {
        props.remove(key);
        nextHitProps.remove(key);
    }

    /**
     * Gives only sessionId, a random UUID fixed for this Tracker object, while the SDK's lifecycle
     * metrics also carry launch and session counts and dates.
     */
    public Map<String, Object> getLifecycleMetrics() {
        HashMap<String, Object> metrics = new HashMap<>();
        metrics.put("sessionId", sessionId);
        return metrics;
    }

    public MediaPlayers Players() {
        return new MediaPlayers();
    }

    public Screens Screens() {
        return new Screens();
    }

    public Events Events() {
        return new Events();
    }

    public IdentifiedVisitor IdentifiedVisitor() {
        return new IdentifiedVisitor();
    }

    public Offline Offline() {
        return new Offline();
    }

    /**
     * Sends the events added since the last dispatch as one hit.
     */
    public void dispatch() {
        JSONArray events;
        synchronized (this) {
            if (pendingEvents.isEmpty()) {
                return;
            }
            events = new JSONArray(pendingEvents);
            pendingEvents.clear();
        }
        LinkedHashMap<String, String> hit = new LinkedHashMap<>();
        hit.put("col", "2");
        hit.put("events", events.toString());
        send(hit);
    }

    public class MediaPlayers {
        public MediaPlayer add() {
            synchronized (Tracker.this) {
                return new MediaPlayer(Tracker.this, ++players);
            }
        }
    }

    public class Screens {
        public Screen add(String name) {
            return new Screen(Tracker.this, name);
        }
    }

    public class Events {
        public void add(String name, Map<String, Object> data) {
            try {
                JSONObject event = new JSONObject();
                event.put("name", name);
                event.put("data", new JSONObject(data));
                synchronized (Tracker.this) {
                    pendingEvents.add(event);
                }
            } catch (org.json.JSONException e) {
                warn("Event not added: " + e.getMessage());
            }
        }
    }

    public class IdentifiedVisitor {
        public void set(String id) {
            synchronized (Tracker.this) {
                identifiedVisitor = hashUserId ? sha256(id) : id;
            }
        }

        public void unset() {
            synchronized (Tracker.this) {
                identifiedVisitor = null;
            }
        }
    }

    public class Offline {
        public void dispatch() {
            List<String> hits;
            synchronized (Tracker.this) {
                hits = new ArrayList<>(offlineHits);
                offlineHits.clear();
            }
            for (String hit : hits) {
                post(hit);
            }
        }

        public void delete() {
            synchronized (Tracker.this) {
                offlineHits.clear();
            }
        }
    }

    synchronized void screenSent(String name, int level2) {
        lastScreenName = name;
        lastScreenLevel2 = level2;
    }

    synchronized String getLastScreenName() {
        return lastScreenName;
    }

    synchronized int getLastScreenLevel2() {
        return lastScreenLevel2;
    }

    /**
     * Builds the hit's URL from its own values and the tracker's state, then sends or keeps it.
     */
    void send(LinkedHashMap<String, String> hitValues) {
        Object site = config.get("site");
        if (site == null) {
            if (listener != null) {
                listener.errorDidOccur("Hit not sent: the tracker has no site id");
            }
            return;
        }
        LinkedHashMap<String, String> query = new LinkedHashMap<>();
        String url;
        synchronized (this) {
            boolean optedOut = Privacy.isVisitorOptedOut();
            if (optedOut && !sendHitWhenOptOut) {
                nextHitParams.clear();
                nextHitProps.clear();
                return;
            }
            query.put("s", String.valueOf(site));
            query.putAll(hitValues);
            HashMap<String, String> allProps = new LinkedHashMap<>(props);
            allProps.putAll(nextHitProps);
            if (!allProps.isEmpty()) {
                query.put("stc", new JSONObject(allProps).toString());
            }
            putAbsent(query, persistentParams);
            putAbsent(query, nextHitParams);
            if (optedOut) {
                query.put("idclient", "opt-out");
            } else if (identifiedVisitor != null) {
                query.put("an", identifiedVisitor);
            }
            query.put("ts", String.valueOf(System.currentTimeMillis()));
            nextHitParams.clear();
            nextHitProps.clear();
            url = baseUrl() + encode(query);
        }
        if (listener != null) {
            listener.buildDidEnd(TrackerListener.HitStatus.Success, url);
        }
        synchronized (this) {
            if (offlineMode == OfflineMode.always) {
                offlineHits.add(url);
                if (listener != null) {
                    listener.saveDidEnd(url);
                }
                return;
            }
        }
        post(url);
    }

    private void post(final String url) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                boolean sent = false;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    sent = connection.getResponseCode() < 400;
                    connection.disconnect();
                } catch (Exception e) {
                    warn("Hit not sent: " + e.getMessage());
                }
                if (!sent) {
                    synchronized (Tracker.this) {
                        if (offlineMode == OfflineMode.required) {
                            offlineHits.add(url);
                        }
                    }
                }
                if (listener != null) {
                    listener.sendDidEnd(sent ? TrackerListener.HitStatus.Success : TrackerListener.HitStatus.Failed, url);
                }
            }
        });
    }

    private String baseUrl() {
        String domain = String.valueOf(config.get("domain"));
        Object pixelPath = config.get("pixelPath");
        String path = pixelPath != null ? pixelPath.toString() : "/hit.xiti";
        if (domain.contains("://")) {
            return domain + path;
        }
        Object log = config.get("logSSL");
        String prefix = log != null && !log.toString().isEmpty() ? log + "." : "";
        return "https://" + prefix + domain + path;
    }

    private void warn(String message) {
        if (listener != null) {
            listener.warningDidOccur(message);
        }
    }

    private void configured(SetConfigCallback callback) {
        if (callback != null) {
            callback.setConfigEnd();
        }
    }

    private static void putAbsent(Map<String, String> query, Map<String, String> values) {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (entry.getKey() != null && !query.containsKey(entry.getKey())) {
                query.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private static String encode(Map<String, String> query) {
        StringBuilder result = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : query.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                result.append(result.length() == 0 ? '?' : '&')
                        .append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return result.toString();
    }

    private static String sha256(String value) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
