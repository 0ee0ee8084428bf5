package uk.co.quarator.echo.enumerations;

/**
 * Labels whose values are validated before they are sent; toString gives the label key. No label
 * is managed yet.
 */
public enum ManagedLabel {
}
