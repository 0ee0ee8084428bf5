/*
 * Kinds of identifier by which a media item can be named.
 */
package uk.co.quarator.echo.enumerations;

public enum MediaIdType {
    VERSION,
    EPISODE,
    CLIP,
    SERVICE,
    VPID,
    NON_PIPS_CONTENT_ID,
    BRAND,
    SERIES
}
