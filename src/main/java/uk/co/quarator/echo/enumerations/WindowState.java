package uk.co.quarator.echo.enumerations;

/**
 * The player window's state. No delegate reports it yet.
 */
public enum WindowState {
}
