// Stand-in for the Airship SDK's Message Center Message (the SDK is not served): one inbox message as the inbox
// source describes it, with its read state kept on the device.
package com.urbanairship.messagecenter;

import java.util.Map;

public class Message {
    private final Inbox inbox;
    private final String messageId;
    private final String title;
    private final String messageBodyUrl;
    private final long sentDateMS;
    private final Long expirationDateMS;
    private final Map<String, String> extras;
    private volatile boolean read;

    Message(Inbox inbox, String messageId, String title, String messageBodyUrl, long sentDateMS,
            Long expirationDateMS, Map<String, String> extras, boolean read) {
        this.inbox = inbox;
        this.messageId = messageId;
        this.title = title;
        this.messageBodyUrl = messageBodyUrl;
        this.sentDateMS = sentDateMS;
        this.expirationDateMS = expirationDateMS;
        this.extras = extras;
        this.read = read;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getTitle() {
        return title;
    }

    public String getMessageBodyUrl() {
        return messageBodyUrl;
    }

    public long getSentDateMS() {
        return sentDateMS;
    }

    public Map<String, String> getExtrasMap() {
        return extras;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isExpired() {
        return expirationDateMS != null && System.currentTimeMillis() >= expirationDateMS;
    }

    /** This stand-in has no delete: every message it holds is live. */
    public boolean isDeleted() {
        // The SDK's Message returns true here once the message has been deleted.
        return false;
    }

    public void markRead() {
        if (!read) {
            read = true;
            inbox.onMessageRead(messageId);
        }
    }
}
