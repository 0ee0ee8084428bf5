package uk.co.quarator.echo.enumerations;

/**
 * The kind of application reporting. toString gives the value sent as the app_type label.
 */
public enum ApplicationType {
    MOBILE_APP("mobile-app");

    private final String value;

    ApplicationType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
