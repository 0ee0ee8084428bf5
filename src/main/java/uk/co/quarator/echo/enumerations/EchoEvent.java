/*
 * The two event kinds reported, each carrying the lowercase text sent for it.
 */
package uk.co.quarator.echo.enumerations;

/**
 * toString gives the echo_event label value.
 */
public enum EchoEvent {
    VIEW("view"),
    USERACTION("useraction");

    private final String value;

    EchoEvent(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
