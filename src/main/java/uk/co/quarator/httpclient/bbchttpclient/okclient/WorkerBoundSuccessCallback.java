/*
 * Success-side twin of WorkerBoundErrorCallback: the response passes through unchanged, and only
 * the thread it is delivered on changes.
 */
package uk.co.quarator.httpclient.bbchttpclient.okclient;

import uk.co.quarator.httpclient.BBCHttpClient;
import uk.co.quarator.httpclient.BBCHttpResponse;
import uk.co.quarator.httpclient.threading.Worker;

/**
 * Hands the response to the wrapped callback on the worker's thread.
 */
class WorkerBoundSuccessCallback<RESPONSE_TYPE> implements BBCHttpClient.SuccessCallback<RESPONSE_TYPE> {

    /**
     * Neither field is null-checked, so a null callback fails only once the worker runs the task.
     */
    private final BBCHttpClient.SuccessCallback<RESPONSE_TYPE> callback;
    private final Worker worker;

    WorkerBoundSuccessCallback(BBCHttpClient.SuccessCallback<RESPONSE_TYPE> callback, Worker worker) {
        this.callback = callback;
        this.worker = worker;
    }

    @Override
    public void success(final BBCHttpResponse<RESPONSE_TYPE> response) {
        // The response is handed over as it is, not copied, and the wrapped callback sees it
        // whenever the worker gets to the task.
        worker.performTask(new Runnable() {
            @Override
            public void run() {
                callback.success(response);
            }
        });
    }
}
