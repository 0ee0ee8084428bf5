/*
 * Handle for a sent request; cancel asks for it to stop.
 */
package uk.co.quarator.httpclient;

public interface BBCHttpTask {
    void cancel();
}
