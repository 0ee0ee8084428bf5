/*
 * Kinds of change to the signed-in user's state, NONE meaning none happened.
 */
package uk.co.quarator.echo.enumerations;

public enum UserStateChangeType {
    NONE,
    SIGN_IN,
    SIGN_OUT,
    ENABLE_PERSONALISATION,
    DISABLE_PERSONALISATION,
    ACCOUNT_SWITCH;

    /**
     * Parses what toString wrote; anything else throws IllegalArgumentException.
     */
    public static UserStateChangeType fromString(String type) {
        // Case and spacing must match exactly, so "sign_in" fails, and null throws
        // NullPointerException rather than IllegalArgumentException.
        return valueOf(type);
    }
}
