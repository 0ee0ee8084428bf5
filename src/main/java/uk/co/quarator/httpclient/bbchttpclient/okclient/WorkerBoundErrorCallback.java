/*
 * Wraps an error callback so that it runs through a Worker instead of on the thread that reported
 * the error.
 */
package uk.co.quarator.httpclient.bbchttpclient.okclient;

import uk.co.quarator.httpclient.BBCHttpClient;
import uk.co.quarator.httpclient.BBCHttpClientError;
import uk.co.quarator.httpclient.threading.Worker;

/**
 * Hands the error to the wrapped callback on the worker's thread.
 */
class WorkerBoundErrorCallback implements BBCHttpClient.ErrorCallback {

    /**
     * Neither field is null-checked, so a null callback fails only once the worker runs the task.
     */
    private final BBCHttpClient.ErrorCallback callback;
    private final Worker worker;

    WorkerBoundErrorCallback(BBCHttpClient.ErrorCallback callback, Worker worker) {
        this.callback = callback;
        this.worker = worker;
    }

    @Override
    public void error(final BBCHttpClientError error) {
        // performTask decides when and where the callback runs; error is final so the anonymous
        // Runnable can capture it.
        worker.performTask(new Runnable() {
            @Override
            public void run() {
                callback.error(error);
            }
        });
    }
}
