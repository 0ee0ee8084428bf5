/*
 * How media is consumed: on demand, live, or downloaded.
 */
package uk.co.quarator.echo.enumerations;

public enum MediaConsumptionMode {
    ON_DEMAND,
    LIVE,
    DOWNLOAD
}
