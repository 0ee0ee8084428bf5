/*
 * Keeps the stored signed-in user and a random device ID in the preferences repository in step
 * with each user passed to setBbcUser, and copies that ID into webview cookies. setBbcUser
 * compares the incoming user with the stored one and asks getDeviceIdResetReason whether the ID
 * must be replaced. The reasons are first install, upgrade, certain sign-in changes, age or a
 * changed hardware hash. On a reset it wipes stored user data and writes a fresh UUID with its
 * creation time and the current hardware hash. A postponed change saved through
 * setPostponedUserStateChangeType is reported only when the call itself brings no change. The
 * per-instance hasSetWebviewCookie flag limits cookie writes to the first call and to resets.
 */
package uk.co.quarator.echo.identity;

import java.util.Date;
import java.util.UUID;

import uk.co.quarator.echo.BBCUser;
import uk.co.quarator.echo.device.EchoDeviceDataProvider;
import uk.co.quarator.echo.device.EchoPreferencesRepository;
import uk.co.quarator.echo.enumerations.DeviceIdResetReason;
import uk.co.quarator.echo.enumerations.UserStateChangeType;
import uk.co.quarator.echo.interfaces.WebviewCookieManager;
import uk.co.quarator.echo.util.StringUtils;

public class UserPromiseHelper {

    private static final String WEBVIEW_COOKIE_DOMAIN_UK = ".quarator.co.uk";
    private static final String WEBVIEW_COOKIE_DOMAIN_COM = ".bbc.com";
    private static final String WEBVIEW_COOKIE_NAME = "ckns_echo_device_id";

    private final EchoPreferencesRepository echoPreferencesRepository;
    private final WebviewCookieManager webviewCookieManager;

    private String cookieName = WEBVIEW_COOKIE_NAME;
    /**
     * Hash of the Android ID, taken once at construction and compared with the stored hardware ID
     * to spot a different device.
     */
    private String hardwareId;
    private boolean webviewCookiesEnabled = false;
    private boolean hasSetWebviewCookie = false;
    private EchoDeviceDataProvider deviceDataProvider;

    public UserPromiseHelper(final EchoDeviceDataProvider deviceDataProvider, final WebviewCookieManager webviewCookieManager, final boolean webviewCookiesEnabled) {
        this.deviceDataProvider = deviceDataProvider;
        this.echoPreferencesRepository = deviceDataProvider.getEchoPreferencesRepository();
        this.webviewCookieManager = webviewCookieManager;
        this.webviewCookiesEnabled = webviewCookiesEnabled;
        hardwareId = deviceDataProvider.getDeviceId();
    }

    public BBCUser getBbcUser() {
        final boolean isSignedIn = echoPreferencesRepository.getIsSignedIn();
        final String hashedId = echoPreferencesRepository.getHashedId();
        final String accessToken = echoPreferencesRepository.getAccessToken();
        final String identityToken = echoPreferencesRepository.getIdentityToken();
        // Rebuilt from the repository on each call; the last constructor argument is always null
        // here.
        return new BBCUser(isSignedIn, hashedId, accessToken, identityToken, null);
    }

    public UserPromiseHelperResult setBbcUser(BBCUser bbcUser) {
        // A null user is handled as signed out with no hashed ID and no tokens.
        if (null == bbcUser) {
            bbcUser = new BBCUser(false, null, null, null, null);
        }

        final BBCUser currentUser = new BBCUser(echoPreferencesRepository.getIsSignedIn(), echoPreferencesRepository.getHashedId(), echoPreferencesRepository.getAccessToken(), echoPreferencesRepository.getIdentityToken(), null);
        // Read before any reset and replaced below if one happens, so the result carries the ID
        // that ends up stored.
        String deviceId = getDeviceId();

        final UserPromiseHelperResult result = new UserPromiseHelperResult();
        // The change is measured from the stored user to the incoming one.
        final UserStateChangeType userStateChangeType = currentUser.getUserStateChangeType(bbcUser);

        result.setUserStateChangeType(userStateChangeType);

        final DeviceIdResetReason deviceIdResetReason = getDeviceIdResetReason(bbcUser, currentUser);

        if (deviceIdResetReason != null) {
            result.setDeviceIdResetReason(deviceIdResetReason);
            // Clearing comes before the new ID is written, so removeDeviceId inside it cannot wipe
            // the fresh value. Tokens cleared here are rewritten below from bbcUser.
            clearStoredUserData();
            deviceId = generateDeviceId();
            // The creation time is stored in epoch milliseconds, the unit isDeviceIdExpired
            // measures against.
            echoPreferencesRepository.putDeviceId(deviceId, new Date().getTime());
            echoPreferencesRepository.putHardwareId(hardwareId);
        }

        // If no new user state change then check for a postponed user state change
        if (userStateChangeType == UserStateChangeType.NONE) {
            final String postponedUserStateChangeType = echoPreferencesRepository.getPostponedUserStateChangeType();
            if (postponedUserStateChangeType != null) {
                // A stored value that fails to parse is removed so later calls do not retry it. A
                // value that parses is left in place; clearPostponedUserStateChangeType removes
                // it.
                try {
                    final UserStateChangeType pendingUserStateChange = UserStateChangeType.fromString(postponedUserStateChangeType);
                    result.setUserStateChangeType(pendingUserStateChange);
                    result.setIsPostponedUserStateChange(true);
                }
                catch (final Exception e) {
                    echoPreferencesRepository.removePostponedUserStateChangeType();
                }
            }
        }

        // The incoming user overwrites the stored one whether or not a reset happened.
        echoPreferencesRepository.putHashedId(bbcUser.getHashedId());
        echoPreferencesRepository.putAccessToken(bbcUser.getAccessToken());
        echoPreferencesRepository.putIdentityToken(bbcUser.getIdentityToken());
        echoPreferencesRepository.putIsSignedIn(bbcUser.isSignedIn());
        result.setDeviceId(deviceId);

        if (webviewCookiesEnabled) {
            // The cookie is written on this instance's first call and again after every reset, so
            // a replaced ID reaches both domains.
            if (!hasSetWebviewCookie || deviceIdResetReason != null) {
                webviewCookieManager.setCookie(WEBVIEW_COOKIE_DOMAIN_UK, cookieName, deviceId);
                webviewCookieManager.setCookie(WEBVIEW_COOKIE_DOMAIN_COM, cookieName, deviceId);
                hasSetWebviewCookie = true;
            }
        }
        else if (!hasSetWebviewCookie && webviewCookieManager != null) {
            // hasSetWebviewCookie only becomes true in the enabled branch, so with cookies
            // disabled this clearing runs on every call that has a cookie manager.
            clearWebviewCookies();
        }

        return result;
    }

    private DeviceIdResetReason getDeviceIdResetReason(final BBCUser newBbcUser, final BBCUser existingBbcUser) {
        final long deviceIdCreationDate = echoPreferencesRepository.getDeviceIdCreationDate();
        final String existingDeviceId = getDeviceId();
        final String existingHardwareId = echoPreferencesRepository.getHardwareId();

        // The first matching reason wins. A missing stored ID is a first install or an upgrade,
        // split by the provider's constructor-time flag. For example, an existing ID with no
        // qualifying sign-in change and a fresh date but a different hardware hash yields
        // HARDWARE_ID_CHANGED.
        if (existingDeviceId == null && deviceDataProvider.isNewInstall()) {
            return DeviceIdResetReason.FIRST_INSTALL;
        }
        else if (existingDeviceId == null && !deviceDataProvider.isNewInstall()) {
            return DeviceIdResetReason.ECHO_UPGRADE;
        }
        else if (doesUserStateChangeRequireADeviceIdReset(existingBbcUser, newBbcUser)) {
            return DeviceIdResetReason.USER_STATE_CHANGE;
        }
        else if (isDeviceIdExpired(deviceIdCreationDate)) {
            return DeviceIdResetReason.DEVICE_ID_EXPIRED;
        }
        else if (!StringUtils.areStringsEqual(existingHardwareId, hardwareId)) {
            return DeviceIdResetReason.HARDWARE_ID_CHANGED;
        }

        return null;
    }

    public void setPostponedUserStateChangeType(final UserStateChangeType userStateChangeType) {
        // Saved as the enum's string and parsed back with fromString in setBbcUser.
        echoPreferencesRepository.putPostponedUserStateChangeType(userStateChangeType.toString());
    }

    public void clearPostponedUserStateChangeType() {
        echoPreferencesRepository.removePostponedUserStateChangeType();
    }

    public String getDeviceId() {
        return echoPreferencesRepository.getDeviceId();
    }

    public String generateDeviceId() {
        // A random UUID, unrelated to the hardware hash, so a reset ID cannot be traced from the
        // device.
        return UUID.randomUUID().toString();
    }

    private boolean doesUserStateChangeRequireADeviceIdReset(final BBCUser existingBbcUser, final BBCUser newBbcUser) {
        final UserStateChangeType userStateChangeType = existingBbcUser.getUserStateChangeType(newBbcUser);
        // No change never forces a reset, even when a signed-in user lacks a hashed ID.
        if (userStateChangeType == UserStateChangeType.NONE) {
            return false;
        }

        // Reset Device ID if a user is logged in but has no hashedId
        final boolean isExistingBbcUserLoggedInWithoutHashedId = existingBbcUser != null && existingBbcUser.isSignedIn() && !existingBbcUser.hasHashedId();
        final boolean isNewBbcUserLoggedInWithoutHashedId = newBbcUser != null && newBbcUser.isSignedIn() && !newBbcUser.hasHashedId();
        if (isExistingBbcUserLoggedInWithoutHashedId || isNewBbcUserLoggedInWithoutHashedId) {
            return true;
        }

        // Reset Device ID if is an account switch or sign out type
        final boolean isSignOutUserStateChange = userStateChangeType.equals(UserStateChangeType.SIGN_OUT);
        final boolean isAccountSwitchUserStateChange = userStateChangeType.equals(UserStateChangeType.ACCOUNT_SWITCH);
        if (isSignOutUserStateChange || isAccountSwitchUserStateChange) {
            return true;
        }

        // Other change types keep the ID here; the later checks in getDeviceIdResetReason may
        // still reset it.
        return false;
    }

    private void clearStoredUserData() {
        echoPreferencesRepository.removeHashedId();
        echoPreferencesRepository.removeDeviceId();
        echoPreferencesRepository.removeAccessToken();
        echoPreferencesRepository.removeIdentityToken();
        echoPreferencesRepository.removeHardwareId();
        echoPreferencesRepository.removeDeviceIdCreationDate();
        echoPreferencesRepository.removeIsSignedIn();
    }

    private boolean isDeviceIdExpired(final long deviceIdCreationDate) {
        final Date now = new Date();
        final Date deviceIdCreationDateObj = new Date(deviceIdCreationDate);
        // Only an elapsed time strictly greater than this millisecond threshold counts as expired.
        // A creation date of 0 makes the elapsed time the whole current epoch time, which is far
        // past the threshold.
        return now.getTime() - deviceIdCreationDateObj.getTime() > 157248000000L;
    }

    public void clearWebviewCookies() {
        if (webviewCookieManager != null) {
            String ukCookies = webviewCookieManager.getCookie(WEBVIEW_COOKIE_DOMAIN_UK);
            if (ukCookies != null) {
                // Each domain is checked and cleaned independently, and deletion is attempted only
                // when that domain's cookie string contains the name.
                if (ukCookies.contains(WEBVIEW_COOKIE_NAME)) {
                    webviewCookieManager.deleteCookieWithName(WEBVIEW_COOKIE_DOMAIN_UK, WEBVIEW_COOKIE_NAME);
                }
            }

            String comCookies = webviewCookieManager.getCookie(WEBVIEW_COOKIE_DOMAIN_COM);
            if (comCookies != null) {
                if (comCookies.contains(WEBVIEW_COOKIE_NAME)) {
                    webviewCookieManager.deleteCookieWithName(WEBVIEW_COOKIE_DOMAIN_COM, WEBVIEW_COOKIE_NAME);
                }
            }
        }
    }
}
