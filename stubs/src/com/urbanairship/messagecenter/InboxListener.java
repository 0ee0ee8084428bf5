// Stand-in for the Airship SDK's InboxListener (the SDK is not served): told on the main thread when the inbox changes.
package com.urbanairship.messagecenter;

public interface InboxListener {
    void onInboxUpdated();
}
