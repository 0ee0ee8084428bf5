/*
 * Checked exception for store failures; the two-argument form keeps the underlying exception as
 * its cause.
 */
package uk.co.quarator.iDAuth.v5.simplestore;

public class SimpleStoreException extends Exception {
    public SimpleStoreException(String message) {
        super(message);
    }

    public SimpleStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
