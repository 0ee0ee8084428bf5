// Stand-in for the Airship SDK's UAirship (the SDK is not served): the instance Autopilot.automaticTakeOff creates,
// holding the application context, the config options and the PushManager.
package com.urbanairship;

import android.content.Context;

import com.urbanairship.push.PushManager;

public class UAirship {
    private static volatile UAirship sharedAirship;
    private static Context applicationContext;

    private final AirshipConfigOptions airshipConfigOptions;
    private final PushManager pushManager;

    private UAirship(Context context, AirshipConfigOptions options) {
        airshipConfigOptions = options;
        pushManager = new PushManager(context);
    }

    /**
     * Builds the instance at once on the calling thread, while the SDK's takeOff completes on a
     * background thread and its shared() waits for that.
     */
    static synchronized UAirship takeOff(Context context, AirshipConfigOptions options) {
        if (sharedAirship == null) {
            applicationContext = context.getApplicationContext();
            sharedAirship = new UAirship(applicationContext, options);
        }
        return sharedAirship;
    }

    static boolean isFlying() {
        return sharedAirship != null;
    }

    public static UAirship shared() {
        UAirship airship = sharedAirship;
        if (airship == null) {
            throw new IllegalStateException("Take off must be called before shared()");
        }
        return airship;
    }

    public static Context getApplicationContext() {
        if (applicationContext == null) {
            throw new IllegalStateException("Take off must be called first.");
        }
        return applicationContext;
    }

    public AirshipConfigOptions getAirshipConfigOptions() {
        return airshipConfigOptions;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
