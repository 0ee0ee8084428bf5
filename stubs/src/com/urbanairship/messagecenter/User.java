// Stand-in for the Airship SDK's Message Center User (the SDK is not served): the inbox user's credentials, created
// once on the device and kept in the app's preferences.
package com.urbanairship.messagecenter;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class User {
    private final SharedPreferences preferences;

    /**
     * Made on the device here; the SDK gets these credentials from Airship's servers.
     */
    User(Context context) {
        preferences = context.getSharedPreferences("com.urbanairship.user", Context.MODE_PRIVATE);
        if (!preferences.contains("id")) {
            preferences.edit()
                    .putString("id", UUID.randomUUID().toString())
                    .putString("password", UUID.randomUUID().toString())
                    .apply();
        }
    }

    public String getId() {
        return preferences.getString("id", null);
    }

    public String getPassword() {
        return preferences.getString("password", null);
    }
}
