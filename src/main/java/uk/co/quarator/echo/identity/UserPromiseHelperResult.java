/*
 * Mutable holder that the user promise helper fills and its caller reads; setters simply
 * overwrite, and nothing is validated or derived.
 */
package uk.co.quarator.echo.identity;

import uk.co.quarator.echo.enumerations.DeviceIdResetReason;
import uk.co.quarator.echo.enumerations.UserStateChangeType;

/**
 * What UserPromiseHelper.setBbcUser found: the device id to use, why it was renewed (null if it
 * was kept) and the user state change to report.
 */
public class UserPromiseHelperResult {

    /**
     * Starts as NONE rather than null, so a result whose change type was never set reads as no
     * change.
     */
    private UserStateChangeType userStateChangeType = UserStateChangeType.NONE;
    /**
     * Left null by default, so a fresh result reads as a kept device id until a reason is set.
     */
    private DeviceIdResetReason deviceIdResetReason;
    /**
     * False by default; only setIsPostponedUserStateChange changes it.
     */
    private boolean isPostponedUserStateChange;
    /**
     * Null until set; nothing here creates a device id.
     */
    private String deviceId;

    public UserStateChangeType getUserStateChangeType() {
        return userStateChangeType;
    }

    public void setUserStateChangeType(UserStateChangeType userStateChangeType) {
        this.userStateChangeType = userStateChangeType;
    }

    public DeviceIdResetReason getDeviceIdResetReason() {
        return deviceIdResetReason;
    }

    public void setDeviceIdResetReason(DeviceIdResetReason deviceIdResetReason) {
        this.deviceIdResetReason = deviceIdResetReason;
    }

    public boolean isPostponedUserStateChange() {
        return isPostponedUserStateChange;
    }

    public void setIsPostponedUserStateChange(boolean isPostponedUserStateChange) {
        this.isPostponedUserStateChange = isPostponedUserStateChange;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
