/*
 * Names the profile Echo runs under; public service is the only one.
 */
package uk.co.quarator.echo.enumerations;

public enum EchoProfileName {
    PUBLIC_SERVICE
}
