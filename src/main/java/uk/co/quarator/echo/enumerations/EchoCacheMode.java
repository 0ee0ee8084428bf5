/*
 * Two caching modes, with fromString reading them from text.
 */
package uk.co.quarator.echo.enumerations;

/**
 * OFFLINE keeps hits only while they cannot be sent; ALL keeps every hit until a flush.
 */
public enum EchoCacheMode {
    OFFLINE,
    ALL;

    /**
     * Null or an unknown name gives null.
     */
    public static EchoCacheMode fromString(String mode) {
        if (mode != null) {
            for (EchoCacheMode value : values()) {
                // Trims and ignores case, so " all " gives ALL while "online" finds nothing and
                // gives null.
                if (value.name().equalsIgnoreCase(mode.trim())) {
                    return value;
                }
            }
        }
        return null;
    }
}
