package uk.co.quarator.echo.device;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Echo's stored user and device state, in the shared preferences file "EchoUserPrefs", so it
 * survives a restart.
 */
public class EchoPreferencesRepository {

    private static final String ECHO_VERSION_NUMBER = "EchoVersionNumber";
    private static final String IS_SIGNED_IN = "IsSignedIn";
    private static final String HASHED_ID = "HashedId";
    private static final String ACCESS_TOKEN = "AccessToken";
    private static final String IDENTITY_TOKEN = "IdentityToken";
    private static final String DEVICE_ID = "DeviceId";
    private static final String DEVICE_ID_CREATION_DATE = "DeviceIdCreationDate";
    private static final String HARDWARE_ID = "HardwareId";
    private static final String POSTPONED_USER_STATE_CHANGE_TYPE = "PostponedUserStateChangeType";

    private final SharedPreferences preferences;

    public EchoPreferencesRepository(Context context) {
        preferences = context.getSharedPreferences(DefaultDeviceDataProvider.ECHO_USER_PREFS, Context.MODE_PRIVATE);
    }

    public String getEchoVersionNumber() {
        return preferences.getString(ECHO_VERSION_NUMBER, "unknown");
    }

    public void putEchoVersionNumber(String version) {
        preferences.edit().putString(ECHO_VERSION_NUMBER, version).apply();
    }

    public boolean getIsSignedIn() {
        return preferences.getBoolean(IS_SIGNED_IN, false);
    }

    public void putIsSignedIn(boolean signedIn) {
        preferences.edit().putBoolean(IS_SIGNED_IN, signedIn).apply();
    }

    public void removeIsSignedIn() {
        remove(IS_SIGNED_IN);
    }

    public String getHashedId() {
        return preferences.getString(HASHED_ID, null);
    }

    public void putHashedId(String hashedId) {
        preferences.edit().putString(HASHED_ID, hashedId).apply();
    }

    public void removeHashedId() {
        remove(HASHED_ID);
    }

    public String getAccessToken() {
        return preferences.getString(ACCESS_TOKEN, null);
    }

    public void putAccessToken(String accessToken) {
        preferences.edit().putString(ACCESS_TOKEN, accessToken).apply();
    }

    public void removeAccessToken() {
        remove(ACCESS_TOKEN);
    }

    public String getIdentityToken() {
        return preferences.getString(IDENTITY_TOKEN, null);
    }

    public void putIdentityToken(String identityToken) {
        preferences.edit().putString(IDENTITY_TOKEN, identityToken).apply();
    }

    public void removeIdentityToken() {
        remove(IDENTITY_TOKEN);
    }

    public String getDeviceId() {
        return preferences.getString(DEVICE_ID, null);
    }

    public void putDeviceId(String deviceId, long creationDate) {
        preferences.edit().putString(DEVICE_ID, deviceId).putLong(DEVICE_ID_CREATION_DATE, creationDate).apply();
    }

    public void removeDeviceId() {
        remove(DEVICE_ID);
    }

    public long getDeviceIdCreationDate() {
        return preferences.getLong(DEVICE_ID_CREATION_DATE, 0);
    }

    public void removeDeviceIdCreationDate() {
        remove(DEVICE_ID_CREATION_DATE);
    }

    public String getHardwareId() {
        return preferences.getString(HARDWARE_ID, null);
    }

    public void putHardwareId(String hardwareId) {
        preferences.edit().putString(HARDWARE_ID, hardwareId).apply();
    }

    public void removeHardwareId() {
        remove(HARDWARE_ID);
    }

    public String getPostponedUserStateChangeType() {
        return preferences.getString(POSTPONED_USER_STATE_CHANGE_TYPE, null);
    }

    public void putPostponedUserStateChangeType(String type) {
        preferences.edit().putString(POSTPONED_USER_STATE_CHANGE_TYPE, type).apply();
    }

    public void removePostponedUserStateChangeType() {
        remove(POSTPONED_USER_STATE_CHANGE_TYPE);
    }

    private void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
