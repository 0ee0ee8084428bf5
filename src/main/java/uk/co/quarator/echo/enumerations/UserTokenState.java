/*
 * Whether a user token is expired, valid, or valid without a timestamp.
 */
package uk.co.quarator.echo.enumerations;

public enum UserTokenState {
    EXPIRED,
    VALID,
    VALID_NO_TIMESTAMP
}
