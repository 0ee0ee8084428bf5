// Stand-in for the Airship SDK's Autopilot (the SDK is not served): automaticTakeOff creates the Autopilot class
// named in the manifest meta-data "com.urbanairship.autopilot", takes off with its options and calls onAirshipReady.
package com.urbanairship;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Autopilot {
    public static final String AUTOPILOT_MANIFEST_KEY = "com.urbanairship.autopilot";

    public static synchronized void automaticTakeOff(Context context) {
        if (UAirship.isFlying()) {
            return;
        }
        Context appContext = context.getApplicationContext();
        Autopilot autopilot = createAutopilot(appContext);
        AirshipConfigOptions options = autopilot.createAirshipConfigOptions(appContext);
        if (options == null) {
            options = AirshipConfigOptions.loadDefaultOptions(appContext);
        }
        // onAirshipReady runs here, synchronously, on the caller's thread, while the SDK calls it
        // only after its background takeoff has finished.
        autopilot.onAirshipReady(UAirship.takeOff(appContext, options));
    }

    private static Autopilot createAutopilot(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            String className = metaData == null ? null : metaData.getString(AUTOPILOT_MANIFEST_KEY);
            if (className == null) {
                return new Autopilot();
            }
            return (Autopilot) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to create the Autopilot named in the manifest", e);
        }
    }

    public AirshipConfigOptions createAirshipConfigOptions(Context context) {
        return null;
    }

    public void onAirshipReady(UAirship airship) {
    }
}
