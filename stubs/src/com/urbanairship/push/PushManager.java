// Stand-in for the Airship SDK's PushManager (the SDK is not served): holds the app's NotificationListener and the
// user-notifications opt-in, which is kept in the app's preferences.
package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;

public class PushManager {
    private static final String USER_NOTIFICATIONS_ENABLED_KEY = "user_notifications_enabled";

    private final SharedPreferences preferences;
    private volatile NotificationListener notificationListener;

    public PushManager(Context context) {
        preferences = context.getSharedPreferences("com.urbanairship.push", Context.MODE_PRIVATE);
    }

    public NotificationListener getNotificationListener() {
        return notificationListener;
    }

    public void setNotificationListener(NotificationListener listener) {
        notificationListener = listener;
    }

    public boolean getUserNotificationsEnabled() {
        return preferences.getBoolean(USER_NOTIFICATIONS_ENABLED_KEY, false);
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        // This stub only stores the flag, whereas the Airship SDK's PushManager also updates the
        // channel registration with the new opt-in.
        preferences.edit().putBoolean(USER_NOTIFICATIONS_ENABLED_KEY, enabled).apply();
    }
}
