/*
 * Whether media is streamed or downloaded; the lowercase text is what gets reported, so changing
 * it changes the sent value.
 */
package uk.co.quarator.echo.enumerations;

/**
 * toString gives the retType value of the ATI media theme.
 */
public enum MediaRetrievalType {
    STREAM("stream"),
    DOWNLOAD("download");

    private final String value;

    MediaRetrievalType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
