// Stand-in for the Airship SDK's AirshipConfigOptions (the SDK is not served): the app key, secret, production
// flag, notification channel, and the place the Message Center inbox is fetched from, read from
// assets/airshipconfig.properties.
package com.urbanairship;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AirshipConfigOptions {
    public static final String DEFAULT_PROPERTIES_FILENAME = "airshipconfig.properties";

    public final String appKey;
    public final String appSecret;
    public final boolean inProduction;
    public final String notificationChannel;
    /** Where the inbox comes from: an asset name, or a URL (a local HTTP endpoint, a file: URL). */
    public final String inboxUrl;

    private AirshipConfigOptions(Properties properties) {
        appKey = properties.getProperty("appKey");
        appSecret = properties.getProperty("appSecret");
        inProduction = Boolean.parseBoolean(properties.getProperty("inProduction", "false"));
        notificationChannel = properties.getProperty("notificationChannel");
        // Only this stub's Inbox reads inboxUrl; the SDK's options have no such key, because its
        // Message Center inbox comes from Airship's servers.
        inboxUrl = properties.getProperty("inboxUrl");
    }

    public static AirshipConfigOptions loadDefaultOptions(Context context) {
        Properties properties = new Properties();
        try (InputStream in = context.getAssets().open(DEFAULT_PROPERTIES_FILENAME)) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read " + DEFAULT_PROPERTIES_FILENAME, e);
        }
        if (properties.getProperty("appKey") == null || properties.getProperty("appSecret") == null) {
            throw new IllegalStateException("Airship config needs appKey and appSecret");
        }
        return new AirshipConfigOptions(properties);
    }
}
