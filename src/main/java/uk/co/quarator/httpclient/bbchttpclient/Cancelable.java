/*
 * Lets the request worker ask whether its task was cancelled.
 */
package uk.co.quarator.httpclient.bbchttpclient;

public interface Cancelable {
    boolean isCancelled();
}
