// Stand-in for the Airship SDK's MessageCenter (the SDK is not served): the inbox and the Message Center user of
// the Airship instance that took off.
package com.urbanairship.messagecenter;

import android.content.Context;

import com.urbanairship.UAirship;

public class MessageCenter {
    private static MessageCenter instance;

    private final Inbox inbox;
    private final User user;

    private MessageCenter(Context context, String inboxUrl) {
        inbox = new Inbox(context, inboxUrl);
        user = new User(context);
    }

    public static synchronized MessageCenter shared() {
        if (instance == null) {
            UAirship airship = UAirship.shared();
            instance = new MessageCenter(UAirship.getApplicationContext(), airship.getAirshipConfigOptions().inboxUrl);
        }
        return instance;
    }

    public Inbox getInbox() {
        return inbox;
    }

    public User getUser() {
        return user;
    }
}
