/*
 * Refreshes the token and reports success, or failure with a message and a service-unavailable
 * flag.
 */
package uk.co.quarator.authtoolkit;

public interface TokenRefresher {

    void refresh(Success success, Failure failure);

    interface Success {
        void success();
    }

    interface Failure {
        void fail(String message, boolean isServiceUnavailable);
    }
}
