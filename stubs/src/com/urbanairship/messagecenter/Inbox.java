// Stand-in for the Airship SDK's Message Center Inbox (the SDK is not served): fetchMessages reads the inbox from the
// source the Airship settings name (inboxUrl: an asset name, or a URL such as a local HTTP endpoint), keeps the
// read state on the device and tells the listeners on the main thread.
package com.urbanairship.messagecenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Inbox {
    private static final String READ_IDS_KEY = "read_message_ids";

    private final Context context;
    private final String inboxUrl;
    private final SharedPreferences preferences;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<InboxListener> listeners = new CopyOnWriteArrayList<>();
    private volatile Map<String, Message> messages = Collections.emptyMap();

    Inbox(Context context, String inboxUrl) {
        this.context = context;
        this.inboxUrl = inboxUrl;
        preferences = context.getSharedPreferences("com.urbanairship.messagecenter", Context.MODE_PRIVATE);
    }

    public void addListener(InboxListener listener) {
        listeners.add(listener);
    }

    public Message getMessage(String messageId) {
        return messageId == null ? null : messages.get(messageId);
    }

    /** The messages, newest first. */
    public List<Message> getMessages() {
        List<Message> list = new ArrayList<>(messages.values());
        Collections.sort(list, (a, b) -> Long.compare(b.getSentDateMS(), a.getSentDateMS()));
        return list;
    }

    /**
     * Reads the inbox from inboxUrl, which may be an asset or any URL, while the SDK downloads it
     * from Airship's servers with the Message Center user's credentials and stores it in a local
     * database.
     */
    public void fetchMessages() {
        executor.execute(() -> {
            try {
                messages = parse(new JSONObject(read()));
                notifyListeners();
            } catch (Exception e) {
                Log.e("Inbox", "Failed to fetch messages from " + inboxUrl, e);
            }
        });
    }

    /**
     * Read state is kept only in preferences here, while the SDK also reports read messages back
     * to Airship's servers.
     */
    void onMessageRead(String messageId) {
        synchronized (preferences) {
            Set<String> readIds = new HashSet<>(preferences.getStringSet(READ_IDS_KEY, Collections.emptySet()));
            readIds.add(messageId);
            preferences.edit().putStringSet(READ_IDS_KEY, readIds).apply();
        }
        notifyListeners();
    }

    private void notifyListeners() {
        mainHandler.post(() -> {
            for (InboxListener listener : listeners) {
                listener.onInboxUpdated();
            }
        });
    }

    private String read() throws IOException {
        if (inboxUrl == null) {
            throw new IOException("No inboxUrl in the Airship settings");
        }
        try (InputStream in = inboxUrl.contains(":") ? new URL(inboxUrl).openStream() : context.getAssets().open(inboxUrl)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /** The inbox document: {"messages": [{message_id, title, message_body_url, message_sent, message_expiry?, unread, extra}]}. */
    private Map<String, Message> parse(JSONObject document) throws Exception {
        Set<String> readIds = preferences.getStringSet(READ_IDS_KEY, Collections.emptySet());
        Map<String, Message> parsed = new LinkedHashMap<>();
        JSONArray array = document.getJSONArray("messages");
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            String id = json.getString("message_id");
            Map<String, String> extras = new HashMap<>();
            JSONObject extra = json.optJSONObject("extra");
            if (extra != null) {
                for (Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    extras.put(key, extra.getString(key));
                }
            }
            String expiry = json.isNull("message_expiry") ? null : json.getString("message_expiry");
            parsed.put(id, new Message(this, id, json.optString("title"), json.optString("message_body_url"),
                    parseDate(json.getString("message_sent")), expiry == null ? null : parseDate(expiry), extras,
                    !json.optBoolean("unread", true) || readIds.contains(id)));
        }
        return parsed;
    }

    private static long parseDate(String date) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(date).getTime();
    }
}
