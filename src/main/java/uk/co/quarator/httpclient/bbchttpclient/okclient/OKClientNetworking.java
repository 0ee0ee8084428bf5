/*
 * Executes HTTP requests through an OkHttpClient, either asynchronously on a request worker with
 * callbacks bound to a response worker, or synchronously on the caller's thread. Both paths share
 * performRequest, which applies decorators, validates URL and method through OkHttpRequestAdapter,
 * runs the call, passes the body through the request's processor chain and turns the handled
 * outcomes into a success or a numbered failure result. Status acceptance uses the request's own
 * code list, else the client's list, else OkHttp's 2xx check.
 */
package uk.co.quarator.httpclient.bbchttpclient.okclient;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import uk.co.quarator.httpclient.BBCHttpClient;
import uk.co.quarator.httpclient.BBCHttpClientError;
import uk.co.quarator.httpclient.BBCHttpClientResult;
import uk.co.quarator.httpclient.BBCHttpResponse;
import uk.co.quarator.httpclient.BBCHttpTask;
import uk.co.quarator.httpclient.bbchttpclient.BBCHttpClientNetworkTask;
import uk.co.quarator.httpclient.bbchttpclient.Cancelable;
import uk.co.quarator.httpclient.processors.BBCHttpResponseProcessor;
import uk.co.quarator.httpclient.request.BBCHttpRequest;
import uk.co.quarator.httpclient.request.BBCHttpRequestDecorator;
import uk.co.quarator.httpclient.threading.Worker;
import uk.co.quarator.httpclient.useragent.UserAgent;

@SuppressWarnings("unchecked")
class OKClientNetworking implements BBCHttpClient {

    private final UserAgent userAgent;
    private final List<BBCHttpRequestDecorator> decorators;
    private final Worker requestWorker;
    private final Worker responseWorker;
    private final List<Integer> validStatusCodes;
    /**
     * Shared by every synchronous call, so the cancellation check in performRequest never fires
     * for makeRequest.
     */
    private final Cancelable neverCancelSynchronousRequests = new Cancelable() {
        @Override
        public boolean isCancelled() {
            return false;
        }
    };
    private final OkHttpClient client;

    OKClientNetworking(OkHttpClient client,
                       UserAgent userAgent,
                       List<BBCHttpRequestDecorator> decorators,
                       Worker requestWorker,
                       Worker responseWorker,
                       List<Integer> validStatusCodes) {

        this.userAgent = userAgent;
        this.decorators = decorators;
        this.requestWorker = requestWorker;
        this.responseWorker = responseWorker;
        this.validStatusCodes = validStatusCodes;
        this.client = client;
    }

    @Override
    public <RESPONSE_TYPE> BBCHttpTask sendRequest(final BBCHttpRequest<RESPONSE_TYPE> request,
                                                   SuccessCallback<RESPONSE_TYPE> successCallback,
                                                   ErrorCallback errorCallback) {

        // Returned to the caller at once; cancelling it suppresses both callbacks.
        final BBCHttpClientNetworkTask task = new BBCHttpClientNetworkTask();

        // The caller's callbacks are bound to responseWorker through wrapper objects before the
        // request is scheduled.
        final ErrorCallback workerErrorCallback = new WorkerBoundErrorCallback(errorCallback, responseWorker);
        final SuccessCallback workerSuccessCallback = new WorkerBoundSuccessCallback(successCallback, responseWorker);

        Runnable requestTask = new Runnable() {
            @Override
            public void run() {

                BBCHttpClientResult<RESPONSE_TYPE> result = performRequest(request, task);
                // Checked after the blocking call returns, so a task cancelled mid-flight still
                // finishes its network work but reports to neither callback.
                if (task.isCancelled()) {
                    return;
                }
                switch (result.getType()) {
                    case SUCCESS:
                        workerSuccessCallback.success(result.getResponse());
                        break;
                    case FAILURE:
                        workerErrorCallback.error(result.getError());
                        break;
                }
            }
        };

        // Only schedules the work; the HTTP call runs whenever requestWorker executes it, and this
        // method does not block.
        requestWorker.performTask(requestTask);

        return task;
    }

    @Override
    public <RESPONSE_TYPE> BBCHttpClientResult<RESPONSE_TYPE> makeRequest(final BBCHttpRequest<RESPONSE_TYPE> request) {

        // Runs on the calling thread and blocks until the response has been read and processed.
        return performRequest(request, neverCancelSynchronousRequests);
    }

    @SuppressWarnings("unchecked")
    private <RESPONSE_TYPE> BBCHttpClientResult<RESPONSE_TYPE> performRequest(final BBCHttpRequest<RESPONSE_TYPE> initialRequest,
                                                                              final Cancelable requestCancelable) {

        BBCHttpRequest<RESPONSE_TYPE> request = initialRequest;
        // Per-request decorators replace the client-level list instead of adding to it; each
        // decorator receives the previous one's output, so list order is application order.
        if (request.decorators.size() > 0) {
            for (BBCHttpRequestDecorator decorator : request.decorators) {
                request = decorator.decorateRequest(request);
            }
        } else {
            for (BBCHttpRequestDecorator decorator : decorators) {
                request = decorator.decorateRequest(request);
            }
        }
        // The adapter is built from the decorated request, so validation and the outgoing call
        // both see the decorators' output.
        OkHttpRequestAdapter adapter = new OkHttpRequestAdapter(request, userAgent);

        // Both checks return before any network call is made, with codes 1050 and 1051.
        if (!adapter.isValidUrl()) {
            return BBCHttpClientResult.failure(
                    new BBCHttpClientError(1050,
                            request.url + " is not valid"));
        }

        if (!adapter.canHandleRequestMethod()) {
            return BBCHttpClientResult.failure(
                    new BBCHttpClientError(1051,
                            "Unknown Request Method"));
        }

        BBCHttpClientResult<RESPONSE_TYPE> result = null;
        Response response = null;
        try {
            // A request-level list overrides the client list; if both are null,
            // isSuccessfulRequest falls back to OkHttp's 2xx test.
            final List<Integer> validCodes = request.validStatusCodes != null ? request.validStatusCodes : this.validStatusCodes;
            response = client.newCall(adapter.adaptRequest()).execute();
            ResponseBody responseBody = response.body();

            if (responseBody != null) {
                // The whole body is read into memory and processed before the cancellation check,
                // so a processor exception (1011) is reported ahead of cancellation.
                byte[] responseBytes = responseBody.bytes();
                RESPONSE_TYPE processedResponse = (RESPONSE_TYPE) request.responseProcessorChain.process(responseBytes);
                if (requestCancelable.isCancelled()) {
                    result = BBCHttpClientResult.failure(new BBCHttpClientError(1080, "Task was cancelled"));
                } else {
                    BBCHttpResponse<RESPONSE_TYPE> responseObj = new BBCHttpResponse(
                            responseBytes,
                            response.code(),
                            convertHeaders(response.headers()),
                            processedResponse);

                    // Example: with valid codes [200, 304], a 304 succeeds while a 204 fails as
                    // 1070; that failure still carries the response object so callers can inspect
                    // body and headers.
                    if (isSuccessfulRequest(response, validCodes)) {
                        result = BBCHttpClientResult.success(responseObj);
                    } else {
                        result = BBCHttpClientResult.failure(new BBCHttpClientError(
                                1070,
                                "Invalid status code",
                                responseObj));
                    }
                }
            } else {
                // A missing body reuses code 1010, the same code as I/O failures.
                result = BBCHttpClientResult.failure(new BBCHttpClientError(1010,
                        "Response body is null"));
            }
        } catch (IOException e) {
            result = BBCHttpClientResult.failure(new BBCHttpClientError(1010, e.getMessage()));
        } catch (BBCHttpResponseProcessor.ResponseProcessorException e) {
            result = BBCHttpClientResult.failure(new BBCHttpClientError(1011, e.getMessage()));
        } finally {
            // Closing in finally releases the response on every path, including when processing
            // throws an exception not caught here.
            if (response != null) {
                response.close();
            }
        }
        return result;
    }

    private boolean isSuccessfulRequest(final Response response, final List<Integer> codes) {
        if (codes != null) {
            return checkValidStatusCodeFromOverride(codes, response.code());
        } else {
            return response.isSuccessful();
        }
    }

    private boolean checkValidStatusCodeFromOverride (List<Integer> statusCodes, int requestStatusCode) {
        return statusCodes != null && statusCodes.contains(requestStatusCode);
    }

    /**
     * Headers.get returns the last value for a name, so a repeated header such as Set-Cookie keeps
     * only one value in the map.
     */
    private static HashMap<String, String> convertHeaders(Headers headers) {
        HashMap<String, String> hashMap = new HashMap<>();
        for (String key : headers.names()) {
            hashMap.put(key, headers.get(key));
        }
        return hashMap;
    }
}
