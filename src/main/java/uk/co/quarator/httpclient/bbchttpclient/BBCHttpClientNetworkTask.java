/*
 * Cancellation flag for one request, set once and read as the work goes on.
 */
package uk.co.quarator.httpclient.bbchttpclient;

import uk.co.quarator.httpclient.BBCHttpTask;

/**
 * Cancelled from the caller's thread and read on the request worker.
 */
public class BBCHttpClientNetworkTask implements BBCHttpTask, Cancelable {

    /**
     * volatile makes a cancel on one thread visible at the worker's next check; nothing resets it.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
