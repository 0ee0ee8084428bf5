/*
 * Client contract: a request goes in, and either a typed response or an error comes out, through
 * callbacks or a returned result.
 */
package uk.co.quarator.httpclient;

import uk.co.quarator.httpclient.request.BBCHttpRequest;

/**
 * sendRequest returns at once with a task that can cancel the request; makeRequest blocks the
 * calling thread until the result is known.
 */
public interface BBCHttpClient {

    <RESPONSE_TYPE> BBCHttpTask sendRequest(BBCHttpRequest<RESPONSE_TYPE> request,
                                            SuccessCallback<RESPONSE_TYPE> successCallback,
                                            ErrorCallback errorCallback);

    <RESPONSE_TYPE> BBCHttpClientResult<RESPONSE_TYPE> makeRequest(BBCHttpRequest<RESPONSE_TYPE> request);

    /**
     * Receives the response with responseObject already produced by the request's processor chain.
     */
    interface SuccessCallback<RESPONSE_TYPE> {
        void success(BBCHttpResponse<RESPONSE_TYPE> response);
    }

    /**
     * Receives a BBCHttpClientError, which also carries the response when the server answered.
     */
    interface ErrorCallback {
        void error(BBCHttpClientError error);
    }
}
