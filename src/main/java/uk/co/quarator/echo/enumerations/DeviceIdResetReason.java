/*
 * Reasons a device id was renewed, as carried by UserPromiseHelperResult.
 */
package uk.co.quarator.echo.enumerations;

public enum DeviceIdResetReason {
    FIRST_INSTALL,
    ECHO_UPGRADE,
    USER_STATE_CHANGE,
    DEVICE_ID_EXPIRED,
    HARDWARE_ID_CHANGED
}
