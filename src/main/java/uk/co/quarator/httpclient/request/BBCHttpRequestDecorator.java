/*
 * Returns a request adjusted from the given one, keeping its response type.
 */
package uk.co.quarator.httpclient.request;

public interface BBCHttpRequestDecorator {
    <RESPONSE_TYPE> BBCHttpRequest<RESPONSE_TYPE> decorateRequest(BBCHttpRequest<RESPONSE_TYPE> request);
}
