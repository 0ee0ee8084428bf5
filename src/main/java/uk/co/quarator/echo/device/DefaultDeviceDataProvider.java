/*
 * Supplies device facts through the EchoDeviceDataProvider interface. The device ID is a SHA-1 hex
 * hash of the Android ID and serves as both device IDs. The other facts are screen orientation and
 * size, screen-reader state and network state, plus the preferences repository the instance was
 * built with. The constructor runs once per instance and decides whether this is a new install. It
 * bases that on the stored version number and on whether the preferences file named by
 * COMSCORE_SHARED_PREFERENCES holds any entries, and may stamp "20.3.1" as the stored version.
 * isNewInstall only reports that constructor-time decision, while every other query reads live
 * system services through the held Context.
 */
package uk.co.quarator.echo.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

import uk.co.quarator.echo.enumerations.Orientation;
import uk.co.quarator.echo.util.EchoDebug;
import uk.co.quarator.echo.util.StringUtils;

public class DefaultDeviceDataProvider implements EchoDeviceDataProvider {

    public static final String COMSCORE_SHARED_PREFERENCES = "cSPrefs";
    public static final String ECHO_USER_PREFS = "EchoUserPrefs";

    private static final String ECHO_VERSION_NUMBER_KEY = "EchoVersionNumber";
    private static final String UNKNOWN_VERSION = "unknown";

    private boolean newInstall = false;
    private Context context;
    private EchoPreferencesRepository echoPreferences;

    public DefaultDeviceDataProvider(final Context context, final EchoPreferencesRepository echoPreferences) {
        this.context = context;
        this.echoPreferences = echoPreferences;
        final String echoVersionNumber = echoPreferences.getEchoVersionNumber();

        // A known version below "20.3.1", such as "20.2.0", counts as older. "unknown" is excluded
        // first so versionCompare never has to parse it.
        boolean echoVersionIsLogicallyLessThan20_3_1 = !echoVersionNumber.equals(UNKNOWN_VERSION)
                && StringUtils.versionCompare(echoVersionNumber, "20.3.1") < 0;

        // Because && binds tighter than ||, this reads as older OR (unknown AND the other file has
        // entries), and both cases are treated as upgrades. Unknown with an empty file is a new
        // install. A known version at or above "20.3.1" stores nothing and leaves newInstall
        // false.
        if (echoVersionIsLogicallyLessThan20_3_1 || echoVersionNumber.equals(UNKNOWN_VERSION) && comScoreSharedPreferencesExist()) {
            storeVersionCode("20.3.1");
        } else if (echoVersionNumber.equals(UNKNOWN_VERSION) && !comScoreSharedPreferencesExist()) {
            newInstall = true;
            storeVersionCode("20.3.1");
        }
    }

    private void storeVersionCode(final String versionCode) {
        echoPreferences.putEchoVersionNumber(versionCode);
    }

    @Override
    public String getDeviceId() {
        // Return a SHA-1 hash of the Android ID.

        return prepareDeviceId(getAndroidId());

    }

    @Override
    public String getBarbDeviceId() {
        // Delegates to the same hash, so both IDs are always equal.
        return getDeviceId();
    }

    private String getAndroidId() {
        // The result may be null; prepareDeviceId maps that to "unknown".
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Hashes the raw device ID (the Android ID) with SHA-1.
     * @param deviceId the raw deviceId option
     * @return the hashed deviceId result
     */
    public String prepareDeviceId(String deviceId) {
        // A missing Android ID is returned as the literal "unknown", unhashed.
        if (deviceId == null) {
            deviceId = "unknown";
        } else {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                byte[] hash = md.digest(deviceId.getBytes());
                Formatter formatter = new Formatter();

                try {
                    // Each byte becomes two lowercase hex digits, so the 20-byte SHA-1 digest
                    // gives a 40-character string. A negative byte such as -1 formats as "ff",
                    // because %x prints a Byte as unsigned.
                    for (byte b : hash) {
                        formatter.format("%02x", b);
                    }

                    deviceId = formatter.toString();
                } finally {
                    formatter.close();
                }
            } catch (NoSuchAlgorithmException e) {
                // If SHA-1 is unavailable, every such device reports the same fixed string.
                deviceId = "unableToHash";
                if (EchoDebug.DEBUG_ENABLED) {
                    Log.d(this.getClass().getName(), "Device does not support MD5", e);
                }
            }
        }
        return deviceId;
    }

    @Override
    public Orientation getOrientation() {
        int orientation = context.getResources().getConfiguration().orientation;
        Orientation deviceOrientation = Orientation.UNKNOWN;

        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                deviceOrientation = Orientation.PORTRAIT;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                deviceOrientation = Orientation.LANDSCAPE;
                break;
            // Square configurations are reported as PORTRAIT; any other value, including
            // undefined, stays UNKNOWN.
            case Configuration.ORIENTATION_SQUARE:
                deviceOrientation = Orientation.PORTRAIT;
                break;
        }

        return deviceOrientation;
    }

    @Override
    public boolean isScreenReaderEnabled() {
        AccessibilityManager manager = (AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Touch exploration being enabled is what this method reports as the screen-reader state.
        return manager.isTouchExplorationEnabled();
    }

    @Override
    public boolean isNetworkOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is checked first, and mobile only when Wi-Fi info is null or disconnected; null
        // info for both means offline.
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        } else {
            networkInfo = connMgr
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            return networkInfo != null && networkInfo.isConnected();
        }
    }

    @Override
    public int getScreenWidth() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        // getSize fills the point in pixels; width and height each come from their own call.
        display.getSize(size);
        return size.x;
    }

    @Override
    public int getScreenHeight() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    @Override
    public void debugLog(final String tag, final String message) {
        Log.d(tag, message);
    }

    @Override
    public boolean isNewInstall() {
        return newInstall;
    }

    @Override
    public EchoPreferencesRepository getEchoPreferencesRepository() {
        return echoPreferences;
    }

    private boolean comScoreSharedPreferencesExist() {
        SharedPreferences prefs = context.getSharedPreferences(COMSCORE_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Any single entry counts as existing; a file never written reads as empty.
        return !prefs.getAll().isEmpty();
    }
}
